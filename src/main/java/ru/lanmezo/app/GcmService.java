/*
 * Handles incoming push messages by reading their string data map and dispatching on its "type"
 * value. A message whose "ID" matches a stored car schedules an update job for that car. For the
 * "offline", "version" and "caps" types it also registers an offline watcher and refreshes
 * widgets, or schedules a caps job. "auth" messages start a "key" request over WebSocketManager,
 * and its result callback registers a new car. "info" messages build a notification with an
 * optional link and custom actions, and lastLogin carries the login from an auth message to the
 * request's result or error handler.
 */
package ru.lanmezo.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

public class GcmService extends FirebaseMessagingService implements WebSocketManager.RequestListener {
    /**
     * Login from the most recent auth message, overwritten by each one; onRequestResult and
     * onRequestError use it as the notification title and as the new car's login.
     */
    String lastLogin;
    final String typeVersion = "version";
    final String typeCaps = "caps";
    final String typeInfo = "info";
    final String typeOffline = "offline";
    final String typeAuth = "auth";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Scheduled before any data is read, so it happens for every message whatever its type or
        // content.
        GSMAckJob.schedule(this, remoteMessage.getMessageId());
        Map<String, String> data = remoteMessage.getData();
        if (AppConfig.get().isDebug()) {
            StringBuilder toLog = new StringBuilder();
            toLog.append("GCM ");
            for (String k : data.keySet()) {
                toLog.append(", ");
                toLog.append(k);
                toLog.append("=");
                // Values under the key "password" are masked so auth credentials do not reach the
                // debug log.
                toLog.append("password".equals(k) ? "***" : data.get(k));
            }
            Utils.log(toLog.toString());
        }
        String strId = data.get("ID");
        // Stays -1 when "ID" is missing or not an integer.
        int pushedId = -1;
        if (strId != null) {
            try {
                pushedId = Integer.parseInt(strId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SettingsStore cfg = SettingsStore.get();
        int car_id = -1;
        int[] ids = cfg.getIds();
        int count = ids.length;
        // car_id is set only when the pushed id equals a stored car id, so pushes for unknown cars
        // skip the per-car block below.
        for (int i = 0; i < count; i++) {
            int id = ids[i];
            if (id == pushedId) {
                car_id = id;
            }
        }
        String type = data.get("type");
        if (car_id >= 0) {
            if ("offline".equals(type)) {
                final int offlineId = car_id;
                // Registered before UpdateJob.schedule below; when run it reads the car's state
                // again and replaces the offline notification only if the car is still not online.
                UpdateJob.addCompletedWatcher(car_id, new Runnable() {
                    @Override
                    public void run() {
                        CarState car = CarState.get(offlineId);
                        if (!car.isOnline()) {
                            Notification.replace(GcmService.this, offlineId, R.string.offline, getString(R.string.offline_text), R.drawable.ic_stat_alarm, null, car.getTime(), false);
                        }
                    }
                });
                updateWidgets(car_id);
            }
            Utils.log("GCM", car_id);
            try {
                // Every message for a known car schedules an update; "version" and "caps" also
                // schedule CapsJob, with the message's "info" value passed only for "version". A
                // failure here is logged and does not stop the auth or info handling below.
                UpdateJob.schedule(this, car_id, false, false);
                if ("version".equals(type)) {
                    CapsJob.shedule(this, car_id, true, data.get("info"));
                }
                if ("caps".equals(type)) {
                    CapsJob.shedule(this, car_id, true, null);
                }
            } catch (Exception e) {
                Utils.logError(e);
            }
        }
        // Handled whether or not ID names a stored car; the response comes back through
        // onRequestResult or onRequestError on this service.
        if ("auth".equals(type)) {
            String login = data.get("login");
            String password = data.get("password");
            LoginFragment.LoginParams params = new LoginFragment.LoginParams();
            params.login = login;
            params.password = password;
            params.lang = Locale.getDefault().getLanguage();
            this.lastLogin = login;
            WebSocketManager.Request request = new WebSocketManager.Request("key", params);
            request.setListener(this);
            request.start();
        }
        if ("info".equals(type)) {
            String title = data.get("title");
            String text = data.get("text");
            String uriString = data.get("url");
            // Parsed again, independent of the known-car check above, so an info message may name
            // any id, or none (-1).
            String infoStrId = data.get("ID");
            int infoId = -1;
            if (infoStrId != null) {
                try {
                    infoId = Integer.parseInt(infoStrId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A missing or empty title falls back to the generic info title, or to the car's
            // display name when an ID was given.
            if (title == null || title.equals("")) {
                title = getString(R.string.info_title);
                if (infoId != -1) {
                    title = CarState.get(infoId).getDisplayName();
                }
            }
            if (text == null) {
                text = "";
            }
            // Round-tripping through Uri.parse normalises the link; if parsing fails, the link is
            // dropped and no open-URL action is added.
            if (uriString != null) {
                try {
                    Uri uri = Uri.parse(uriString);
                    uriString = uri.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    uriString = null;
                }
            }
            Vector<Notification.Action> actions = new Vector<>();
            int notification_id = cfg.getNotificationId();
            if (uriString != null) {
                Bundle urlData = new Bundle();
                urlData.putString("url", uriString);
                actions.add(new Notification.Action(NotificationService.ACTION_OPEN_URL, null, 0, -1, urlData));
            }
            // Entries are separated by "|", each "label,suffix,key=value,..."; e.g.
            // "Open,OPEN,x=1" gives label "Open", action "<package>.OPEN" and extra x=1. Entries
            // with fewer than two fields are skipped, pairs split at the first "=" so values may
            // contain "=", and pairs without "=" are ignored.
            String actionList = data.get("actions");
            if (actionList != null) {
                for (String actionSpec : actionList.split("\\|")) {
                    String[] action_data = actionSpec.split(",");
                    if (action_data.length < 2) {
                        continue;
                    }
                    Bundle actionData = new Bundle();
                    for (int i = 2; i < action_data.length; i++) {
                        String[] row = action_data[i].split("=", 2);
                        if (row.length == 2) {
                            actionData.putString(row[0], row[1]);
                        }
                    }
                    String action = GcmService.class.getPackage().getName() + "." + action_data[1];
                    actions.add(new Notification.Action(action, action_data[0], 0, -1, actionData));
                }
            }
            Notification.Action[] actionsArray = null;
            if (actions.size() > 0) {
                actionsArray = new Notification.Action[actions.size()];
                actions.toArray(actionsArray);
            }
            // The notification is created only when addInfo returns true for this id and
            // notification slot.
            if (Notification.addInfo(this, infoId, notification_id, text)) {
                Notification.create(notification_id, this, R.string.info, text, R.drawable.ic_stat_info, infoId, null, 0L, title, actionsArray, 0);
            }
        }
    }

    /**
     * Sends a package-restricted APPWIDGET_UPDATE broadcast, one per widget, for each widget with
     * stored state showing car_id, or for every such widget when car_id is negative.
     * WidgetUpdateJob is scheduled only if at least one broadcast went out; without a widget
     * manager nothing happens.
     */
    void updateWidgets(int car_id) {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        if (manager == null) {
            return;
        }
        ComponentName provider = new ComponentName(getPackageName(), Widget.class.getName());
        int[] ids = manager.getAppWidgetIds(provider);
        SettingsStore settings = SettingsStore.get();
        boolean wait = false;
        for (int widget_id : ids) {
            SettingsStore.WidgetState state = settings.getWidget(widget_id);
            if (state != null && (car_id < 0 || state.car_id == car_id)) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widget_id});
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                wait = true;
            }
        }
        if (wait) {
            WidgetUpdateJob.schedule(this, car_id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onRequestError(WebSocketManager.Request r, String message, int error_code) {
        Notification.create(SettingsStore.get().getNotificationId(), this, R.string.info, message, R.drawable.ic_stat_info, -1, null, 0L, this.lastLogin, null, 0);
    }

    @Override
    public void onRequestResult(WebSocketManager.Request r, JSONObject data) {
        SettingsStore cfg = SettingsStore.get();
        try {
            String deviceid = data.getString("deviceid");
            int[] ids = cfg.getIds();
            int count = ids.length;
            // A deviceid already held by a stored car ends the flow with the already-added notice
            // and makes no changes.
            for (int i = 0; i < count; i++) {
                int id = ids[i];
                if (deviceid.equals(CarState.get(id).getDeviceid())) {
                    onRequestError(r, getString(R.string.already_added), 0);
                    return;
                }
            }
            int car_id = -1;
            // The new id is one above the largest stored id: no cars gives 0, and ids {0, 3} give
            // 4.
            for (int id2 : ids) {
                if (id2 > car_id) {
                    car_id = id2;
                }
            }
            int newId = car_id + 1;
            Bundle args = new Bundle();
            args.putInt("ID", newId);
            CarState.create(newId);
            CarState car = CarState.create(newId);
            car.setLogin(this.lastLogin);
            ConfigStore.update(car, data);
            // getJSONObject throws when "state", "caps" or the nested "caps" object is missing;
            // the catch below swallows it, and nothing after that point runs, so the id list and
            // stores are not saved.
            JSONObject state = data.getJSONObject("state");
            ConfigStore.update(car, state);
            JSONObject caps = data.getJSONObject("caps");
            ConfigStore.update(car, caps);
            JSONObject caps2 = caps.getJSONObject("caps");
            ConfigStore.update(car, caps2);
            car.setAdd_admin(true);
            // The id is added to the list once, then both stores are saved before CARS_CHANGED is
            // broadcast locally.
            if (!ArrayUtils.contains(cfg.getIds(), newId)) {
                cfg.setIds(ArrayUtils.add(cfg.getIds(), newId));
            }
            CarState.save();
            SettingsStore.save();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BroadcastActions.CARS_CHANGED));
            int notification_id = cfg.getNotificationId();
            String text = getString(R.string.device_added);
            if (Notification.addInfo(this, newId, notification_id, text)) {
                Notification.create(notification_id, this, R.string.info, text, R.drawable.ic_stat_info, newId, null, 0L, this.lastLogin, null, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
