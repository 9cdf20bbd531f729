package ru.lanmezo.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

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
}
