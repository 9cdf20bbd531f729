/*
 * Re-authenticates a car with the server as a scheduled background job and raises a relogin
 * notification when the stored auth is empty or rejected. shedule checks the car's settings and
 * auth, then schedules a job named "Auth" plus the car id, carrying that id in its bundle.
 * onStartJob sends a "key" request that carries the auth value, the device language and an app
 * field, and registers it through subscribe. A reply with a different device id, or an "Auth
 * error" response, clears the auth and notifies. Otherwise the reply's top-level, state and caps
 * objects are merged into the CarState, which is saved, and an UpdateJob is scheduled.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;

import org.apache.commons.lang3.ArrayUtils;
import java.util.Locale;

import org.json.JSONObject;

public class AuthJob extends ScheduledJob {

    private static final String JOB_NAME = "Auth";

    /**
     * Does nothing unless SettingsStore reports the car as ok; otherwise shows the auth
     * notification with a single relogin action.
     */
    private static void auth_notify(Context context, int car_id) {
        if (!SettingsStore.get().isOk(car_id))
            return;
        Notification.Action[] actions = {new Notification.Action(NotificationService.ACTION_RELOGIN, null, 0, 0, null)};
        Notification.show(context, car_id, R.string.auth_notification, context.getString(R.string.auth_failed),
                R.drawable.ic_notification_settings, 0, actions);
    }

    static void notifyAuth(Context context, int car_id) {
        auth_notify(context, car_id);
    }

    /**
     * An empty stored auth cannot be sent, so the user is asked to log in again instead of a job
     * being scheduled.
     */
    static void shedule(Context context, int car_id) {
        if (!SettingsStore.get().isOk(car_id)) return;

        CarState car = CarState.get(car_id);
        if (car.getAuth().equals("")) {
            auth_notify(context, car_id);
            return;
        }

        Bundle data = new Bundle();
        data.putInt("ID", car_id);

        // Appending the car id gives each car its own job name, so cars are scheduled
        // independently.
        ScheduledJob.schedule(context, JOB_NAME + car_id, AuthJob.class, data, true, 0);
    }

    @Override
    public boolean onStartJob() {
        try {
            int car_id = getInt("ID");

            // A car removed from the configured ids since scheduling gets no request, and the job
            // reports it has no more work.
            if (ArrayUtils.indexOf(SettingsStore.get().getIds(), car_id) < 0)
                return false;

            final CarState car = CarState.get(car_id);
            if (car.getAuth().equals("")) return false;

            Utils.log("Send auth request", car_id);

            AuthParams params = new AuthParams();
            params.auth = car.getAuth();
            params.lang = Locale.getDefault().getLanguage();

            // Overrides start so the request is registered with the WebSocketManager through
            // subscribe.
            WebSocketManager.Request req = new WebSocketManager.KeyedRequest("key", car_id, params) {
                @Override
                void start() {
                    WebSocketManager.getInstance().subscribe(this);
                }
            };

            req.setListener(new WebSocketManager.RequestListener() {
                @Override
                public void onRequestError(WebSocketManager.Request request, String error, int code) {
                    // Only the exact string "Auth error" clears the stored auth; any other error
                    // ends the job with finished(true).
                    if ("Auth error".equals(error)) {
                        car.setAuth("");
                        finished(false);
                        notifyAuth(getContext(), car_id);

                    } else {
                        finished(true);
                    }
                }

                @Override
                public void onRequestResult(WebSocketManager.Request request, JSONObject object) {
                    try {
                        // A reply for another device id is handled the same way as a rejected
                        // auth: auth cleared, job finished, user notified.
                        if (!car.getDeviceid().equals(object.getString("deviceid"))) {
                            car.setAuth("");
                            finished(false);
                            notifyAuth(getContext(), car_id);
                            return;
                        }

                        // Merges in this order: the whole reply, then its "state" object, then
                        // "caps", then "caps" nested inside "caps".
                        ConfigStore.update(car, object);
                        if (object.has("state")) {
                            JSONObject o = object.getJSONObject("state");
                            ConfigStore.update(car, o);
                        }
                        if (object.has("caps")) {
                            JSONObject o = object.getJSONObject("caps");
                            ConfigStore.update(car, o);
                            if (o.has("caps")) {
                                o = o.getJSONObject("caps");
                                ConfigStore.update(car, o);
                            }
                        }

                        Notification.clear(getContext(), car_id, R.string.auth_notification);
                        // The notification is cleared and the job finished before the car is saved
                        // and an update is scheduled.
                        finished(false);
                        CarState.save();
                        UpdateJob.schedule(getContext(), car_id, true, false);

                    } catch (Exception e) {
                        Utils.logError(e);
                        // Parse failures go through the error path with code 0, so unless the
                        // message equals "Auth error" the job finishes with true and the auth is
                        // kept.
                        onRequestError(request, e.getLocalizedMessage(), 0);
                    }
                }
            });
            req.start();
            // The reply arrives asynchronously, so true is returned here and the listener calls
            // finished later.
            return true;

        } catch (Exception e) {
            Utils.logError(e);
            return false;
        }
    }

    /**
     * Fields of the "key" request payload; app is always 8, and lang and auth are filled in by
     * onStartJob.
     */
    static class AuthParams implements Serializable {
        int app = 8;
        String lang;
        String auth;
    }
}
