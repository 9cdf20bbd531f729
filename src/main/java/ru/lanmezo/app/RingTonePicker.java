/*
 * Single-choice dialog listing a "default" entry followed by every system sound of the requested
 * RingtoneManager type. The entry matching the current "sound" argument starts checked. Each tap
 * stores the chosen entry's uri. OK sends it, with the unchanged "vibro" argument, to the target
 * fragment's onActivityResult.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

/**
 * Sound choice of the app's own alerts (Android before 8; later the system channel settings do it):
 * args "Title", "type" (RingtoneManager type), "sound" (uri, "" = default), "vibro", "default" (uri).
 * The target fragment gets extras "sound" and "vibro".
 */
public class RingTonePicker extends DialogFragment implements MaterialDialog.ListCallbackSingleChoice, MaterialDialog.SingleButtonCallback {

    /**
     * Runs parallel to the dialog's names; index 0 is always "", the default entry.
     */
    final ArrayList<String> uris = new ArrayList<>();
    String sound;

    /** the name of the sound as the picker shows it */
    static String getSoundName(Context context, String sound, Uri def, int type) {
        // A null or empty sound means the given default; a null default, or a uri with no
        // ringtone, shows as silent.
        Uri uri = sound == null || sound.equals("") ? def : Uri.parse(sound);
        if (uri == null) return context.getString(R.string.silent);
        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
        return ringtone != null ? ringtone.getTitle(context) : context.getString(R.string.silent);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // With no argument the sound is "", which matches the default entry at index 0.
        sound = args.getString("sound", "");
        ArrayList<String> names = new ArrayList<>();
        uris.add("");
        names.add(getString(R.string.default_sound));
        RingtoneManager manager = new RingtoneManager(getContext());
        manager.setType(args.getInt("type"));
        Cursor cursor = manager.getCursor();
        // Stays 0, the default entry, when the saved uri matches none of the listed sounds.
        int selected = 0;
        while (cursor != null && cursor.moveToNext()) {
            String uri = manager.getRingtoneUri(cursor.getPosition()).toString();
            // uris.size() before the add is the index this uri is about to get, so it lines up
            // with the checked item.
            if (uri.equals(sound)) selected = uris.size();
            uris.add(uri);
            names.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
        }
        // The cursor is closed once all titles and uris have been copied into the lists.
        if (cursor != null)
            cursor.close();
        return new MaterialDialog.Builder(getContext())
                .title(args.getString("Title"))
                .items(names)
                .itemsCallbackSingleChoice(selected, this)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(this)
                .build();
    }

    @Override
    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // which indexes uris the same way it indexes names.
        sound = uris.get(which);
        // Returning true lets the tapped item stay checked.
        return true;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        // Only OK is wired to this callback; without a target fragment the choice is dropped.
        if (getTargetFragment() != null)
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                    new Intent().putExtra("sound", sound).putExtra("vibro", getArguments().getInt("vibro")));
    }
}
