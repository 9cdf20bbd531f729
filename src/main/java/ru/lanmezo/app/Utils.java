package ru.lanmezo.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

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
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** distance in metres */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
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

    // --- account screens (issue 4) ---

    // --- background work, push, SMS, alarm (issues 5, 6) ---

    // --- map and tracks (issue 7) ---

    // --- data screens (issue 8) ---

    // --- car settings (issue 9) ---

    // --- main screen (issue 10) ---
}
