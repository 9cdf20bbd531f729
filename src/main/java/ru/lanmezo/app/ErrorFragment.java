package ru.lanmezo.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * A car's message shown as a dialog while the app is in front (or in DialogActivity from a notification) (args "Title", "message", "info",
 * "ID", "notify_id", "extra" = Notification.Action[]); its buttons do what the notification's actions do.
 */
public class ErrorFragment extends DialogFragment implements MaterialDialog.SingleButtonCallback {

    void setArgs(Bundle args) {
        setArguments(args);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args.getString("message", "");
        if (args.getString("info") != null)
            message += "\n\n" + args.getString("info");
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext())
                .title(args.getString("Title", ""))
                .content(message)
                .onAny(this);
        Notification.Action[] actions = buttons();
        if (actions.length > 0) {
            builder.positiveText(actions[0].label);
            if (actions.length > 1)
                builder.neutralText(actions[1].label);
            builder.negativeText(android.R.string.cancel);
        } else
            builder.positiveText(android.R.string.ok);
        return builder.build();
    }

    /** the actions with a label, as the notification shows them as buttons (its tap action may be null or unlabelled) */
    Notification.Action[] buttons() {
        java.util.List<Notification.Action> buttons = new java.util.ArrayList<>();
        Parcelable[] actions = getArguments().getParcelableArray("extra");
        if (actions != null)
            for (Parcelable action : actions)
                if (action != null && ((Notification.Action) action).label != null)
                    buttons.add((Notification.Action) action);
        return buttons.toArray(new Notification.Action[0]);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // shown from a notification: nothing else to show
        if (getActivity() instanceof DialogActivity)
            getActivity().finish();
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        Bundle args = getArguments();
        Notification.Action[] actions = buttons();
        int index = which == DialogAction.POSITIVE ? 0 : which == DialogAction.NEUTRAL ? 1 : -1;
        if (index < 0 || index >= actions.length)
            return;
        Notification.Action action = actions[index];
        Intent intent = new Intent(getContext(), NotificationService.class);
        intent.setAction(action.intentAction);
        intent.putExtra("ID", args.getInt("ID"));
        intent.putExtra("notify_id", args.getInt("notify_id"));
        intent.putExtra("command", action.commandId);
        intent.putExtra("extra", action.extras);
        getContext().startService(intent);
    }
}
