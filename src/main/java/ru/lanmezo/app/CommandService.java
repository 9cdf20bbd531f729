/*
 * Runs remote car commands delivered by intents, as a foreground service. onStartCommand passes
 * each intent to startCommand, which looks up the car's command, builds a CommandRequest, enqueues
 * it on the web socket and stores the intent in pendingRequests under its request. Replies are
 * moved to the main thread, where the matching intent is removed and handleResult or showError
 * turns the reply into state updates, toasts or an error notification. stopIfIdle ends the service
 * whenever no request is pending, and onStartCommand picks sticky or non-sticky restart from the
 * same map.
 */
package ru.lanmezo.app;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.IBinder;
import android.widget.Toast;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

public class CommandService extends Service
    implements WebSocketManager.RequestListener {

    /**
     * Set once startCommand has posted the foreground notification; stopIfIdle posts its own
     * notification only when this is false.
     */
    boolean foregroundStarted;

    static class CommandRequest implements Serializable {
        String ccode;
        int command;
        String device;
    };

    /**
     * Maps each sent request to the intent that started it, so a reply can recover the car id,
     * command id and extras; its emptiness decides stopping and the restart mode.
     */
    Map pendingRequests = new HashMap<WebSocketManager.Request, Intent>();

    void startCommand(Intent intent) {
        // Missing extras give id -1 and command 0; getCommand returning null for them ends the
        // call early.
        int id = intent.getIntExtra("ID", -1);
        int cmdid = intent.getIntExtra("command", 0);
        Utils.log("Start command", id, cmdid);

        CarState carState = CarState.get(id);

        CarState.Command command = carState.getCommand(cmdid);
        if (command == null)
            return;

        // Commands with an inet code of 0 are not sent here; handleIntent then stops the service
        // if nothing else is pending.
        if (command.inet == 0)
            return;
        // The foreground notification shows the first command's icon and name and is posted only
        // once.
        if (pendingRequests.isEmpty() && !foregroundStarted) {
            android.app.Notification notification = Notification.serviceNotificaton(this, command.icon, command.name);
            startForeground(7050, notification);
            foregroundStarted = true;
        }

        CommandRequest params = new CommandRequest();
        params.command = command.inet;
        params.device = DeviceInfo.getDeviceName();

        Bundle extra = intent.getBundleExtra("extra");
        String ccode = null;
        if (extra != null) {
            ccode = extra.getString("ccode");
        }

        // The code from the extras is sent only when the command is marked as taking one.
        if (command.inet_ccode && ccode != null) {
            params.ccode = ccode;
        }

        WebSocketManager.KeyedRequest commandRequest = new WebSocketManager.KeyedRequest("command", id, params);
        commandRequest.setListener(this);
        commandRequest.enqueue(true);
        pendingRequests.put(commandRequest, intent);
    }

    void handleIntent(Intent intent) {
        // Any failure is only logged, so stopIfIdle still runs and the service cannot be left idle
        // in the foreground.
        try {
            startCommand(intent);
        } catch (Exception e) {
            Utils.log(e);
        }
        stopIfIdle();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * When the service never went foreground, it posts and removes a blank notification before
     * stopping.
     */
    void stopIfIdle() {
        if (pendingRequests.isEmpty()) {
            if (!foregroundStarted) {
                android.app.Notification notification = Notification.serviceNotificaton(this, null, null);
                startForeground(7050, notification);
            }
            stopForeground(true);
            stopSelf();
        }
    }

    // the replies come on the socket's thread; the toasts and the service's stop need the main one
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onRequestError(final WebSocketManager.Request request, final String error, final int code) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onRequestError(request, error, code);
                }
            });
            return;
        }
        // remove makes each request handled once; a reply for an unknown request only triggers the
        // idle check.
        Intent intent = (Intent)pendingRequests.remove(request);
        if (intent != null) {
            showError(intent, error, null);
        }
        stopIfIdle();
    }

    @Override
    public void onRequestResult(final WebSocketManager.Request request, final JSONObject result) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onRequestResult(request, result);
                }
            });
            return;
        }
        Intent intent = (Intent)pendingRequests.remove(request);
        if (intent != null) {
            handleResult(intent, result);
        }
        stopIfIdle();
    }

    /**
     * Builds the error notification: a null first action, a reload action carrying the original
     * extras, and, when the command has an SMS form and SMS is available, an SMS action.
     */
    void showError(Intent intent, String error, String errorSound) {
        int id = intent.getIntExtra("ID", -1);
        int cmdid = intent.getIntExtra("command", 0);
        Utils.log("Command Error", id, cmdid, error);

        CarState carState = CarState.get(id);
        CarState.Command command = carState.getCommand(cmdid);
        if (command == null)
            return;

        Bundle extra = intent.getBundleExtra("extra");

        CommandQueue.takeCommandData(this, id, command.id);

        Vector<Notification.Action> actions = new Vector<Notification.Action>();
        actions.add(null);
        actions.add(new Notification.Action(getString(R.string.settings), R.drawable.ic_reload, command.id, extra));

        if (command.sms != null && Utils.isSmsAvailable()) {
            if (extra == null) {
                extra = new Bundle();
            } else {
                // The extras are cloned before adding "sms", so the reload action keeps the bundle
                // without it.
                extra = (Bundle)extra.clone();
            }
            extra.putBoolean("sms", true);
            actions.add(new Notification.Action(getString(R.string.send_sms), R.drawable.callout_sms, command.id, extra));
        }

        Notification.create(this, R.string.command_error, error,
                            R.drawable.ic_stat_error, id, errorSound, 0, command.name,
                            actions.toArray(new Notification.Action[actions.size()]),
                            0);
    }

    /**
     * A "result" key carries a final outcome: non-zero is an error and zero applies the command's
     * done state. Without it, a "cmdid" reply shows an online or not-sent toast and either drops
     * the queued data or records the cmdid as its priority.
     */
    void handleResult(Intent intent, JSONObject result) {
        try {
            int id = intent.getIntExtra("ID", -1);
            int cmdid = intent.getIntExtra("command", 0);
            Utils.log("Command OK", id, cmdid);

            CarState carState = CarState.get(id);
            CarState.Command command = carState.getCommand(cmdid);
            if (command == null)
                return;

            Bundle extra = intent.getBundleExtra("extra");

            if (result.has("result")) {
                int code = result.getInt("result");

                if (code != 0) {
                    // Code 3 removes the code from the extras and clears the one stored for the
                    // car, so a retry from the notification does not send it again.
                    if (code == 3) {
                        if (extra != null) extra.remove("ccode");
                        carState.setCCode("");
                    }

                    String message = getString(R.string.error);
                    String sound = null;
                    // If "message" is missing the generic error text is kept and sound stays null;
                    // a message without "sound" is still shown.
                    try {
                        message = result.getString("message");
                        sound = result.getString("sound");
                    } catch (Exception ignored) {
                    }
                    showError(intent, message, sound);
                    return;
                }

                Utils.log("send command OK");
                CommandQueue.takeCommandData(this, id, command.id);

                if (command.done != null) {
                    // applyState returns null when nothing changed; only then are the broadcast,
                    // state notification and done-condition check skipped.
                    Set<String> done = Utils.applyState(command.done, carState);
                    if (done != null) {
                        sendBroadcast(new Intent(BroadcastActions.STATE).putExtra("ID", id));
                        Notification.updateState(this, id, done, true);
                        CommandQueue.checkDoneConditions(this, id, done);
                    }
                }
            } else {
                if (result.has("cmdid")) {
                    Toast.makeText(this, carState.isOnline() ? R.string.command_ok : R.string.command_not_sent, Toast.LENGTH_LONG).show();
                    if (command.done == null)
                        CommandQueue.takeCommandData(this, id, command.id);
                    else
                        CommandQueue.setCommandPriority(this, id, command.id, result.getInt("cmdid"));
                }
                return;
            }


            // Reached only for result code 0; a reply without "message" shows no toast.
            try {
                Toast.makeText(this, result.getString("message"), Toast.LENGTH_LONG).show();
            } catch (Exception ignore) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // Pending requests keep the service sticky, so it restarts if killed while waiting for
        // replies.
        if (pendingRequests.isEmpty()) {
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }
}
