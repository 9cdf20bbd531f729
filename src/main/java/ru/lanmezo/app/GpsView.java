/*
 * Draws a polar sky chart with rings for elevations 0, 30 and 60 degrees and two lines crossing at
 * the centre. Each entry of satellites then becomes a dot, placed by azimuth clockwise from the
 * top and by elevation toward the centre. onDraw reads the satellites vector as it stands at draw
 * time. A filled dot means the satellite is used in the fix; green marks index 0 and blue any
 * other index; a faded dot means zero signal.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Vector;

/**
 * Sky plot of the satellites the car's unit sees: the horizon is the outer circle, the zenith the centre.
 */
public class GpsView extends View {

    public static class GpsSatellite {
        int index;      // 0 - GPS, 1 - GLONASS
        int prn;
        int azimuth;    // degrees from north
        int elevation;  // degrees above the horizon
        int snr;
        boolean used;   // used in the fix

        GpsSatellite(int index) {
            this.index = index;
        }
    }

    Vector<GpsSatellite> satellites = new Vector<>();
    Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint satPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GpsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Utils.getThemeColor(context, android.R.attr.textColorSecondary, android.R.color.darker_gray));
        textPaint.setColor(Utils.getThemeColor(context, android.R.attr.textColorPrimary, android.R.color.black));
        textPaint.setTextSize(Utils.dpToPx(10, getResources()));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Leaves a 12dp margin for the labels above the dots; a view too small for that margin
        // draws nothing.
        float radius = Math.min(cx, cy) - Utils.dpToPx(12, getResources());
        if (radius <= 0)
            return;
        // For e = 0, 30 and 60 the ring radii are radius, two thirds of it and one third of it;
        // the centre is 90 degrees.
        for (int e = 0; e < 90; e += 30)
            canvas.drawCircle(cx, cy, radius * (90 - e) / 90, gridPaint);
        canvas.drawLine(cx - radius, cy, cx + radius, cy, gridPaint);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, gridPaint);
        float r = Utils.dpToPx(8, getResources());
        for (GpsSatellite s : satellites) {
            double a = Math.toRadians(s.azimuth);
            // Elevation is clamped to 0..90, so d equals radius at the horizon and 0 at the
            // zenith; for example, 45 degrees with a radius of 300 gives 150.
            float d = radius * (90 - Math.max(0, Math.min(90, s.elevation))) / 90;
            // Sine for x and minus cosine for y put azimuth 0 at the top and 90 to the right,
            // because screen y grows downward.
            float x = cx + (float) (d * Math.sin(a));
            float y = cy - (float) (d * Math.cos(a));
            satPaint.setStyle(s.used ? Paint.Style.FILL : Paint.Style.STROKE);
            satPaint.setColor(s.index == 0 ? Color.rgb(0x43, 0xa0, 0x47) : Color.rgb(0x1e, 0x88, 0xe5));
            // The alpha is set after setColor because Color.rgb carries full alpha; the next
            // satellite's setColor restores it.
            if (s.snr == 0)
                satPaint.setAlpha(96);
            canvas.drawCircle(x, y, r, satPaint);
            // The PRN label is centred horizontally 2px above the dot.
            canvas.drawText(String.valueOf(s.prn), x, y - r - 2, textPaint);
        }
    }
}
