/*
 * Started service that carries out the action of an intent sent from a notification and then stops
 * itself. handle reads the car id, the notification id and the extra bundle, then dispatches on
 * the action. The actions cover stopping the alarm, clearing, resending a command, opening a URL,
 * opening login for the car and showing a message dialog. Any other action opens MainActivity with
 * the action and extras. Every action except stopping the alarm clears the notification first.
 * Exceptions are logged so the service still stops for this start id.
 */
package ru.lanmezo.app;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

// Runs what the notifications' taps, buttons and swipes ask for
public class NotificationService extends Service {
    private static final String PKG = NotificationService.class.getPackage().getName();

    /** log in again (the car's key is no longer valid) */
    static final String ACTION_RELOGIN = PKG + ".RELOGIN";
    /** show the message of extra "message" */
    static final String ACTION_MESSAGE = PKG + ".MESSAGE";
    /** open extra "url" */
    static final String ACTION_OPEN_URL = PKG + ".OPEN_URL";
    /** send the command "command" with the data "extra" */
    static final String ACTION_COMMAND = PKG + ".NOTIFICATION_COMMAND";
    /** the notification was swiped away */
    static final String ACTION_CLEAR = PKG + ".CLEAR";
    /** the app was opened from the notification */
    static final String ACTION_DISMISS = PKG + ".DISMISS";
    /** stop the alarm */
    static final String ACTION_STOP_ALARM = PKG + ".STOP_ALARM";

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            handle(intent);
        } catch (Exception e) {
            Utils.logError(e);
        }
        // Stopping with this start id leaves the service running if a later start is still
        // pending.
        stopSelf(startId);
        // With START_NOT_STICKY, the service is not restarted with this intent if the process is
        // killed.
        return START_NOT_STICKY;
    }

    void handle(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return;
        // -1 stands for a missing car id and 0 for a missing notification id; both are passed on
        // unchecked.
        int id = intent.getIntExtra("ID", -1);
        int notifyId = intent.getIntExtra("notify_id", 0);
        Bundle extra = intent.getBundleExtra("extra");
        Utils.log("Notification action", action, id, notifyId);
        // This action returns before clearId runs, so the notification is not cleared here.
        if (action.equals(ACTION_STOP_ALARM)) {
            Notification.alarm(this, id, null, true);
            return;
        }
        Notification.clearId(this, id, notifyId);
        // A swipe, or an open from the notification, needs only the clearing above.
        if (action.equals(ACTION_CLEAR) || action.equals(ACTION_DISMISS))
            return;
        if (action.equals(ACTION_COMMAND)) {
            // The command number defaults to 0 when missing.
            SendCommandFragment.retry_command(this, id, intent.getIntExtra("command", 0), extra);
            return;
        }
        if (action.equals(ACTION_OPEN_URL)) {
            // Requires extra to hold a "url" entry.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(extra.getString("url")));
            // NEW_TASK is needed to start an activity from a service context.
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(view);
            return;
        }
        if (action.equals(ACTION_RELOGIN)) {
            // The login screen opens in ContainerActivity by class name, with the car's device id
            // and the flags delete and Back as its args.
            CarState car = CarState.get(id);
            Bundle args = new Bundle();
            args.putInt("ID", id);
            args.putString("device", car.getDeviceid());
            args.putBoolean("delete", true);
            args.putBoolean("Back", true);
            Intent login = new Intent();
            login.setClassName(this, PKG + ".ContainerActivity");
            login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            login.putExtra("Class", PKG + ".LoginFragment");
            login.putExtra("args", args);
            startActivity(login);
            return;
        }
        if (action.equals(ACTION_MESSAGE)) {
            // the message as a dialog over whatever is in front
            Bundle args = new Bundle();
            args.putInt("ID", id);
            args.putString("Title", intent.getStringExtra("Title"));
            // A "message" entry in extra takes precedence over the intent's own "message" extra.
            args.putString("message", extra != null && extra.containsKey("message") ? extra.getString("message") : intent.getStringExtra("message"));
            startActivity(new Intent(this, DialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("Class", ErrorFragment.class.getName()).putExtra("args", args));
            return;
        }
        // the actions that pushes name: the app opens on the car, with the message
        Intent main = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and drops the activities above it.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        main.setAction(action);
        main.putExtra("ID", id);
        main.putExtra("Title", intent.getStringExtra("Title"));
        main.putExtra("message", extra != null && extra.containsKey("message") ? extra.getString("message") : intent.getStringExtra("message"));
        // All entries of extra are copied too, so keys in it can overwrite ID, Title or message
        // set above.
        if (extra != null)
            main.putExtras(extra);
        startActivity(main);
    }
}
