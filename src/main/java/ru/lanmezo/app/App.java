/*
 * Sets up the application process. A static block enables vector drawables from resources.
 * attachBaseContext installs MultiDex. onCreate stores the application context in ConfigStore,
 * checks whether Crashlytics can start, and creates a silent default notification channel on
 * Android O and later. getPendingIntentFlags supplies the flags used for PendingIntents elsewhere.
 */
package ru.lanmezo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public class App extends MultiDexApplication {
    /**
     * This becomes true only if FirebaseCrashlytics.getInstance returns without throwing.
     */
    static boolean crashlyticsReady = false;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private void createDefaultChannel() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only if it is missing, so settings the user changed on an
        // existing channel are kept. Passing a null sound makes it silent.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel("default_ch");
        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel("default_ch", "default_data", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        MultiDex.install(this);
    }

    public static int getPendingIntentFlags() {
        // From Android S every PendingIntent must state its mutability, so FLAG_MUTABLE is added
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set first so static helpers that read ConfigStore.mContext, such as the ringtone
        // lookup, have a context.
        ConfigStore.mContext = getApplicationContext();

        try {
            FirebaseCrashlytics.getInstance();
            crashlyticsReady = true;
        } catch (Exception ex) {
            Utils.logError(ex);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createDefaultChannel();
    }
}
