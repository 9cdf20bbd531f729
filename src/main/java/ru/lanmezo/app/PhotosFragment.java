/*
 * Shows the last photo of each camera of the selected car. onCreateView starts a "photos" request
 * for that car, and its callbacks move onto the UI thread before touching views. Each photo is
 * Base64-decoded into a zoomable TransformImageView. Its rotation is read from CarState in degrees
 * and saved back when the user turns it.
 */
package ru.lanmezo.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Photos tab of the main screen: the last photo of each camera of the car ("photos"), zoomable; a turn
 * of a photo is kept per camera (CarState.cam_rotate).
 */
public class PhotosFragment extends Fragment implements WebSocketManager.RequestListener {
    LinearLayout list;
    TextView message;
    int id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photos, container, false);
        list = (LinearLayout) view.findViewById(R.id.list);
        message = (TextView) view.findViewById(R.id.message);
        // The car id is fixed when the view is created, so rotations are saved for this car even
        // if the selection changes later.
        id = ((MainActivity) getActivity()).getSelectedId();
        WebSocketManager.KeyedRequest request = new WebSocketManager.KeyedRequest("photos", id, null);
        request.setListener(this);
        request.start();
        return view;
    }

    @Override
    public void onRequestResult(WebSocketManager.Request request, final JSONObject result) {
        // A detached fragment has no activity to post to, so the result is dropped.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the fragment can detach between posting and running.
                if (getContext() == null)
                    return;
                JSONArray photos = result.optJSONArray("photos");
                // The message is cleared once the array has any photo, even when none of them
                // decodes.
                message.setText(photos == null || photos.length() == 0 ? getString(R.string.no_photos) : "");
                for (int i = 0; photos != null && i < photos.length(); i++) {
                    JSONObject photo = photos.optJSONObject(i);
                    byte[] data = Base64.decode(photo.optString("data"), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // Bytes that BitmapFactory cannot decode are skipped without a view.
                    if (bitmap == null)
                        continue;
                    final int channel = photo.optInt("channel");
                    TransformImageView image = new TransformImageView(getContext());
                    image.setListener(new TransformImageView.RotateListener() {
                        @Override
                        public void onRotate(int dir) {
                            // dir counts quarter turns and is stored in degrees, so dir 3 saves
                            // 270.
                            CarState.get(id).setCamRotate(channel, dir * 90);
                            CarState.save();
                        }
                    });
                    // Each photo gets the full width and a fixed 240 dp height.
                    list.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(240, getResources())));
                    image.setImageBitmap(bitmap);
                    // The saved degrees go back to quarter turns, so 270 gives 3; this is set
                    // after the bitmap.
                    image.setRotate(CarState.get(id).getCamRotate(channel) / 90);
                }
            }
        });
    }

    @Override
    public void onRequestError(WebSocketManager.Request request, final String error, int reason) {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null error leaves the message as it is.
                if (getContext() != null && error != null)
                    message.setText(Utils.localizeError(getContext(), error));
            }
        });
    }
}
