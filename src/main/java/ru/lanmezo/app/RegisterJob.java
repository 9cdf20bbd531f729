/*
 * Registers the push token and the keys of the stored devices with the server, at most about once
 * a day, and reschedules itself. onStartJob returns false when there are no device ids or no
 * token, and also when the saved next-registration time has not been reached, in which case it
 * schedules the next run. When a registration is due, it builds one "reg" request and returns
 * true; the request's listener then calls finished. On success the listener stores a next time one
 * day ahead and the app version, records usage properties, and schedules the next run.
 */
package ru.lanmezo.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Date;
import java.util.Vector;

import org.json.JSONObject;

public class RegisterJob extends ScheduledJob {
    /**
     * One day in seconds (86400). It is multiplied by 1000 where milliseconds are needed and
     * passed unchanged as the delay to ScheduledJob.schedule.
     */
    private static final int DAY = 24 * 60 * 60;
    private static final String JOB_NAME = "Register";

    static void schedule(Context context) {
        Utils.log("Register schedule");
        // Schedules the job under JOB_NAME with a delay of 0.
        ScheduledJob.schedule(context, JOB_NAME, RegisterJob.class, null, true, 0);
    }

    @Override
    public boolean onStartJob() {
        SettingsStore settingsStore = SettingsStore.get();

        int[] ids = settingsStore.getIds();

        if (ids.length == 0) {
            Utils.log("Register: no IDS");
            return false;
        }

        FirebaseInstanceId fi = FirebaseInstanceId.getInstance();
        String token = fi.getToken();

        Utils.log("Register: token", token);

        // When Firebase gives no token, the stored token is used instead. A missing or empty
        // stored token ends the job.
        if (token == null) {
            token = settingsStore.getToken();
            if (token == null || token.equals("")) {
                Utils.log("Register: no token");
                return false;
            }
        }

        Date date = new Date();
        long t = date.getTime();

        String ver = Utils.getAppVersion(getContext());

        // A changed app version resets the stored time to 0, so the time check below passes and
        // registration runs at once.
        if (!settingsStore.getGcm_version().equals(ver))
            settingsStore.setGcm_time(0);


        // Example: a success at t=1,000,000 ms stores 1,000,000 + 86,400,000 = 87,400,000. Runs
        // before that time only reschedule the job.
        if (t < settingsStore.getGcm_time()) {
            Utils.log("Register: ", t, settingsStore.getGcm_time());
            sheduleNext(getContext());
            return false;
        }

        int i, n = ids.length;

        Utils.RegisterRequest rs = new Utils.RegisterRequest();
        rs.token = token;
        // The stored token is sent as old, next to the current token.
        rs.old = settingsStore.getToken();
        rs.name = DeviceInfo.getDeviceName();
        rs.os = Build.VERSION.RELEASE;
        rs.type = 1;
        rs.no_push = Utils.noPush();

        try {
            PackageInfo pinfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            rs.version = pinfo.versionName;
            rs.version_code = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Vector v = new Vector();

        for (i = 0; i < n; ++i) {
            CarState carState = CarState.get(ids[i]);

            // Devices flagged as add-admin are left out, so the devices array may be empty even
            // when ids is not.
            if (carState.isAdd_admin()) continue;

            Utils.DeviceKey device = new Utils.DeviceKey();
            device.id = ids[i];
            device.skey = carState.getKey();

            v.add(device);
        }

        rs.devices = new Utils.DeviceKey[v.size()];
        v.toArray(rs.devices);

        Utils.log("Register: send");

        WebSocketManager.Request request = new WebSocketManager.Request("reg", rs);
        request.setListener(new WebSocketManager.RequestListener() {
            @Override
            public void onRequestError(WebSocketManager.Request request, String error, int code) {
                Utils.log("Register error", error);
                finished(true);
            }

            @Override
            public void onRequestResult(WebSocketManager.Request request, JSONObject result) {
                SettingsStore settingsStore = SettingsStore.get();

                // The next allowed registration is set one day (86,400,000 ms) after this success.
                settingsStore.setGcm_time((new Date()).getTime() + DAY * 1000);
                settingsStore.setGcm_version(Utils.getAppVersion(getContext()));
                SettingsStore.save();

                Utils.setProperty("n_devices", "" + settingsStore.getIds().length);

                // The device properties describe only the currently selected id.
                CarState carState = CarState.get(settingsStore.getId());
                Utils.setProperty("device", carState.getDevice_type());
                Utils.setProperty("v4", "" + carState.getV4());
                Utils.setProperty("v5", carState.isV5() ? "v5" : "v4");
                Utils.setProperty("notify", carState.isNotify() ? "1" : "0");

                int count = 0;
                ComponentName componentName = new ComponentName(getContext().getPackageName(), Widget.class.getName());
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
                if (appWidgetManager != null) {
                    int[] mAppWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                    // Only widgets that have stored settings are counted.
                    for (int mAppWidgetId : mAppWidgetIds)
                        if (settingsStore.getWidget(mAppWidgetId) != null)
                            ++count;
                }

                Utils.setProperty("widgets", "" + count);

                // The job is reported finished first, then the next run is scheduled a day later.
                // On error finished(true) is called and nothing is scheduled here.
                finished(false);
                sheduleNext(getContext());
            }
        });

        request.start();

        // true means the work continues asynchronously and ends when the request's listener calls
        // finished.
        return true;
    }

    void sheduleNext(Context context) {
        // Same job name and class as schedule, but with DAY as the delay.
        ScheduledJob.schedule(context, JOB_NAME, RegisterJob.class, null, false, DAY);
    }
}
