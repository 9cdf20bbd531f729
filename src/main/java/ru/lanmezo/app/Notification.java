/*
 * Posts and tracks Android notifications for each car: an ongoing status notification built from
 * CarState, event notifications that replace or keep earlier ones, and alarms handed to
 * AlarmService. Each car has a cached Notification instance. get loads it from default
 * SharedPreferences and save writes it back, and it maps each notification type (a string resource
 * id) to the system notification id currently shown. Events flow from updateState through replace
 * or show into create. create sends an ordered broadcast whose final receiver calls
 * showNotification to build and post the notification. On Android O and later, getChannel creates
 * per-car channel groups and channels on demand, and setupChannels prunes stale ones once per
 * process.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

import org.apache.commons.lang3.ArrayUtils;

public class Notification extends ConfigStore {
    /**
     * Prefix of the SharedPreferences key; a car's data is stored under this prefix followed by
     * its id, e.g. car 7 under "notification_7".
     */
    private static final String KEY = "notification_";
    /**
     * Offset added to the car id to form the id of the ongoing status notification, so car 3 uses
     * 100003.
     */
    private static final int PERMANENT = 100000;
    /**
     * Vibration patterns in the platform's off/on millisecond form: SHORT waits 0, vibrates 100,
     * pauses 500, vibrates 100. Used only before Android O.
     */
    public static long[] SHORT_PATTERN = new long[]{0, 100, 500, 100};
    public static long[] LONG_PATTERN = new long[]{0, 900, 500, 900};
    /**
     * Delay passed to UpdateDelayJob before a low-voltage reading is checked again.
     */
    private static final int VOLTAGE_TEST_TIME = 60;
    /**
     * Per-car cache of loaded instances, guarded by synchronizing on the map itself in get and
     * save.
     */
    private static Map<Integer, Notification> notifications = new HashMap<>();
    /**
     * Created lazily by showNotification on the first delayed sound.
     */
    static Handler handler;
    static final int INFO = R.string.info;
    static final int AUTH = R.string.auth_notification;
    static final int COMMAND = R.string.command_error;
    /**
     * Info notifications of this car: each entry holds the system notification id and its text.
     * addInfo rejects duplicate texts, and clear and clearId cancel and drop entries.
     */
    InfoEntry[] info;
    /**
     * Maps a notification type to the shown system id; an entry with notify_id 0 means nothing of
     * that type is shown.
     */
    NotifyIdEntry[] nids;

    /**
     * Static description of one notification channel: its name resource, which also serves as the
     * type key matched in getChannel, its importance and its sound. A null sound keeps the system
     * default, "-" makes the channel silent, and any other value names a raw resource of the app.
     */
    static class ChannelSpec {
        int nameResId;
        int importance;

        public ChannelSpec(int nameResId, int importance, String sound) {
            this.nameResId = nameResId;
            this.importance = importance;
            this.sound = sound;
        }

        String sound;
    }
    /**
     * The index of a spec in this array becomes the last part of its channel id. Reordering or
     * removing entries therefore changes ids, and setupChannels deletes channels whose index is
     * past the end.
     */
    static ChannelSpec[] channels = {
            new ChannelSpec(R.string.events_channel, NotificationManager.IMPORTANCE_HIGH, "-"),
            new ChannelSpec(R.string.channel, NotificationManager.IMPORTANCE_MAX, "alarm"),
            new ChannelSpec(R.string.status_channel, NotificationManager.IMPORTANCE_MIN, "-"),
            new ChannelSpec(R.string.command_error, NotificationManager.IMPORTANCE_MIN, "-"),
            new ChannelSpec(R.string.car_state_azNP, NotificationManager.IMPORTANCE_DEFAULT, null)
    };
    /**
     * Fallback spec for types not found in channels; those types get index -1 in the channel id.
     */
    static ChannelSpec notification_channel = new ChannelSpec(R.string.notifications, NotificationManager.IMPORTANCE_DEFAULT, null);

    static final String CHANNEL_PREFIX = "a";
    /**
     * Set at the start of setupChannels, before any work, so the pruning pass runs at most once
     * per process.
     */
    static boolean channels_setup = false;

    /**
     * Describes a notification button or tap action passed through the NOTIFICATION broadcast as a
     * Parcelable array. writeToParcel and the Parcel constructor must keep the same field order.
     */
    static class Action implements Parcelable
    {
        public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>()
        {

            @Override
            public Action createFromParcel(Parcel in)
            {
                return new Action(in);
            }

            @Override
            public Action[] newArray(int size)
            {
                return new Action[size];
            }
        };
        String intentAction;
        String label;
        int icon;
        int commandId;
        Bundle extras;

        /**
         * Full constructor for actions that need an intent action other than the command action.
         */
        Action(String intentAction, String label, int icon, int commandId, Bundle extras)
        {
            this.intentAction = intentAction;
            this.label = label;
            this.icon = icon;
            this.commandId = commandId;
            this.extras = extras;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(intentAction);
            dest.writeString(label);
            dest.writeInt(icon);
            dest.writeInt(commandId);
            dest.writeBundle(extras);
        }

        /**
         * Shorthand for actions that NotificationService handles as commands.
         */
        Action(String label, int icon, int commandId, Bundle extras)
        {
            this.intentAction = NotificationService.ACTION_COMMAND;
            this.label = label;
            this.icon = icon;
            this.commandId = commandId;
            this.extras = extras;
        }

        /**
         * Reads the fields back in exactly the order writeToParcel wrote them.
         */
        Action(Parcel source)
        {
            intentAction = source.readString();
            label = source.readString();
            icon = source.readInt();
            commandId = source.readInt();
            extras = source.readBundle();
        }
    }
    static class NotifyIdEntry implements Serializable {
        int id;
        int notify_id;
    }
    static class InfoEntry implements Serializable {
        int id;
        String text;
    }

    /**
     * Adds an info entry for the car unless one with the same text exists. Returns false when the
     * text is already present and true when it was added; the array grows by one element on each
     * addition.
     */
    static boolean addInfo(Context context, int carId, int id, String text) {
        Notification n = get(context, carId);
        if (n.info != null) {
            for (InfoEntry ie : n.info) {
                if (ie.text.equals(text)) {
                    return false;
                }
            }
        }
        if (n.info == null) {
            n.info = new InfoEntry[0];
        }
        InfoEntry ie = new InfoEntry();
        ie.id = id;
        ie.text = text;
        n.info = (InfoEntry[]) ArrayUtils.add(n.info, ie);
        return true;
    }

    /**
     * A null type stops the alarm: AlarmService is cancelled and the alarm-channel notification
     * removed. Otherwise, in guard mode 2 only a notification is posted under the alarm type, and
     * in any other mode AlarmService is started with the type.
     */
    static void alarm(Context context, int carId, String type, boolean syncState) {
        Utils.log("ACTION_ALARM", carId, type);
        CarState carState = CarState.get(carId);
        if (type == null) {
            AlarmService.cancelAlarm(context, carId);
            Notification.clear(context, carId, R.string.channel);
            if (syncState) {
                // With syncState, a fresh AlarmState is sent as a "set_state" request for the car,
                // and the local alarm code is reset to 0.
                Alarm.AlarmState alarmState = new Alarm.AlarmState();
                new WebSocketManager.KeyedRequest("set_state", carId, alarmState).start();
                carState.setAlarm(0);
                // The UPDATE broadcast is limited to this app's package and carries the car id
                // under "ID".
                Intent intent = new Intent(BroadcastActions.UPDATE);
                intent.setPackage(context.getPackageName());
                intent.putExtra("ID", carId);
                context.sendBroadcast(intent);
            }
        } else if (carState.getGuard_mode() == 2) {
            show(context, carId, R.string.channel, type, R.drawable.ic_stat_alarm, 0, null);
        } else {
            AlarmService.startAlarm(context, carId, type);
        }
    }

    /**
     * Cancels the alarm and every notification tracked for the car, zeroing nids entries and
     * dropping all info entries. The data is saved only if something was cancelled. Returns false
     * in every case.
     */
    static boolean clear(Context context, int carId) {
        AlarmService.cancelAlarm(context, carId);
        Notification notification = get(context, carId);
        boolean upd = false;
        if (notification.nids != null) {
            for (NotifyIdEntry ne : notification.nids) {
                if (ne.notify_id != 0) {
                    remove(context, ne.notify_id);
                    ne.notify_id = 0;
                    upd = true;
                }
            }
        }
        if (notification.info != null) {
            for (InfoEntry ie : notification.info) {
                remove(context, ie.id);
                upd = true;
            }
            notification.info = null;
        }
        if (upd) {
            notification.upd = true;
            save(context);
        }
        return false;
    }

    /**
     * Cancels the notification of one type and records 0 for it; setId marks the data as changed,
     * but nothing is saved here.
     */
    static void clear(Context context, int carId, int id) {
        Notification notification = get(context, carId);
        int notify_id = notification.getId(id);
        if (notify_id != 0) {
            notification.setId(id, 0);
            remove(context, notify_id);
        }
    }

    /**
     * Reverse lookup by system notification id: zeroes the first nids entry holding it and removes
     * the first info entry with that id, setting info to null when it becomes empty. Id 0 is
     * ignored because 0 means "none shown". With a null context the in-memory state still changes,
     * but nothing is saved or cancelled.
     */
    static void clearId(Context context, int carId, int notifyId) {
        if (notifyId == 0) {
            return;
        }
        Notification n = get(context, carId);
        if (n.nids != null) {
            for (NotifyIdEntry ne : n.nids) {
                if (ne.notify_id == notifyId) {
                    ne.notify_id = 0;
                    break;
                }
            }
        }
        if (n.info != null) {
            for (int i = 0; i < n.info.length; i++) {
                if (n.info[i].id == notifyId) {
                    n.info = (InfoEntry[]) ArrayUtils.remove(n.info, i);
                    break;
                }
            }
            if (n.info.length == 0) {
                n.info = null;
            }
        }
        n.upd = true;
        if (context != null) {
            save(context);
            remove(context, notifyId);
        }
    }

    static void remove(Context context, int notifyId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
    }

    /**
     * Only alarm-type notifications get a color; 0 makes showNotification leave the color unset.
     */
    static int getColor(Context context, int type) {
        return (type == R.string.channel ? ContextCompat.getColor(context, R.color.alarm_color) : 0);
    }

    /**
     * Packs the notification data into a NOTIFICATION broadcast, sent ordered with an initial
     * result of RESULT_OK. A receiver earlier in the order can stop the notification by changing
     * the result code, because the final receiver below posts it only while the result is still
     * OK. "sound" and "when" are added only when set, so the receiver reads null or 0 for them
     * otherwise.
     */
    static void create(int id, final Context context, int type, String text, int pictureId, int carId, String s_sound, long when, String title, Notification.Action[] actions, int color) {
        Intent intent = new Intent(BroadcastActions.NOTIFICATION);
        Utils.log("Create", type, text, s_sound);
        intent.putExtra("ID", carId);
        if (s_sound != null) {
            intent.putExtra("sound", s_sound);
        }
        intent.putExtra("type", type);
        intent.putExtra("message", text);
        intent.putExtra("Title", title);
        intent.putExtra("picture", pictureId);
        intent.putExtra("notify_id", id);
        if (actions != null) {
            intent.putExtra("extra", actions);
        }
        if (when != 0) {
            intent.putExtra("when", when);
        }
        intent.putExtra("color", color);
        // The type comes from the enclosing call, not from the received intent.
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getResultCode() != Activity.RESULT_OK) {
                    return;
                }
                int carId = intent.getIntExtra("ID", 0);
                String sound = intent.getStringExtra("sound");
                String message = intent.getStringExtra("message");
                String title = intent.getStringExtra("Title");
                int pictureId = intent.getIntExtra("picture", 0);
                int notifyId = intent.getIntExtra("notify_id", 0);
                long when = intent.getLongExtra("when", 0);
                int color = intent.getIntExtra("color", 0);

                Parcelable[] actions = intent.getParcelableArrayExtra("extra");
                showNotification(context, carId, type, message, title, pictureId, notifyId, sound, when, actions, color);
            }
        }, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Returns the cached instance for the car and loads it from preferences on first use. Channel
     * setup is triggered here, so the first access of any kind runs the pruning pass.
     */
    public static Notification get(Context context, int carId) {
        setupChannels(context);
        synchronized (notifications) {
            // Loading happens inside the lock, so two threads cannot create two instances for one
            // car.
            Notification notification = notifications.get(carId);
            if (notification == null) {
                Notification notification1 = new Notification();
                notification1.read(context, carId);
                notifications.put(carId, notification1);
                return notification1;
            }
            return notification;
        }
    }

    /**
     * On Android P and later the group is looked up directly, and on O the full group list is
     * scanned. Earlier versions have no groups and get null.
     */
    private static NotificationChannelGroup getGroup(NotificationManager notificationManager, int carId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return notificationManager.getNotificationChannelGroup("" + carId);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<NotificationChannelGroup> groups = notificationManager.getNotificationChannelGroups();
            for (NotificationChannelGroup group: groups) {
                if (group.getId().equals("" + carId)) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Returns the id of the channel for the car and type, creating the car's channel group and the
     * channel if they are missing; returns null before Android O. The id is "a_" + car id + "_" +
     * index in channels. For example, car 5 with the alarm type (index 1) gives "a_5_1", and a
     * carId of -1 gives a channel shared by all cars and kept outside any group.
     */
    public static String getChannel(Context context, int carId, int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (carId >= 0) {
                NotificationChannelGroup group = getGroup(notificationManager, carId);
                if (group == null) {
                    CarState cs = CarState.get(carId);
                    notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("" + carId, cs.getDisplayName()));
                }
            }
            ChannelSpec info = notification_channel;
            int typeIndex = -1;
            for (int i = 0; i < channels.length; i++) {
                if (channels[i].nameResId == type) {
                    typeIndex = i;
                    info = channels[i];
                    break;
                }
            }
            String channelId = CHANNEL_PREFIX + "_" + carId + "_" + typeIndex;
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            int importance = info.importance;
            // By default only the maximum-importance spec, the R.string.channel entry, bypasses
            // do-not-disturb.
            boolean bypassDnd = (importance == NotificationManager.IMPORTANCE_MAX);
            NotificationChannel oldChannel = null;
            // a renamed channel is recreated, keeping the user's settings of the old one
            if (channel != null && !channel.getName().equals(context.getString(info.nameResId))) {
                oldChannel = channel;
                channel = null;
                importance = oldChannel.getImportance();
                bypassDnd = oldChannel.canBypassDnd();
                notificationManager.deleteNotificationChannel(channelId);
            }
            if (channel == null) {
                // A new channel takes the spec's name, importance and sound; the group is set only
                // for car ids of 0 or more.
                channel = new NotificationChannel(channelId, context.getString(info.nameResId), importance);
                if (info.sound != null) {
                    if (info.sound.equals("-")) {
                        channel.setSound(null, null);
                    } else {
                        try {
                            channel.setSound(Uri.parse("android.resource://"
                                    + context.getApplicationInfo().packageName + "/raw/" + info.sound), null);
                        } catch (Exception e) {
                            Utils.log(e);
                        }
                    }
                }
                channel.setBypassDnd(bypassDnd);
                if (carId >= 0) {
                    channel.setGroup("" + carId);
                }
                // Settings copied from the deleted channel override the spec's sound, so the
                // user's own choices carry over to the recreated channel.
                if (oldChannel != null) {
                    channel.setSound(oldChannel.getSound(), oldChannel.getAudioAttributes());
                    channel.setLightColor(oldChannel.getLightColor());
                    channel.enableVibration(oldChannel.shouldVibrate());
                    channel.enableLights(oldChannel.shouldShowLights());
                    channel.setLockscreenVisibility(oldChannel.getLockscreenVisibility());
                    channel.setVibrationPattern(oldChannel.getVibrationPattern());
                }
                notificationManager.createNotificationChannel(channel);
            }
            return channelId;
        }
        return null;
    }

    /**
     * Builds the ongoing status notification for a car. Returns null for negative ids, and also
     * for cars with notifications off, after cancelling the one already shown. The content text
     * lists state words, and bigText adds labelled values such as voltage and fuel below them.
     */
    static android.app.Notification getPermanentNotification(Context context, int carId) {
        if (carId < 0) {
            return null;
        }
        CarState carState = CarState.get(carId);
        if (!carState.isNotify()) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(carId + PERMANENT);
            return null;
        }
        StringBuilder text = new StringBuilder();
        StringBuilder bigText = new StringBuilder();
        String title = carState.getDisplayName();
        Vector<String> states = new Vector<>();
        // Speed is shown only with the ignition on, a positive speed and a valid GPS fix.
        if (carState.isIgnition()) {
            int speed = carState.getSpeed();
            if (speed > 0 && carState.isGps_valid()) {
                states.add(String.format(context.getString(R.string.car_state_speed), speed));
            }
        }
        // Each later matching state overwrites the icon, so the last match wins: with guard mode
        // 1, the heater and the ignition all on, the ignition icon is used.
        int icon;
        if (carState.isGuard()) {
            icon = R.drawable.ic_stat_locked;
        } else {
            icon = R.drawable.ic_stat_unlocked;
        }
        int guard_mode = carState.getGuard_mode();
        if (guard_mode == 1) {
            states.add(context.getString(R.string.car_guard_mode_1));
            icon = R.drawable.ic_stat_guard_mode;
        } else if (guard_mode == 2) {
            states.add(context.getString(R.string.car_guard_mode_2));
            icon = R.drawable.ic_stat_valet;
        } else if (guard_mode == 3) {
            states.add(context.getString(R.string.car_guard_mode_3));
        }
        if (carState.isHeater()) {
            states.add(context.getString(R.string.car_modeBTN_prog));
            icon = R.drawable.ic_stat_heater;
        }
        if (carState.isAz()) {
            states.add(context.getString(carState.getAz_mode() != 0 ? R.string.car_state_azSR : R.string.car_state_azNP));
            icon = R.drawable.ic_stat_az;
        } else if (carState.isIgnition()) {
            states.add(context.getString(R.string.car_state_ignition));
            icon = R.drawable.ic_stat_ignition;
        }
        if (carState.getAlarm() > 0) {
            CarState.EventType eventType = carState.getEventType(carState.getAlarm());
            if (eventType != null) {
                states.add(eventType.name);
            }
        }
        if (carState.isDoor_bl() || carState.isDoor_br() || carState.isDoor_fl() || carState.isDoor_fr()) {
            states.add(context.getString(R.string.car_state_door));
        }
        if (carState.isHood()) {
            states.add(context.getString(R.string.car_state_hood));
        }
        if (carState.isTrunk()) {
            states.add(context.getString(R.string.car_state_trunk));
        }
        // When no other state applies, the guard flag alone supplies the first word. The driver
        // card state is added after this check, so it never suppresses that word.
        if (states.size() == 0) {
            if (carState.isGuard()) {
                states.add(context.getString(R.string.car_mode_guard));
            } else {
                states.add(context.getString(R.string.car_state_disarm));
            }
        }
        if (carState.getCard() > 0L) {
            states.add(context.getString(R.string.car_state_driver));
        }
        // The first state is capitalised and the rest are joined with ", ", e.g. ["ignition",
        // "door"] gives "Ignition, door".
        for (int i = 0; i < states.size(); i++) {
            String state = states.get(i);
            if (i == 0) {
                state = state.substring(0, 1).toUpperCase() + state.substring(1);
            } else {
                text.append(", ");
            }
            text.append(state);
        }
        long time = carState.getTime();
        // When the car name is not wanted, the state line becomes the title and the content text
        // keeps only the values. Otherwise the states stay as the first line of the text.
        if (!carState.isNotify_name()) {
            title = text.toString();
            text = new StringBuilder();
        } else {
            text.append("\n");
        }
        bigText.append(text.toString());
        // label and value pairs
        Vector<String> values = new Vector<>();
        // Voltage is formatted in the device locale with exactly two decimals, e.g. 12.6 becomes
        // "12.60 V", with the locale's decimal separator.
        double power = carState.getPower();
        if (power > 0.0) {
            NumberFormat format = NumberFormat.getInstance(context.getResources().getConfiguration().locale);
            format.setMaximumFractionDigits(2);
            format.setMinimumFractionDigits(2);
            String value = format.format(power) + " V";
            values.add(context.getString(R.string.voltage));
            values.add(value);
        }
        // A value in liters takes precedence; the percentage is used only when liters are 0 and
        // isBad_cG is false.
        int fuel = carState.getFuel();
        if (fuel > 0) {
            values.add(context.getString(R.string.fuel_level));
            values.add(String.format(context.getString(R.string.fuel_liters), fuel));
        } else if (!carState.isBad_cG() && carState.getFuel_percent() > 0) {
            values.add(context.getString(R.string.fuel_level));
            values.add(carState.getFuel_percent() + "%");
        }
        // Only the first comma-separated item is used, and only its part after ":" is parsed:
        // "1:23,2:18" shows 23 °C. An item without ":" throws, and the temperature is left out.
        String[] temperatures = carState.getTemperature().split(",");
        if (temperatures.length > 0) {
            try {
                int temperature = Integer.parseInt(temperatures[0].split(":")[1]);
                values.add(context.getString(R.string.temp));
                values.add(temperature + " \u00b0C");
            } catch (Exception e) {
                // no valid temperature
            }
        }
        // The balance is formatted as currency with the default locale's symbol removed. Above
        // 10000 in absolute value it is rounded to a whole number, e.g. 15234.7 shows as 15235
        // with locale grouping. At -1000 or below it is not shown, and text that does not parse is
        // printed and skipped.
        String balance = carState.getBalance();
        if (!balance.equals("")) {
            try {
                NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
                double amount = Double.parseDouble(balance);
                double abs = Math.abs(amount);
                String value = currencyFormat.format(amount)
                        .replace(Currency.getInstance(Locale.getDefault()).getSymbol(), "");
                if (abs > 10000.0) {
                    value = NumberFormat.getInstance(context.getResources().getConfiguration().locale)
                            .format(Math.round(amount));
                }
                if (amount > -1000.0) {
                    values.add(context.getString(R.string.balance));
                    values.add(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // values alternates label and value: text gets only the values, bigText gets "label:
        // value", and each pair goes on its own line.
        for (int i = 0; i < values.size(); i += 2) {
            if (i > 0) {
                text.append("\n");
                bigText.append("\n");
            }
            bigText.append(values.get(i));
            bigText.append(": ");
            String value = values.get(i + 1);
            text.append(value);
            bigText.append(value);
        }
        // A state that is not fresh uses a fixed outdated color instead of the state color.
        int colorRes = carState.isOkTime() ? carState.getColorForState() : R.color.state_outdated;
        int color = context.getResources().getColor(colorRes);
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("ID", carId);
        // All PendingIntents here use request code 0, so the distinct data URI is what stops them
        // from matching and overwriting each other.
        intent.setData(Uri.withAppendedPath(Uri.parse("http://notification/id/"), "" + carId));
        PendingIntent activity = PendingIntent.getActivity(context, 0, intent, App.getPendingIntentFlags());
        String channel = getChannel(context, -1, R.string.status_channel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setDefaults(0)
                .setContentTitle(title)
                .setOngoing(true)
                .setWhen(time)
                .setColor(color)
                .setSmallIcon(icon)
                .setContentText(text.toString())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText.toString()))
                .setPriority(Utils.isRestricted(context) ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_MIN);
        // The public (lock-screen) version is built before the tap intent and command button are
        // added, so it has neither.
        builder.setPublicVersion(builder.build());
        // In restricted mode the notification has no tap target and no buttons, and its priority
        // is high instead of minimum.
        if (!Utils.isRestricted(context)) {
            builder.setContentIntent(activity);
            CarState.Command[] commands = carState.getCmd();
            if (commands != null) {
                // At most one button is added: the first command flagged for notifications whose
                // condition, if it has one, holds for the current state.
                for (CarState.Command command : commands) {
                    if (command.notification) {
                        String condition = command.condition;
                        if (condition != null && !Utils.checkCondition(condition, carState)) {
                            continue;
                        }
                        Intent commandIntent = new Intent(context, NotificationService.class);
                        commandIntent.setAction(NotificationService.ACTION_COMMAND);
                        commandIntent.putExtra("ID", carId);
                        commandIntent.putExtra("command", command.id);
                        commandIntent.setData(Uri.withAppendedPath(Uri.parse("http://notification_cmd/id/"),
                                "100000_" + carId + "_" + icon));
                        PendingIntent service = PendingIntent.getService(context, 0, commandIntent, App.getPendingIntentFlags());
                        // Icon lookup falls back from "cmd_X_on" or "cmd_X_off" to "cmd_X". The
                        // name always has at least four characters, so the suffix checks stay in
                        // range. If no drawable is found, the action gets icon 0.
                        String iconName = "cmd_" + command.icon;
                        int identifier = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
                        if (identifier == 0) {
                            if (iconName.substring(iconName.length() - 3).equals("_on")) {
                                identifier = context.getResources()
                                        .getIdentifier(iconName.substring(0, iconName.length() - 3), "drawable",
                                                context.getPackageName());
                            }
                            if (iconName.substring(iconName.length() - 4).equals("_off")) {
                                identifier = context.getResources()
                                        .getIdentifier(iconName.substring(0, iconName.length() - 4), "drawable",
                                                context.getPackageName());
                            }
                        }
                        builder.addAction(identifier, command.name, service);
                        break;
                    }
                }
            }
        }
        return builder.build();
    }

    /**
     * Writes every cached instance marked upd into default SharedPreferences under KEY plus the
     * car id. An editor is opened only if there is something to write, and commit writes
     * synchronously. A null context makes the call do nothing.
     */
    public static void save(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = null;
        synchronized (notifications) {
            for (Map.Entry<Integer, Notification> entry : notifications.entrySet()) {
                Notification value = entry.getValue();
                if (!value.upd) {
                    continue;
                }
                if (editor == null) {
                    editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                }
                editor.putString(KEY + entry.getKey(), ConfigStore.save(value));
            }
        }
        if (editor != null) {
            editor.commit();
        }
    }

    /**
     * Builds a minimal ongoing notification on the shared status channel with the named drawable,
     * or with the default notify icon when the name resolves to 0.
     */
    public static android.app.Notification serviceNotificaton(Context context, String iconName, String text) {
        int drawableId = Utils.getResourceId(context, iconName);
        int icon = drawableId == 0 ? R.drawable.ic_stat_notify : drawableId;
        String channel = getChannel(context, -1, R.string.status_channel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setDefaults(0)
                .setOngoing(true)
                .setSmallIcon(icon)
                .setPriority(NotificationCompat.PRIORITY_MIN);
        if (text != null) {
            builder.setContentText(text);
        }
        return builder.build();
    }

    /**
     * On Android O and later, reconciles the existing groups and channels with the configured
     * cars. Groups of cars that SettingsStore rejects are deleted, and groups whose name differs
     * from the car's display name are recreated with the new name. Channels are kept only if their
     * id has the form "a_car_index" with car -1 or an accepted car and an index below the channels
     * count; ids of other shapes are deleted.
     */
    static void setupChannels(Context context) {
        if (channels_setup) {
            return;
        }
        channels_setup = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SettingsStore ss = SettingsStore.get();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannelGroup> groups = notificationManager.getNotificationChannelGroups();
            for (NotificationChannelGroup group : groups) {
                try {
                    // Non-numeric group ids throw here and are only logged, so those groups stay
                    // in place.
                    int carId = Integer.parseInt(group.getId());
                    if (ss.isOk(carId)) {
                        String name = group.getName().toString();
                        CarState cs = CarState.get(carId);
                        if (name.equals(cs.getDisplayName())) {
                            continue;
                        }
                        notificationManager.deleteNotificationChannelGroup(group.getId());
                        notificationManager.createNotificationChannelGroup(new NotificationChannelGroup("" + carId, cs.getDisplayName()));
                        continue;
                    } else {
                        notificationManager.deleteNotificationChannelGroup(group.getId());
                    }
                } catch (Exception e) {
                    Utils.log(e);
                }
            }
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                String[] param = channel.getId().split("_");
                try {
                    // A three-part "a_" id with non-numeric parts also throws before the delete
                    // and is kept; ids of any other shape reach deleteNotificationChannel.
                    if (param.length == 3 && CHANNEL_PREFIX.equals(param[0])) {
                        int carId = Integer.parseInt(param[1]);
                        int type = Integer.parseInt(param[2]);
                        if ((carId == -1 || ss.isOk(carId)) && type < Notification.channels.length) {
                            continue;
                        }
                    }
                    notificationManager.deleteNotificationChannel(channel.getId());
                } catch (Exception e) {
                    Utils.log(e);
                }
            }
        }
    }

    /**
     * Removes the notification currently shown for the type, then posts a new one when text is
     * given; a null text only clears. The replacement is silent ("-") when it takes the place of a
     * shown notification, and the new system id is stored for the type.
     */
    static void replace(final Context context, int carId, int id, String text, int pictureId, String sound, long when, boolean ignoreOld) {
        Notification notification = get(context, carId);
        Utils.log("replace", id, when, text);
        int notify_id = notification.getId(id);
        if (notify_id != 0) {
            notification.setId(id, 0);
            remove(context, notify_id);
        }
        if (text != null) {
            // A negative when is turned into its absolute value. With ignoreOld set and nothing
            // shown, an event 30 minutes old fails the check below, and so does a when of 0.
            long time = (when < 0) ? -when : when;
            Utils.log("?", time, (new Date().getTime() - 20 * 60 * 1000L));
            // events older than 20 minutes are not shown unless they replace a shown notification
            if (notify_id != 0 || !ignoreOld || time >= new Date().getTime() - 20 * 60 * 1000L) {
                int newId = create(context, id, text, pictureId, carId, (notify_id != 0 ? "-" : sound), time, CarState.get(carId).getDisplayName(), null, getColor(context, id));
                Utils.log("Create", newId);
                notification.setId(id, newId);
            }
        }
    }

    /**
     * Turns the changed CarState fields named in changes into notifications and returns a flag.
     * The result is true when az_fail is present; otherwise it is true only if the guard mode,
     * zone or autostart branch ran. The online, guard, balance and voltage branches do not affect
     * it, and showEvents gates the texts for guard modes 0 to 2 and for autostart.
     */
    static boolean updateState(final Context context, final int carId, Set<String> changes, boolean showEvents) {
        boolean changed = true;
        CarState carState = CarState.get(carId);
        if (changes.contains("alarm") || changes.contains("alarm_time")) {
            int alarm = carState.getAlarm();
            Utils.log("Alarm", alarm);
            if (alarm == 0) {
                alarm(context, carId, null, false);
            } else {
                // Every event type whose code equals the alarm value starts the alarm with its
                // name, without syncing the state back.
                CarState.EventType[] event_types = carState.getEvent_types();
                if (event_types != null) {
                    for (CarState.EventType eventType : event_types) {
                        if (eventType.type == alarm) {
                            alarm(context, carId, eventType.name, false);
                        }
                    }
                }
            }
        }
        boolean updated;
        if (changes.contains("guard_mode")) {
            Utils.log("guard_mode", carState.getGuard_mode());
            int guard_mode = carState.getGuard_mode();
            String text = null;
            String sound = null;
            // Mode 3 is announced even when showEvents is false, and modes 0 and 2 carry their own
            // sounds. With no text, the replace call only clears the previous guard mode
            // notification.
            if (guard_mode == 0) {
                if (showEvents) {
                    text = context.getString(R.string.car_guard_mode_0);
                    sound = "guard_on";
                }
            } else if (guard_mode == 1) {
                if (showEvents) {
                    text = context.getString(R.string.car_guard_mode_1);
                }
            } else if (guard_mode == 2) {
                if (showEvents) {
                    text = context.getString(R.string.car_guard_mode_2);
                    sound = "guard_off";
                }
            } else if (guard_mode == 3) {
                text = context.getString(R.string.car_guard_mode_3);
            }
            replace(context, carId, R.string.guard_mode, text, R.drawable.ic_stat_notify, sound, carState.getGuard_mode_time(), true);
            updated = true;
        } else {
            updated = false;
        }
        // Coming back online clears any offline notification; nothing is posted.
        if (changes.contains("online") && carState.isOnline()) {
            replace(context, carId, R.string.offline, null, R.drawable.ic_stat_alarm, null, 0L, false);
        }
        if (changes.contains("zone")) {
            String zone = carState.getZone();
            int zoneText;
            // The first character of the zone gives the direction and the rest gives the zone
            // name: "+Park" shows the zone_in text followed by "Park". Any other first character
            // clears the zone notification.
            if (zone.charAt(0) == '+') {
                zoneText = R.string.zone_in;
            } else if (zone.charAt(0) == '-') {
                zoneText = R.string.zone_out;
            } else {
                zoneText = 0;
            }
            replace(context, carId, R.string.zone, zoneText != 0 ? context.getString(zoneText) + " " + zone.substring(1) : null,
                    R.drawable.ic_stat_notify, null, carState.getZone_time(), true);
            updated = true;
        }
        // Disarming clears the autostart notification, which shares the car_state_azNP type key.
        if (changes.contains("guard") && !carState.isGuard()) {
            replace(context, carId, R.string.car_state_azNP, null, 0, null, 0L, false);
        }
        if (showEvents && (changes.contains("az_time") || changes.contains("az"))) {
            String text;
            String sound;
            if (carState.isAz()) {
                text = context.getString(R.string.autostart_on);
                sound = "motor_on";
            } else {
                text = context.getString(R.string.autostart_off);
                long az_time = carState.getAz_time();
                if (az_time < 0L) {
                    // run time in minutes
                    long minutes = (-az_time - carState.getAz_start()) / 60000L;
                    // Example: az_start 1000000 and az_time -1600000 give (1600000 - 1000000) /
                    // 60000 = 10 minutes. Only values from 1 to 29 are appended.
                    if (minutes >= 1L && minutes < 30L) {
                        text = text + " " + String.format(context.getString(R.string.autostart_minutes), minutes);
                    }
                }
                sound = "motor_off";
            }
            replace(context, carId, R.string.car_state_azNP, text, R.drawable.ic_stat_motor, sound, carState.getAz_time(), true);
            updated = true;
        }
        // An autostart failure replaces the autostart notification with a failure text and the
        // "motor_fail" sound.
        if (changes.contains("az_fail")) {
            replace(context, carId, R.string.car_state_azNP, context.getString(R.string.autostart_fail), R.drawable.ic_stat_motor, "motor_fail", carState.getAz_time(), true);
        } else {
            changed = updated;
        }
        // show leaves an already shown low-balance notification untouched, and a balance at or
        // above the limit clears it. A balance that does not parse is printed and ignored.
        if (changes.contains("balance")) {
            try {
                if (Double.parseDouble(carState.getBalance()) < carState.getNotify_balance()) {
                    show(context, carId, R.string.balance, context.getString(R.string.low_balance), R.drawable.ic_stat_balance, 0L, null);
                } else {
                    clear(context, carId, R.string.balance);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (changes.contains("main")) {
            int notify_main = carState.getNotify_main();
            // Example: notify_main 120 gives a limit of 12.0, so a power of 11.8 schedules the
            // check. A notify_main of 70 or less disables it, and in the other cases the voltage
            // notification is cleared.
            if (notify_main > 70 && carState.getPower() < notify_main * 0.1) {
                // the low voltage is confirmed by a later update before it is shown
                UpdateJob.addCompletedWatcher(carId, new Runnable() {
                    @Override
                    public void run() {
                        CarState state = CarState.get(carId);
                        int notifyMain = state.getNotify_main();
                        if (notifyMain > 70 && state.getPower() < notifyMain * 0.1) {
                            Notification.show(context, carId, R.string.voltage, context.getString(R.string.low_voltage), R.drawable.ic_stat_notify, 0L,
                                    null);
                        }
                    }
                });
                UpdateDelayJob.schedule(context, carId, "voltage", VOLTAGE_TEST_TIME);
            } else {
                clear(context, carId, R.string.voltage);
            }
        }
        return changed;
    }

    /**
     * Returns the system id shown for a type, or 0 when none is recorded.
     */
    int getId(int id) {
        if (nids == null) {
            return 0;
        }
        for (NotifyIdEntry ne : nids) {
            if (ne.id == id) {
                return ne.notify_id;
            }
        }
        return 0;
    }

    /**
     * Loads this instance's fields from the stored JSON through ConfigStore.update; a missing key
     * leaves the defaults.
     */
    void read(Context context, int carId) {
        String string = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY + carId, "");
        if (!string.equals("")) {
            try {
                ConfigStore.update(this, new JSONObject(string));
            } catch (Exception e) {
                // stored data is ignored if it cannot be read
            }
        }
    }

    /**
     * Records the system id for a type, updating an existing entry or appending a new one. upd is
     * set only when a value changes or an entry is added, so a call that changes nothing triggers
     * no save.
     */
    void setId(int id, int notify_id) {
        if (this.nids == null) {
            this.nids = new NotifyIdEntry[0];
        }
        for (NotifyIdEntry ne : this.nids) {
            if (ne.id == id) {
                if (ne.notify_id != notify_id) {
                    ne.notify_id = notify_id;
                    upd = true;
                }
                return;
            }
        }
        this.nids = Arrays.copyOf(this.nids, this.nids.length + 1);
        NotifyIdEntry ne = new NotifyIdEntry();
        ne.id = id;
        ne.notify_id = notify_id;
        this.nids[this.nids.length - 1] = ne;
        upd = true;
    }

    /**
     * Posts a notification for the type only if none is shown yet, keeping the first one instead
     * of replacing it; null text does nothing. No sound is passed, so the channel or per-car
     * default applies.
     */
    static void show(Context context, int carId, int id, String text, int pictureId, long when, Notification.Action[] actions) {
        Notification notification = get(context, carId);
        Utils.log("show", id, when, text);
        int notify_id = notification.getId(id);
        if (notify_id != 0) {
            return;
        }
        if (text != null) {
            notification.setId(id, create(context, id, text, pictureId, carId, null, (when < 0) ? -when : when, CarState.get(carId).getDisplayName(), actions, getColor(context, id)));
        }
    }

    /**
     * Takes the next id from SettingsStore and returns it at once. The notification itself appears
     * only when the ordered broadcast reaches its final receiver, and not at all if that receiver
     * sees a changed result.
     */
    static int create(Context context, int id, String text, int pictureId, int carId, String sound,
                      long when, String title, Notification.Action[] actions, int color) {
        int notificationId = SettingsStore.get().getNotificationId();
        create(notificationId, context, id, text, pictureId, carId, sound, when, title, actions, color);
        return notificationId;
    }

    /**
     * Builds and posts the notification, then saves the car's data. On Android O and later the app
     * may also play the event sound itself.
     */
    static void showNotification(Context context, int carId, int id, String text, String title,
                                 int pictureId, int notify_id, String s_sound, long when, Parcelable[] extra, int color) {
        CarState carState = CarState.get(carId);
        if (title == null) {
            title = carState.getName();
        }

        Uri sound = null;
        if (s_sound != null && !s_sound.equals("-")) {
            try {
                if (s_sound.indexOf("://") > 0) {
                    sound = Uri.parse(s_sound);
                } else {
                    sound = Uri.parse("android.resource://"
                            + context.getApplicationInfo().packageName + "/raw/"
                            + s_sound);
                }
            } catch (Exception e) {
                sound = null;
            }
        }
        int defaults = NotificationCompat.DEFAULT_LIGHTS;
        int stream_type = AudioManager.STREAM_NOTIFICATION;
        Uri play_sound = null;
        long[] vibro = null;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = getChannel(context, carId, id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notification_channel = notificationManager.getNotificationChannel(channel);
            Uri channel_sound = notification_channel.getSound();
            int mode;
            // zen_mode is read from the global settings, and a failed read counts as off.
            try {
                mode = Settings.Global.getInt(context.getContentResolver(), "zen_mode");
            } catch (Exception e) {
                Utils.log(e);
                mode = 0;
            }
            // in do-not-disturb mode only channels that may bypass it make a sound
            if (mode > 0 && !notification_channel.canBypassDnd()) {
                channel_sound = null;
            }
            // No channel sound means no event sound either. Otherwise the event sound is played
            // below through MediaPlayer, on the stream named by the channel's audio attributes, or
            // on the notification stream by default.
            if (channel_sound == null) {
                sound = null;
            } else {
                AudioAttributes attributes = notification_channel.getAudioAttributes();
                if (attributes != null) {
                    int s = attributes.getVolumeControlStream();
                    if (s != AudioManager.USE_DEFAULT_STREAM_TYPE) {
                        stream_type = s;
                    }
                }
                play_sound = sound;
            }
        } else {
            // Before O, the per-car setting fills in a missing sound: an empty setting uses the
            // default sound flag, "-" stays silent, and any other value is parsed as a URI.
            if (sound == null) {
                String sound1 = carState.getNotification_sound();
                if (!sound1.equals("")) {
                    if (!sound1.equals("-")) {
                        sound = Uri.parse(sound1);
                    }
                } else {
                    defaults = NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND;
                }
            }

            // Vibration setting 0 uses the default vibration, 2 and 3 use the short and long
            // patterns, and other values give none.
            switch (carState.getNotification_vibro()) {
                case 0:
                    defaults |= NotificationCompat.DEFAULT_VIBRATE;
                    break;
                case 2:
                    vibro = SHORT_PATTERN;
                    break;
                case 3:
                    vibro = LONG_PATTERN;
                    break;
            }
        }

        // An id that does not resolve to a drawable, including 0, falls back to the default notify
        // icon.
        try {
            Drawable icon = context.getResources().getDrawable(pictureId);
            if (icon == null) {
                pictureId = 0;
            }
        } catch (Exception e) {
            Utils.logError(e);
            pictureId = 0;
        }
        if (pictureId == 0) {
            pictureId = R.drawable.ic_stat_notify;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setDefaults(defaults)
                .setSmallIcon(pictureId)
                .setContentTitle(title);
        if (when != 0) {
            builder.setWhen(when);
        }
        if (sound != null) {
            builder.setSound(sound);
        }
        if (vibro != null) {
            builder.setVibrate(vibro);
        }
        if (color != 0) {
            builder.setColor(color);
        }

        builder.setContentTitle(title);
        // The expanded style is used for text longer than 80 characters, for text with a line
        // break after its first character, and whenever actions are present.
        if (text.length() > 80 || text.indexOf('\n') > 0 || extra != null) {
            builder.setContentText(text);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        } else {
            builder.setContentText(text);
        }

        // Index 0 is reserved for the tap action below, so buttons start at index 1; null entries
        // and entries without a label are skipped.
        if (extra != null) {
            for (int i = 1; i < extra.length; i++) {
                Notification.Action action = (Notification.Action) extra[i];
                if (action == null || action.label == null) {
                    continue;
                }
                int icon = action.icon;

                Intent intent = new Intent(context, NotificationService.class);
                intent.setAction(action.intentAction);
                intent.putExtra("ID", carId);
                intent.putExtra("notify_id", notify_id);
                intent.putExtra("command", action.commandId);
                intent.putExtra("extra", action.extras);
                // The notify id and the icon go into the data URI so that PendingIntents created
                // with request code 0 for different notifications stay distinct.
                intent.setData(Uri.withAppendedPath(Uri.parse("http://notification_cmd/id/"), notify_id + "_" + notify_id + "_" + icon));

                PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, App.getPendingIntentFlags());
                builder.addAction(new NotificationCompat.Action(icon, action.label, pendingIntent));
            }
        }

        // the first action handles a tap on the notification
        if (extra != null && extra.length > 0 && extra[0] != null) {
            Notification.Action action = (Notification.Action) extra[0];
            Intent intent = new Intent(context, NotificationService.class);
            intent.setAction(action.intentAction);
            intent.putExtra("ID", carId);
            intent.putExtra("notify_id", notify_id);
            intent.putExtra("command", action.commandId);
            intent.putExtra("extra", action.extras);

            intent.putExtra("Title", title);
            intent.putExtra("message", text);
            intent.setData(Uri.withAppendedPath(Uri.parse("http://notification/id/"), "" + notify_id));
            PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                    intent, App.getPendingIntentFlags());
            builder.setContentIntent(pendingIntent);
        } else {
            // Without a tap action, a tap opens MainActivity for the car and passes the notify id.
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("notify_id", notify_id);
            intent.putExtra("ID", carId);
            intent.setData(Uri.withAppendedPath(Uri.parse("http://notification/id/"), "" + carId));

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, App.getPendingIntentFlags());
            builder.setContentIntent(pendingIntent);
        }
        {
            // Dismissing the notification sends ACTION_CLEAR with the car and notify id to
            // NotificationService.
            Intent intent = new Intent(context, NotificationService.class);
            intent.setAction(NotificationService.ACTION_CLEAR);
            intent.putExtra("ID", carId);
            intent.putExtra("notify_id", notify_id);
            intent.setData(Uri.withAppendedPath(Uri.parse("http://notification_clear/id/"), "" + notify_id));
            PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                    intent, App.getPendingIntentFlags());
            builder.setDeleteIntent(pendingIntent);
        }

        // Posting again with the same notify id replaces the notification already shown under that
        // id.
        notificationManager.notify(notify_id, builder.build());

        // The car's data is marked as changed and saved even if no type mapping changed, and
        // SettingsStore is saved as well.
        Notification notification = get(context, carId);
        notification.upd = true;
        save(context);
        SettingsStore.save();

        if (play_sound != null) {
            // new Handler() binds to the current thread's looper; the ordered broadcast's result
            // receiver runs on the main thread because no scheduler is given.
            if (handler == null) {
                handler = new Handler();
            }

            final int stream_type1 = stream_type;
            final Context context1 = context;
            final Uri sound1 = play_sound;
            // Playback starts 200 ms after posting; FocusMediaPlayer plays the sound once on the
            // chosen stream and is released if setup or start throws.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MediaPlayer mediaPlayer = new FocusMediaPlayer(context1);
                    try {
                        mediaPlayer.setDataSource(context1, sound1);
                        mediaPlayer.setAudioStreamType(stream_type1);
                        mediaPlayer.setLooping(false);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (Exception ex) {
                        Utils.log(ex);
                        mediaPlayer.release();
                    }
                }
            }, 200);
        }
    }
}
