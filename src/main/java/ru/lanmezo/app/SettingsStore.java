/*
 * Keeps the app's own settings in one lazily created instance. get() creates the instance on first
 * call from the JSON string stored under "settings" in the default preferences, and save() writes
 * it back with a synchronous commit. Every setter raises the upd flag, and save() clears it after
 * writing. The setting definitions, diagram channels and presets come instead from the asset
 * settings.json. updateSettings() loads them into the same instance, and getDef and getPreset call
 * it on first access.
 */
package ru.lanmezo.app;

import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The app's own settings (one instance, kept as JSON under "settings" in the default preferences),
 * and the firmware setting definitions read from the asset settings.json.
 */
public class SettingsStore extends ConfigStore {
    private static final String KEY = "settings";
    /**
     * Shared by get() and save(), which are both synchronized on the class.
     */
    private static SettingsStore instance;

    /**
     * Starts as {0}, so isOk(0) is true before any car list is set.
     */
    private int[] ids = {0};
    private int id;
    private boolean term;
    private String pattern = "";
    private int nightMode;
    private boolean disable_keyguard;
    private int zoom;
    private double latitude;
    private double longitude;
    private String map_type = "OSM";
    private boolean showTraffic;
    private boolean interpolate;
    private boolean center_message;
    private String track_folder = "";
    private String gcm_version = "";
    private long gcm_time;
    private String token = "";
    private boolean roaming;
    private long roamingTime;
    private long switch_time;
    private int switch_interval;
    private long rate_time;
    private int rate_interval;
    private long payNotify;
    private int appVersion;
    private String email = "";
    private int notificationId;
    private String[] denied = new String[0];
    /**
     * Null until the first setWidget.
     */
    private WidgetState[] widgets;

    // from settings.json
    private SettingEntry[] settings;
    private DiagramFragment.ChannelDef[] def;
    private DiagramFragment.Preset[] preset;
    private long delta;

    /**
     * A parse error is logged, and the instance keeps its field defaults.
     */
    public static synchronized SettingsStore get() {
        if (instance == null) {
            instance = new SettingsStore();
            String line = PreferenceManager.getDefaultSharedPreferences(mContext).getString(KEY, "");
            if (!line.equals("")) {
                try {
                    update(instance, new JSONObject(line));
                } catch (Exception e) {
                    Utils.logError(e);
                }
            }
        }
        return instance;
    }

    /**
     * Nothing is written when get() was never called. commit() writes before returning, and upd is
     * cleared only after the write.
     */
    public static synchronized void save() {
        if (instance == null)
            return;
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(KEY, save(instance)).commit();
        instance.upd = false;
    }

    /** the car id is one of the cars added */
    public boolean isOk(int carId) {
        return ArrayUtils.contains(ids, carId);
    }

    public boolean isDenied(String permission) {
        return ArrayUtils.contains(denied, permission);
    }

    /**
     * Each permission is first removed and then added back only if it was not granted, so it is
     * never listed twice and a later grant clears it. Example: denied = {CAMERA}, and CAMERA
     * granted, leaves {}. Entries past the shorter of the two arrays are ignored.
     */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            denied = ArrayUtils.removeElement(denied, permissions[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                denied = ArrayUtils.add(denied, permissions[i]);
        }
        upd = true;
    }

    /** a new notification id */
    public int getNotificationId() {
        // Pre-increment, so the first id returned is 1.
        upd = true;
        return ++notificationId;
    }

    /**
     * Linear search; returns null when no widget is stored or none has this id.
     */
    public WidgetState getWidget(int appWidgetId) {
        if (widgets != null) {
            for (WidgetState w : widgets) {
                if (w.id == appWidgetId)
                    return w;
            }
        }
        return null;
    }

    public int[] getIds() {
        return ids;
    }

    public void setIds(int[] ids) {
        this.ids = ids;
        upd = true;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
        upd = true;
    }

    public boolean isTerm() {
        return term;
    }

    public void setTerm(boolean term) {
        this.term = term;
        upd = true;
    }

    public String getPattern() {
        return pattern;
    }

    public int getNightMode() {
        return nightMode;
    }

    public void setNightMode(int nightMode) {
        this.nightMode = nightMode;
        upd = true;
    }

    public boolean isDisable_keyguard() {
        return disable_keyguard;
    }

    public void setDisable_keyguard(boolean disable_keyguard) {
        this.disable_keyguard = disable_keyguard;
        upd = true;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
        upd = true;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
        upd = true;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
        upd = true;
    }

    public String getMap_type() {
        return map_type;
    }

    public void setMap_type(String map_type) {
        this.map_type = map_type;
        upd = true;
    }

    public boolean isShowTraffic() {
        return showTraffic;
    }

    public void setShowTraffic(boolean showTraffic) {
        this.showTraffic = showTraffic;
        upd = true;
    }

    public boolean isInterpolate() {
        return interpolate;
    }

    public void setInterpolate(boolean interpolate) {
        this.interpolate = interpolate;
        upd = true;
    }

    public boolean isCenter_message() {
        return center_message;
    }

    public void setCenter_message(boolean center_message) {
        this.center_message = center_message;
        upd = true;
    }

    public String getTrack_folder() {
        return track_folder;
    }

    public void setTrack_folder(String track_folder) {
        this.track_folder = track_folder;
        upd = true;
    }

    public String getGcm_version() {
        return gcm_version;
    }

    public void setGcm_version(String gcm_version) {
        this.gcm_version = gcm_version;
        upd = true;
    }

    public long getGcm_time() {
        return gcm_time;
    }

    public void setGcm_time(long gcm_time) {
        this.gcm_time = gcm_time;
        upd = true;
    }

    public String getToken() {
        return token;
    }

    public boolean isRoaming() {
        return roaming;
    }

    public long getRoamingTime() {
        return roamingTime;
    }

    public void setRoamingTime(long roamingTime) {
        this.roamingTime = roamingTime;
        upd = true;
    }

    public long getSwitch_time() {
        return switch_time;
    }

    public void setSwitch_time(long switch_time) {
        this.switch_time = switch_time;
        upd = true;
    }

    public int getSwitch_interval() {
        return switch_interval;
    }

    public void setSwitch_interval(int switch_interval) {
        this.switch_interval = switch_interval;
        upd = true;
    }

    public long getRate_time() {
        return rate_time;
    }

    public void setRate_time(long rate_time) {
        this.rate_time = rate_time;
        upd = true;
    }

    public int getRate_interval() {
        return rate_interval;
    }

    public void setRate_interval(int rate_interval) {
        this.rate_interval = rate_interval;
        upd = true;
    }

    public long getPayNotify() {
        return payNotify;
    }

    public void setPayNotify(long payNotify) {
        this.payNotify = payNotify;
        upd = true;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
        upd = true;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        upd = true;
    }

    public SettingEntry[] getSettings() {
        return settings;
    }

    /**
     * The definitions are loaded from the asset on first access and reused after that.
     */
    public DiagramFragment.ChannelDef[] getDef() {
        if (def == null)
            updateSettings();
        return def;
    }

    /** server clock offset, ms */
    public long getDelta() {
        return delta;
    }

    /** diagram presets from settings.json */
    public DiagramFragment.Preset[] getPreset() {
        if (preset == null)
            updateSettings();
        return preset;
    }

    /** reads the setting definitions, diagram channels and presets from the asset settings.json */
    public void updateSettings() {
        try {
            java.io.InputStream is = mContext.getAssets().open("settings.json");
            // The delimiter "\A" makes the whole stream one token. An empty asset yields no token
            // and is read as "{}".
            java.util.Scanner scanner = new java.util.Scanner(is, "UTF-8").useDelimiter("\\A");
            update(this, new JSONObject(scanner.hasNext() ? scanner.next() : "{}"));
            is.close();
            // upd is raised only after a successful parse; any failure is logged and leaves the
            // fields as they were.
            upd = true;
        } catch (Exception e) {
            Utils.logError(e);
        }
    }

    /** the app-lock pattern, "" = no lock */
    public void setPattern(String pattern) {
        this.pattern = pattern;
        upd = true;
    }

    /** data transfer allowed in roaming */
    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
        upd = true;
    }

    /** the car a home-screen widget shows */
    public void setWidget(int appWidgetId, int carId) {
        // An existing entry for the widget is reused; otherwise a new one is appended, which
        // copies the array into one that is one element longer.
        WidgetState w = getWidget(appWidgetId);
        if (w == null) {
            w = new WidgetState();
            w.id = appWidgetId;
            widgets = widgets == null ? new WidgetState[]{w} : ArrayUtils.add(widgets, w);
        }
        w.car_id = carId;
        upd = true;
    }

    public static class WidgetState implements Serializable {
        int id;
        int car_id;
    }

    /** a firmware setting as settings.json defines it */
    public static class SettingEntry implements Serializable {
        String id;
        String name;
        String type;
        String unit;
        String symbol;
        String icon;
        String text;
        double k;
        int mask;
        /**
         * The boxed fields start as null, so a missing value can be told apart from 0.
         */
        Integer min;
        Integer max;
        String zero;
        String values;
        String version;
        String min_version;
        String max_version;
        Integer word;
        Integer bit;
        Integer bit_on;
        Integer word_on;
        Integer bytes;
        String diagram;
    }
}
