/*
 * Sends one car command, showing a dialog only when the command needs confirmation or a CCode that
 * must be typed in. onCreate sends at once and dismisses itself when neither is needed. Otherwise
 * onCreateDialog builds a confirm message or a CCode field, and its OK button sends. send() always
 * queues the command in CommandQueue first. It then starts CommandService as a foreground service
 * for Internet commands, or hands the command to SmsSender. retry_command lets a receiver of an
 * ordered broadcast take the command over, and sends directly when none does.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

// Sends a car command: asks to confirm it and for the CCode when the command needs them,
// then sends it over the Internet (CommandService) or by SMS (SmsSender).
// Arguments: "ID", "command", optional "extra" (command data; "sms" = send by SMS, "ccode")
public class SendCommandFragment extends DialogFragment {
    EditText ccodeEdit;

    /** sends a command without the screen; the foreground MainActivity shows this dialog for it instead */
    static void retry_command(final Context context, final int carId, final int commandId, final Bundle data) {
        Bundle args = new Bundle();
        args.putInt("ID", carId);
        args.putInt("command", commandId);
        if (data != null)
            args.putBundle("extra", data);
        Intent intent = new Intent(BroadcastActions.ACTION_COMMAND);
        intent.setPackage(context.getPackageName());
        intent.putExtra("ID", carId);
        intent.putExtra("Class", SendCommandFragment.class.getName());
        intent.putExtra("args", args);
        // The last receiver runs after all the others and sends only if the result code is still
        // the initial RESULT_OK, that is, when no receiver changed it.
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                if (getResultCode() == Activity.RESULT_OK)
                    send(context, carId, commandId, data);
            }
        }, null, Activity.RESULT_OK, null, null);
    }

    /** queues the command and sends it */
    static void send(Context context, int carId, int commandId, Bundle extra) {
        CarState car = CarState.get(carId);
        CarState.Command command = car.getCommand(commandId);
        if (command == null)
            return;
        // The bundle is cloned, so the CCode added below does not change the caller's bundle.
        extra = extra == null ? new Bundle() : (Bundle) extra.clone();
        // The stored CCode is filled in only when the command asks for one, none was given and one
        // is stored.
        if (command.inet_ccode && extra.getString("ccode") == null && !car.getCCode().equals(""))
            extra.putString("ccode", car.getCCode());
        CommandQueue.addCommand(context, carId, commandId, extra);
        // The command goes over the Internet unless inet is 0 or extra has "sms" = true. Otherwise
        // it is sent by SMS if the command has SMS text. With neither, it is only queued.
        if (command.inet != 0 && !extra.getBoolean("sms")) {
            Intent intent = new Intent(context, CommandService.class);
            intent.putExtra("ID", carId);
            intent.putExtra("command", commandId);
            intent.putExtra("extra", extra);
            ContextCompat.startForegroundService(context, intent);
        } else if (command.sms != null) {
            // Only the text before the first '|' is sent: "A|B" sends "A".
            SmsSender.sendSms(context, carId, commandId, extra, command.sms.split("\\|")[0]);
        }
    }

    int carId() {
        return requireArguments().getInt("ID");
    }

    CarState.Command command() {
        return CarState.get(carId()).getCommand(requireArguments().getInt("command"));
    }

    Bundle extra() {
        Bundle extra = requireArguments().getBundle("extra");
        // A missing "extra" gives a new empty Bundle on each call.
        return extra == null ? new Bundle() : extra;
    }

    /** the CCode must be typed in: the command asks for it and none is stored */
    boolean needsCCode(CarState.Command command) {
        // Example: inet_ccode true, inet 1, no "sms" flag, no "ccode" in extra and a stored CCode
        // of "" gives true; any stored CCode gives false.
        return command.inet_ccode && command.inet != 0 && !extra().getBoolean("sms")
                && extra().getString("ccode") == null && CarState.get(carId()).getCCode().equals("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CarState.Command command = command();
        // No dialog is needed here. setShowsDialog(false) keeps a dialog from being built, and the
        // fragment removes itself at once. An unknown command is dropped without sending.
        if (command == null || (!command.confirm && !needsCCode(command))) {
            if (command != null)
                send(requireContext(), carId(), command.id, extra());
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onCreate has already turned the dialog off for a null command, so command is used here
        // without a check.
        final CarState.Command command = command();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(command.name)
                .setNegativeButton(android.R.string.cancel, null);
        if (needsCCode(command)) {
            ccodeEdit = new EditText(requireContext());
            ccodeEdit.setId(R.id.ccode);
            ccodeEdit.setHint(R.string.c_code);
            // Number keyboard with the digits masked.
            ccodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            builder.setView(ccodeEdit);
        } else {
            builder.setMessage(command.name + "?");
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clone, so the fragment's arguments keep their original extra.
                Bundle extra = (Bundle) extra().clone();
                if (ccodeEdit != null) {
                    String ccode = ccodeEdit.getText().toString();
                    // The typed CCode is stored on the car, even when empty, so that later sends
                    // fill it in at send().
                    CarState.get(carId()).setCCode(ccode);
                    extra.putString("ccode", ccode);
                }
                send(requireContext(), carId(), command.id, extra);
            }
        });
        return builder.create();
    }
}
