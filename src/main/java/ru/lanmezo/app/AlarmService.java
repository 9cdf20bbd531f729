/*
 * Runs as a foreground service that sounds and shows alarms per area id. Callers raise an alarm
 * with startAlarm and a message, and cancelAlarm sends a null message that drops one.
 * onStartCommand keeps the newest message per id in pendingMessages, posts an ongoing notification
 * and shows the Alarm overlay. Only the first pending alarm starts the sound, wake lock and
 * five-minute countdown. The countdown ramps the volume and, when it finishes, reposts every
 * pending alarm as a notification before the service stops. releaseResources undoes the timer,
 * wake lock, player and overlay.
 */
package ru.lanmezo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class AlarmService extends Service implements MediaPlayer.OnCompletionListener {
    FocusMediaPlayer player;
    Alarm alarmView;
    PowerManager.WakeLock wakeLock;
    /**
     * This maps area id to its latest message. Emptiness decides whether a new alarm starts the
     * sound and whether the service may stop.
     */
    SparseArray pendingMessages = new SparseArray();

    /**
     * This is set from the car's vibration setting when an alarm starts. Values other than 0, 2
     * and 3 keep whatever pattern was stored before.
     */
    long[] vibrationPattern;

    /**
     * A cancel is sent only if a notification id is stored for this id on the channel. The null
     * message tells onStartCommand to cancel.
     */
    static void cancelAlarm(Context context, int area_id) {
        Notification alarm = Notification.get(context, area_id);

        if (alarm.getId(R.string.channel) != 0)
            startAlarm(context, area_id, null);
    }

    /**
     * On Android O and later the service is started in the foreground, and each path of
     * onStartCommand calls startForeground to meet that requirement.
     */
    static void startAlarm(Context context, int area_id, String message) {
        if (!SettingsStore.get().isOk(area_id))
            return;

        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("ID", area_id);
        intent.putExtra("message", message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }

    /**
     * The lookup falls back in order: first the contact's custom ringtone for the car's phone,
     * then the system default ringtone, then the bundled raw alarm resource. It relies on
     * ConfigStore.mContext, which App.onCreate sets.
     */
    static Uri getRingtoneUri(int id) {
        CarState carState = CarState.get(id);
        Uri uri = null;

        try {
            String tone = getContactRingtone(ConfigStore.mContext, // App context
                carState.getPhone());

            if (tone != null)
                uri = Uri.parse(tone);
        }
        catch(Exception ex) {
            Utils.logError(ex);
        }

        if (uri == null)
            try {
                uri = RingtoneManager.getActualDefaultRingtoneUri(ConfigStore.mContext, RingtoneManager.TYPE_RINGTONE);
            }
            catch(Exception ex) {
                Utils.logError(ex);
            }

        if (uri == null)
            uri = Uri.parse("android.resource://" + ConfigStore.mContext.getApplicationInfo().packageName + "/raw/alarm");
        return uri;
    }

    /**
     * The number is looked up through PhoneLookup, and the first match's CUSTOM_RINGTONE is read.
     * The result is null when there is no match, no ringtone or any error, and the cursor is
     * closed in every case.
     */
    public static String getContactRingtone(Context context, String number) {
        Cursor cursor = null;
        String ringtonePath = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.CUSTOM_RINGTONE}, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToNext();
                ringtonePath = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.CUSTOM_RINGTONE));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return ringtonePath;
    }

    static Uri getNotificationSound(Context context, int id) {
        // From Android O the channel's settings win. A blocked channel gives no sound. The generic
        // notification_sound URI is swapped for the bundled alarm. Under Do Not Disturb, where
        // zen_mode is above 0, the result is null unless the channel may bypass it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel = Notification.getChannel(context, id, R.string.channel);
            NotificationManager sndManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel sndChannel = sndManager.getNotificationChannel(channel);

            if (sndChannel.getImportance() == NotificationManager.IMPORTANCE_NONE)
                return null;

            Uri sound = sndChannel.getSound();
            if (sound != null) {
                if (sound.toString().equals("content://settings/system/notification_sound"))
                    sound = Uri.parse("android.resource://" + context.getApplicationInfo().packageName + "/raw/alarm");

                int zen = 0;
                try {
                    zen = Settings.Global.getInt(context.getContentResolver(), "zen_mode");
                }
                catch (Exception ex) {
                    Utils.logError(ex);
                }

                if (zen > 0) {
                    if (!sndChannel.canBypassDnd())
                        return null;
                }

                return sound;
            }
        }

        // This is reached before Android O, or when the channel has no sound. An empty alarm_sound
        // setting falls back to the ringtone chain.
        CarState carState = CarState.get(id);
        String sound = carState.getAlarm_sound();
        if (sound.equals(""))
            return getRingtoneUri(id);
        return Uri.parse(sound);
    }

    @Override
    public IBinder onBind(Intent mIntent) {
        return null;
    }

    void releaseResources() {
        // The timer is cancelled first, so a pending onFinish cannot repost notifications after
        // the alarm has been released.
        countdownTimer.cancel();

        if (wakeLock != null)
            try {
                wakeLock.release();
            }
            catch(Exception ex) {
                Utils.logError(ex);
            }

        if (player != null)
            player.stop();

        if (alarmView != null) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // The overlay is removed at once and the field is nulled, so the next alarm inflates a
            // new view.
            windowManager.removeViewImmediate(alarmView);
            alarmView = null;
        }
    }

    int tickCount = 0;

    /**
     * The countdown lasts 300000 ms with a tick every 5000 ms, which is about 60 ticks. onFinish
     * then turns the alarms into notifications.
     */
    CountDownTimer countdownTimer = new CountDownTimer(300000, 5000) {

        @Override
        public void onTick(long millisUntilFinished) {
            // The first five ticks, about 25 seconds, leave the volume alone. Example: on the next
            // tick tickCount becomes 6. With volume 2 and max 10 the new volume is 2 + 8*6/12 = 6,
            // and on the tick after that it is 6 + 4*7/12 = 8. From tickCount 12 on, the step
            // reaches the full gap, so the volume is clamped at max.
            if (tickCount++ - 5 < 0)
                return;

            if (player == null)
                return;

            int volume = player.getVolume();
            int d = player.getMaxVolume() - volume;
            volume += d*tickCount/12;
            if (volume > player.getMaxVolume())
                volume = player.getMaxVolume();
            player.setVolume(volume);
        }

        @Override
        public void onFinish() {
            SettingsStore settings = SettingsStore.get();

            for (int i = 0; i < pendingMessages.size(); i++) {
                int id = pendingMessages.keyAt(i);
                String message = (String)pendingMessages.valueAt(i);
                CarState carState = CarState.get(id);

                Notification.clear(AlarmService.this, id, R.string.channel);

                Notification dataNotification = Notification.get(AlarmService.this, id);
                // Each alarm gets a fresh notification id, which is stored for the id so that
                // cancelAlarm can later see that it exists.
                int notificationId = settings.getNotificationId();
                dataNotification.setId(R.string.channel, notificationId);

                android.app.Notification notification = buildNotification(id, carState.getDisplayName(), message);
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, notification);
            }

            // The map is cleared before stopSelf, so a restart with a null intent finds nothing
            // pending.
            pendingMessages.clear();
            releaseResources();
            stopSelf();
        }
    };

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Restarting on completion loops the sound until releaseResources stops the player.
        if (player != null)
            player.start();
        onPlaybackLoop();
    }

    void onPlaybackLoop() {
    }

    android.app.Notification buildNotification(int id, String title, String message) {
        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction(NotificationService.ACTION_STOP_ALARM);
        intent.putExtra("ID", id);

        // The data URI is unique per id. PendingIntent matching compares data but not extras, so
        // the stop intents for different ids stay separate even though they share request code 0.
        Uri uri = Uri.withAppendedPath(Uri.parse("http://notification_cmd/alarm/"), "" + id);
        intent.setData(uri);

        PendingIntent servicePendingIntent = PendingIntent.getService(AlarmService.this, 0, intent, App.getPendingIntentFlags());
        String channel = Notification.getChannel(this, id, R.string.channel);

        return new NotificationCompat.Builder(AlarmService.this, channel)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_launcher_alarm)
                .setContentTitle(title)
                .setContentText(message)
                .setColor(ContextCompat.getColor(this, R.color.orange_dark))
                .setContentIntent(servicePendingIntent)
                .setPriority(android.app.Notification.PRIORITY_MAX)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a sticky restart. A throwaway foreground start is still needed
        // on Android O and later, and the service stops if no alarm or overlay is active.
        if (intent == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(7001, Notification.serviceNotificaton(this, null, null));
                stopForeground(true);
            }

            if ( (pendingMessages.size() == 0) && (alarmView == null) )
                stopSelf();

            return Service.START_NOT_STICKY;
        }

        // A missing extra gives -1, which isOk then judges like any other id.
        int id = intent.getIntExtra("ID", -1);
        SettingsStore settings = SettingsStore.get();

        if (!settings.isOk(id)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(7001, Notification.serviceNotificaton(this, null, null));
                stopForeground(true);
            }

            if ( (pendingMessages.size() == 0) && (alarmView == null) )
                stopSelf();

            return Service.START_NOT_STICKY;
        }

        Notification.clear(this, id, R.string.channel);

        String message = intent.getStringExtra("message");

        // no message means the alarm for this id is cancelled
        if (message == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(7001, Notification.serviceNotificaton(this, null, null));
                stopForeground(true);
            }

            // This is the cancel path. Only when no alarm is pending, and the overlay is absent or
            // shows this same id, are the resources released and the service stopped.
            int index = pendingMessages.indexOfKey(id);
            if (index >= 0)
                pendingMessages.removeAt(index);

            if (pendingMessages.size() == 0) {
                if ((alarmView == null) || (alarmView.alarmId == id)) {
                    releaseResources();
                    stopSelf();
                }
            }

            return Service.START_NOT_STICKY;
        }

        CarState carState = CarState.get(id);
        String displayText = carState.getDisplayName();
        boolean startAlarm;

        UpdateJob.schedule(this, id, false, false);

        // Only the first alarm starts the player, vibration, wake lock and timer. Later alarms
        // only update the message, the notification and the overlay.
        startAlarm = pendingMessages.size() == 0;

        Notification notifyAlarm = Notification.get(this, id);
        int notificationId = settings.getNotificationId();

        // The id is removed and then appended again, so each id appears once and holds its newest
        // message.
        int index = pendingMessages.indexOfKey(id);
        if (index >= 0)
            pendingMessages.removeAt(index);

        pendingMessages.append(id, message);

        notifyAlarm.setId(R.string.channel, notificationId);
        android.app.Notification notification = buildNotification(id, displayText, message);
        notification.flags = android.app.Notification.FLAG_ONGOING_EVENT;

        // The alarm's notification doubles as the foreground notification and is replaced by each
        // new alarm.
        startForeground(notificationId, notification);

        // the alarm screen over other apps, where the user allows it
        if (alarmView == null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))) {
            alarmView = (Alarm) LayoutInflater.from(this).inflate(R.layout.alarm, null);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.TRANSLUCENT);
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(alarmView, params);
        }
        if (alarmView != null) {
            // alarmId is set before setText because setText reads CarState for that id.
            alarmView.alarmId = id;
            alarmView.setText(message);
        }

        if (startAlarm) {
            Uri alert = getNotificationSound(this, id);
            // The stream defaults to notification. On Android O and later the channel's audio
            // attributes can choose it, and an unspecified choice falls back to notification.
            int stream = AudioManager.STREAM_NOTIFICATION;
            int mask = 0;

            if (alert != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channel = Notification.getChannel(this, id, R.string.channel);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channel);
                    if (notificationChannel != null) {
                        AudioAttributes audioAttributes = notificationChannel.getAudioAttributes();
                        if (audioAttributes != null) {
                            stream = audioAttributes.getVolumeControlStream();
                            if (stream == AudioManager.USE_DEFAULT_STREAM_TYPE)
                                stream = AudioManager.STREAM_NOTIFICATION;
                        }
                    }
                }

                try {
                    // The player uses the ring stream unless the chosen stream is ring, in which
                    // case it uses notification. The chosen stream is passed to muteStream.
                    // Example: for STREAM_NOTIFICATION the sound plays on STREAM_RING.
                    mask = stream != AudioManager.STREAM_RING ? AudioManager.STREAM_RING : AudioManager.STREAM_NOTIFICATION;
                    player = new FocusMediaPlayer(this);
                    player.setDataSource(this, alert);
                    player.setAudioStreamType(mask);
                    player.muteStream(stream);
                    player.prepare();
                    player.start();
                    player.setOnCompletionListener(this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Case 0 takes the vibrate field of a new platform Notification. Cases 2 and 3 pick
            // the short and long patterns.
            switch (carState.getAlarm_vibro()) {
                case 0:
                    vibrationPattern = new android.app.Notification().vibrate;
                    break;

                case 2:
                    vibrationPattern = Notification.SHORT_PATTERN;
                    break;

                case 3:
                    vibrationPattern = Notification.LONG_PATTERN;
                    break;
            }

            onPlaybackLoop();

            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // The wake lock turns the screen on brightly and wakes the device. Its 60-second
                // timeout ends it even if release is never reached.
                int mode = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                wakeLock = pm.newWakeLock(mode, "ru.lanmezo.app:alarm");
                wakeLock.acquire(60000);
            } catch (Exception ex) {
                Utils.logError(ex);
                wakeLock = null;
            }

            countdownTimer.start();
        }

        // START_STICKY lets the system restart the service with a null intent, which the first
        // branch handles.
        return Service.START_STICKY;
    }
}
