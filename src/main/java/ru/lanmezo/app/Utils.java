package ru.lanmezo.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class Utils {
    static final String TAG = "lanmezo";
    /** bitmaps drawn and not released yet */
    static final Set<Bitmap> bitmaps = new HashSet<>();

    public static void log(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object a : args) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(a);
        }
        Log.d(TAG, sb.toString());
    }

    public static void logError(Throwable ex) {
        Log.e(TAG, ex.toString(), ex);
    }

    public static int dpToPx(float dp, Resources res) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }

    /** the colour of a theme attribute, or the colour resource defColor when the theme has none */
    public static int getThemeColor(Context context, int attr, int defColor) {
        TypedValue tv = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, tv, true))
            return ContextCompat.getColor(context, defColor);
        if (tv.resourceId != 0)
            return ContextCompat.getColor(context, tv.resourceId);
        return tv.data;
    }

    public static synchronized void registerBitmap(Bitmap bitmap) {
        bitmaps.add(bitmap);
    }

    public static synchronized void releaseBitmap(Bitmap bitmap) {
        bitmaps.remove(bitmap);
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** id of the drawable with this name, 0 when there is none */
    public static int getResourceId(Context context, String name) {
        if (name == null)
            return 0;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** distance in metres */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /** the drawable tinted with a colour */
    public static Drawable tintDrawable(Context context, int drawableRes, int color) {
        Drawable d = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(d, color);
        return d;
    }

    /** the drawable tinted with a colour resource */
    public static Drawable tintDrawableRes(Context context, int drawableRes, int colorRes) {
        return tintDrawable(context, drawableRes, ContextCompat.getColor(context, colorRes));
    }

    /** the drawable of this name tinted with a colour resource, null when there is none */
    public static Drawable getIcon(Context context, String name, int colorRes) {
        int id = getResourceId(context, name);
        return id == 0 ? null : tintDrawableRes(context, id, colorRes);
    }

    // The command condition / state language of the car's config (Command.condition, done, fail, send;
    // SmsConfig.set): terms separated by ',' or ';', each "field=value", "field!=value", "field" (true)
    // or "!field" (false), where field is a CarState field.

    /** all terms of the condition hold for the car */
    public static boolean checkCondition(String condition, CarState car) {
        for (String term : condition.split("[,;]")) {
            term = term.trim();
            if (term.length() == 0)
                continue;
            boolean not = false;
            String name = term;
            String value = "true";
            int eq = term.indexOf('=');
            if (eq > 0) {
                not = term.charAt(eq - 1) == '!';
                name = term.substring(0, not ? eq - 1 : eq).trim();
                value = term.substring(eq + 1).trim();
            } else if (term.startsWith("!")) {
                name = term.substring(1).trim();
                value = "false";
            }
            Object current = getField(car, name);
            if (current == null || String.valueOf(current).equals(value) == not)
                return false;
        }
        return true;
    }

    /** sets the fields that the state names on the car; returns the names of those that changed, or null */
    public static Set<String> applyState(String state, CarState car) {
        JSONObject json = new JSONObject();
        try {
            for (String term : state.split("[,;]")) {
                term = term.trim();
                if (term.length() == 0)
                    continue;
                int eq = term.indexOf('=');
                if (eq > 0)
                    json.put(term.substring(0, eq).trim(), term.substring(eq + 1).trim());
                else if (term.startsWith("!"))
                    json.put(term.substring(1).trim(), false);
                else
                    json.put(term, true);
            }
        } catch (Exception e) {
            logError(e);
        }
        return ConfigStore.update(car, json);
    }

    private static Object getField(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            return null;
        }
    }

    // --- account screens ---
    /** the store page of the SMS helper app */
    public static void openSmsDownload(Context context) {
        try {
            context.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("market://details?id=ru.lanmezo.sms")));
        } catch (android.content.ActivityNotFoundException e) {
            logError(e);
        }
    }

    /** the device can call the support number */
    public static boolean isPhoneCallEnabled() {
        return ConfigStore.mContext.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY)
                && ConfigStore.mContext.getString(R.string.config_sos_number).length() > 0;
    }

    // --- background work, push, SMS, alarm ---

    /** a data network is connected */
    public static boolean isNetworkAvailable(Context context) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** the app is restricted in the background (battery saver restrictions), notifications must be more visible */
    public static boolean isRestricted(Context context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P)
            return false;
        android.app.ActivityManager am = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isBackgroundRestricted();
    }

    /** the user turned the app's notifications off */
    public static boolean noPush() {
        return !androidx.core.app.NotificationManagerCompat.from(ConfigStore.mContext).areNotificationsEnabled();
    }

    /** the device can send SMS */
    public static boolean isSmsAvailable() {
        return ConfigStore.mContext.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY);
    }

    /** test builds take SMS from any sender as the car's; this build is not one */
    public static boolean isTestMode() {
        return false;
    }

    /** analytics user property (no analytics here: logged) */
    public static void setProperty(String name, String value) {
        log("property", name, value);
    }

    /** the "reg" request: push token and the cars it serves */
    static class RegisterRequest implements java.io.Serializable {
        String token;
        String old;
        String name;
        String os;
        int type;
        boolean no_push;
        String version;
        int version_code;
        DeviceKey[] devices;
    }

    static class DeviceKey implements java.io.Serializable {
        int id;
        String skey;
    }

    // --- map and tracks ---
    public static int spToPx(float sp, Resources res) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.getDisplayMetrics());
    }

    /** date and time of a moment, in the user's format */
    public static String formatTime(Context context, long time) {
        return android.text.format.DateFormat.getDateFormat(context).format(time) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(time);
    }

    // --- data screens ---
    /** the date of a moment, in the user's format */
    public static String formatDate(long time) {
        return android.text.format.DateFormat.getDateFormat(ConfigStore.mContext).format(time);
    }

    /** a duration given in milliseconds as h:mm:ss */
    public static String formatDuration(Context context, long duration) {
        return android.text.format.DateUtils.formatElapsedTime(duration / 1000);
    }

    /** text whose parts between '|' are emphasised: bold, in the colour, of the size (px) given; the other parts of plainSize */
    public static CharSequence formatText(String text, boolean bold, Integer color, Integer size, Integer plainSize) {
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
        String[] parts = text.split("\\|", -1);
        for (int i = 0; i < parts.length; i++) {
            int start = sb.length();
            sb.append(parts[i]);
            if (i % 2 == 0) {
                if (plainSize != null)
                    sb.setSpan(new android.text.style.AbsoluteSizeSpan(plainSize), start, sb.length(), 0);
                continue;
            }
            if (bold)
                sb.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), start, sb.length(), 0);
            if (color != null)
                sb.setSpan(new android.text.style.ForegroundColorSpan(color), start, sb.length(), 0);
            if (size != null)
                sb.setSpan(new android.text.style.AbsoluteSizeSpan(size), start, sb.length(), 0);
        }
        return sb;
    }

    /** the server's error text in the user's language when the app has a string for it ("Auth error" -> auth_error) */
    public static String localizeError(Context context, String error) {
        if (error == null)
            return null;
        int id = context.getResources().getIdentifier(error.toLowerCase(java.util.Locale.US).replace(' ', '_'), "string", context.getPackageName());
        return id != 0 ? context.getString(id) : error;
    }

    // --- car settings ---
    /** analytics event (no analytics here: logged) */
    public static void trackEvent(String event) {
        log("event", event);
    }

    /** the device can place phone calls (commands sent by a call to the car) */
    public static boolean isCallEnabled() {
        return ConfigStore.mContext.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY);
    }

    /** the drawable of this name, null when there is none; no caller gives a style */
    public static Drawable getDrawable(Context context, String name, Object style) {
        int id = getResourceId(context, name);
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }

    // --- main screen ---
    /** the default SMS app */
    public static void openSmsApp(Activity activity) {
        try {
            activity.startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING));
        } catch (ActivityNotFoundException e) {
            logError(e);
        }
    }

    /** a debuggable build shows the local-device tools on any phone */
    public static boolean isDeveloperMode() {
        return AppConfig.get().isDebug();
    }

    /** the icon of a GSM signal level in dBm */
    public static int gsmLevelIcon(int dbm) {
        if (dbm >= -70)
            return R.drawable.ic_signal_4;
        if (dbm >= -85)
            return R.drawable.ic_signal_3;
        if (dbm >= -100)
            return R.drawable.ic_signal_2;
        if (dbm >= -110)
            return R.drawable.ic_signal_1;
        return R.drawable.ic_signal_0;
    }
}
