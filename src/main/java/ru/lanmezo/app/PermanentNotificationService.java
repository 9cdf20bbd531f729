/*
 * Keeps an ongoing status notification for each car whose CarState notify flag is on, and runs
 * this service in the foreground while at least one such car exists. refresh and update post a
 * car's notification from Notification.getPermanentNotification, then start or stop the service
 * depending on whether first() still finds a car. When the service starts, onStartCommand ties it
 * to the first such car's notification, or stops itself when there is none.
 */
package ru.lanmezo.app;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

// Keeps the ongoing status notification of the cars that have it turned on (CarState.notify)
public class PermanentNotificationService extends Service {
    /**
     * Added to a car id to form its notification id, so car 3 posts as 100003.
     */
    private static final int PERMANENT = 100000;

    /** the status notification of a car, or of all cars (id -1) */
    static void refresh(Context context, int id) {
        // A non-negative id refreshes one car; any negative id, such as -1, walks every car id in
        // the settings.
        if (id >= 0) {
            update(context, id);
            return;
        }
        for (int carId : SettingsStore.get().getIds())
            update(context, carId);
    }

    static void update(Context context, int id) {
        if (id < 0)
            return;
        android.app.Notification notification = Notification.getPermanentNotification(context, id);
        if (notification != null)
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id + PERMANENT, notification);
        Intent intent = new Intent(context, PermanentNotificationService.class);
        try {
            // Any exception from starting or stopping the service is logged instead of reaching
            // the caller.
            if (first() >= 0)
                ContextCompat.startForegroundService(context, intent);
            else
                context.stopService(intent);
        } catch (Exception e) {
            Utils.logError(e);
        }
    }

    /** the first car with the status notification on, -1 if none */
    static int first() {
        // The order of the settings' ids decides which car's notification the foreground service
        // carries.
        for (int carId : SettingsStore.get().getIds()) {
            if (CarState.get(carId).isNotify())
                return carId;
        }
        return -1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int id = first();
        android.app.Notification notification = id >= 0 ? Notification.getPermanentNotification(this, id) : null;
        // Without a car or a notification, START_NOT_STICKY keeps the system from recreating the
        // stopped service.
        if (notification == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Uses the same id that update posts for this car, so the foreground notification replaces
        // that car's notification rather than adding a second one.
        startForeground(id + PERMANENT, notification);
        return START_STICKY;
    }
}
