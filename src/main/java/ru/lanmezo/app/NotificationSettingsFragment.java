/*
 * Multi-choice dialog over two notification bits of a flags int. onCreateDialog maps each bit of
 * argument "State" that is set to the index of its checkbox through FLAGS. On OK, onClick maps the
 * checked indices back to bits, ORs them and sends the result to the target fragment's
 * onActivityResult. Bits outside FLAGS are not carried into the result, and cancel sends nothing.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

/**
 * The car's notification flags (args "State" = SettingsFragment.NOTIFY_* bits): notify at all, with the car's name.
 * The target fragment gets the new bits as extra "State".
 */
public class NotificationSettingsFragment extends DialogFragment implements MaterialDialog.SingleButtonCallback {

    /**
     * Index i here matches item i in the list below, so the order of FLAGS and the order of the
     * items must agree.
     */
    static final int[] FLAGS = new int[]{SettingsFragment.NOTIFY_ON, SettingsFragment.NOTIFY_NAME};

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int flags = getArguments().getInt("State");
        // For example, with both bits set checked becomes [0, 1]; with only NOTIFY_NAME set it
        // becomes [1].
        ArrayList<Integer> checked = new ArrayList<>();
        for (int i = 0; i < FLAGS.length; i++)
            if ((flags & FLAGS[i]) != 0) checked.add(i);
        return new MaterialDialog.Builder(getContext())
                .title(R.string.notify_group)
                .items(getString(R.string.notify_on), getString(R.string.notify_name))
                .itemsCallbackMultiChoice(checked.toArray(new Integer[0]), new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // Returning true accepts every change of selection.
                        return true;
                    }
                })
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(this)
                .build();
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        int flags = 0;
        Integer[] indices = dialog.getSelectedIndices();
        // With nothing checked the result is 0.
        if (indices != null)
            for (Integer i : indices) flags |= FLAGS[i];
        // Without a target fragment the choice is discarded.
        if (getTargetFragment() != null)
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                    new Intent().putExtra("State", flags));
    }
}
