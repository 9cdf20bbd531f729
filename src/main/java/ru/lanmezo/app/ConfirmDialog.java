/*
 * Builds a question dialog from its arguments and passes the answer to its target fragment's
 * onActivityResult with the target request code. Positive sends RESULT_OK (-1). Neutral sends
 * RESULT_CANCELED + 1, that is 1, so the two answers stay distinct.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Question with up to three answers (args "State" = text, "command" = positive, "neutral" = third button);
 * the target fragment gets RESULT_OK for the positive answer, RESULT_CANCELED + 1 for the neutral one.
 */
public class ConfirmDialog extends DialogFragment implements MaterialDialog.SingleButtonCallback {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // "command" holds a string resource id for the positive label and defaults to the platform
        // OK.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext())
                .content(args.getString("State", ""))
                .positiveText(args.getInt("command", android.R.string.ok))
                .negativeText(android.R.string.cancel)
                .onAny(this);
        // A missing "neutral" reads as 0, so the dialog then has only two buttons.
        if (args.getInt("neutral") != 0)
            builder.neutralText(args.getInt("neutral"));
        return builder.build();
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        // Cancel, or any answer with no target fragment, sends no result.
        if (which == DialogAction.NEGATIVE || getTargetFragment() == null)
            return;
        getTargetFragment().onActivityResult(getTargetRequestCode(),
                which == DialogAction.POSITIVE ? Activity.RESULT_OK : Activity.RESULT_CANCELED + 1, null);
    }
}
