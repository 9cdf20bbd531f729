/*
 * Builds one control for each setting that appears both in the car's setting list and in the
 * "State" bundle. Settings without a value list get a check box, the others a title and a spinner,
 * and each control is tagged with its SettingEntry. The Done button collects only the values that
 * differ from the bundle. With none, it calls done() at once; otherwise it sends them as a "set"
 * request, and done() runs when the server answers. done() adds the car's ID to the saved list,
 * announces the change locally and returns the ID to whoever started the hosting
 * ContainerActivity.
 */
package ru.lanmezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

/**
 * After a new car is logged in: its main settings (args "ID", "State" = setting id -> value)
 * to check once; changes go to the server with "set", then the car is added to the app.
 */
public class FirstSetupFragment extends Fragment implements View.OnClickListener, WebSocketManager.RequestListener {
    int id;
    Bundle state;
    LinearLayout list;
    View btnDone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first_setup, container, false);
        id = getArguments().getInt("ID");
        state = getArguments().getBundle("State");
        list = (LinearLayout) view.findViewById(R.id.list);
        btnDone = view.findViewById(R.id.done);
        btnDone.setOnClickListener(this);
        // Settings missing from the bundle get no control; with no settings or no bundle the list
        // stays empty, and Done just adds the car.
        CarState.SettingEntry[] settings = CarState.get(id).getSettings();
        if (settings != null && state != null) {
            for (CarState.SettingEntry setting : settings) {
                if (!state.containsKey(setting.id))
                    continue;
                if (setting.values == null) {
                    CheckBox check = new CheckBox(getContext());
                    check.setText(setting.name);
                    check.setChecked(state.getBoolean(setting.id));
                    check.setTag(setting);
                    list.addView(check);
                    continue;
                }
                TextView title = new TextView(getContext());
                title.setText(setting.name);
                list.addView(title);
                Spinner spinner = new Spinner(getContext());
                // Options are "value:label" separated by "|", e.g. "0:Off|1:On"; the spinner shows
                // the label, or the whole option if it has no colon.
                final String[] options = setting.values.split("\\|");
                spinner.setAdapter(new BaseSpinnerAdapter(spinner) {
                    @Override
                    public int getCount() {
                        return options.length;
                    }

                    @Override
                    public Object getItem(int position) {
                        String[] v = options[position].split(":");
                        return v.length > 1 ? v[1] : v[0];
                    }
                });
                // Selects the option whose value part matches the stored int: with "0:Off|1:On"
                // and state 1, index 1 ("On") is chosen; with no match the spinner stays on its
                // first item.
                for (int i = 0; i < options.length; i++) {
                    if (options[i].split(":")[0].equals("" + state.getInt(setting.id)))
                        spinner.setSelection(i);
                }
                spinner.setTag(setting);
                list.addView(spinner);
            }
        }
        getActivity().setTitle(R.string.first_setup);
        return view;
    }

    /** the settings the user changed */
    JSONObject changes() throws Exception {
        JSONObject data = new JSONObject();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Only the controls carry a SettingEntry tag; the title TextViews are skipped here.
            if (!(v.getTag() instanceof CarState.SettingEntry))
                continue;
            String key = ((CarState.SettingEntry) v.getTag()).id;
            if (v instanceof CheckBox) {
                if (((CheckBox) v).isChecked() != state.getBoolean(key))
                    data.put(key, ((CheckBox) v).isChecked());
            } else {
                String[] options = ((CarState.SettingEntry) v.getTag()).values.split("\\|");
                // The value part of the picked option is parsed back to an int; a non-numeric
                // value throws, and onClick logs it.
                int value = Integer.parseInt(options[((Spinner) v).getSelectedItemPosition()].split(":")[0]);
                if (value != state.getInt(key))
                    data.put(key, value);
            }
        }
        return data;
    }

    @Override
    public void onClick(View v) {
        try {
            JSONObject data = changes();
            // Nothing changed, so no request is sent.
            if (data.length() == 0) {
                done();
                return;
            }
            // Disabled so that a second tap cannot send another request while this one is pending;
            // onRequestError enables it again.
            btnDone.setEnabled(false);
            WebSocketManager.Request request = new WebSocketManager.KeyedRequest("set", id, data);
            request.setListener(this);
            request.start();
        } catch (Exception e) {
            Utils.logError(e);
        }
    }

    /** the car joins the app's list */
    void done() {
        SettingsStore settings = SettingsStore.get();
        // The ID is added only when missing, so running setup again for a car already listed does
        // not add it twice.
        if (!ArrayUtils.contains(settings.getIds(), id))
            settings.setIds(ArrayUtils.add(settings.getIds(), id));
        SettingsStore.save();
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(BroadcastActions.DEVICES_CHANGED));
        Intent intent = new Intent();
        intent.putExtra("ID", id);
        ((ContainerActivity) getActivity()).finishWithResult(intent);
    }

    @Override
    public void onRequestResult(WebSocketManager.Request request, JSONObject result) {
        if (getActivity() == null)
            return;
        // The reply is handled on the UI thread, and the activity is checked again there because
        // the fragment may have left it in between.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null)
                    done();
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
                if (getActivity() == null)
                    return;
                btnDone.setEnabled(true);
                ((TextView) getView().findViewById(R.id.error)).setText(error);
            }
        });
    }
}
