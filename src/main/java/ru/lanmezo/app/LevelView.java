/*
 * Draws a row of equal-width cells, one per Segment given to setState. Each cell is filled with a
 * left-to-right fading gradient of its color and outlined on its right side, and the edge shape
 * depends on the segment's flags. Night mode makes the fill more opaque and the outline lighter,
 * and setDiv(true) adds a line along the top.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class LevelView extends View {

    /**
     * With cell width 100 and gap 10: both flags give a filled rectangle from 0 to 90. advances
     * alone puts the right edge at 90 with the top sloping from (0,10) to (90,20). flushLeft alone
     * gives a thin wedge ending at (90,0).
     */
    public static class Segment {
        boolean advances;
        boolean flushLeft;
        int color;
    }

    Segment segments[];
    Paint strokePaint = new Paint();
    Paint fillPaint = new Paint();
    Path path = new Path();
    float hsv[] = new float[3];
    boolean div;
    int dividerColor;

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStrokeWidth(Utils.dpToPx(1,getResources()));
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        dividerColor = Utils.getThemeColor(getContext(), android.R.attr.textColorSecondary, android.R.color.secondary_text_light);
    }

    public void setState(Segment[] segments) {
        this.segments = segments;
    }

    public void setDiv(boolean value) {
        div = value;
    }

    /**
     * segments must be set and non-empty before the first draw, since its length divides the
     * width.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division leaves leftover pixels unused at the right; for example width 305 with
        // 3 segments gives cells of 101 and 2 spare pixels.
        int cellWidth = getWidth() / segments.length;
        int cellHeight = getHeight();
        int x = 0;
        int gap = Utils.dpToPx(5,getResources());
        int gapDouble = gap + gap;
        for (int i=0; i<segments.length; i++) {
            int color = segments[i].color;
            // The fill fades from alpha 0 to 128 across the cell, or from 128 to 240 in night
            // mode.
            int transparent = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color));
            int opaque = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));
            int nightMode = getResources().getConfiguration().uiMode;
            if ((nightMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                transparent = Color.argb(128, Color.red(color), Color.green(color), Color.blue(color));
                opaque = Color.argb(240, Color.red(color), Color.green(color), Color.blue(color));
            }
            // The gradient spans the cell minus the gap, and MIRROR tiling reflects it back beyond
            // that span.
            LinearGradient gradient =
                    new LinearGradient(x, 0, x + cellWidth - gap, 0,
                    transparent, opaque,
                    Shader.TileMode.MIRROR);
            fillPaint.setShader(gradient);
            int prev = x;
            int x1 = x;
            if (segments[i].flushLeft) {
                x1 += cellWidth - gap;
            }
            if (segments[i].advances) {
                x += cellWidth - gap;
            }
            path.reset();
            path.moveTo(prev, 0);
            path.lineTo(x1, 0);
            // When the top and right edges differ, the edge is drawn as a short vertical step,
            // then a slant down to 2×gap, then straight to the bottom.
            if (x1 != x) {
                path.lineTo(x1, gap);
                path.lineTo(x, gapDouble);
                path.lineTo(x, cellHeight);
            } else {
                path.lineTo(x, cellHeight);
            }
            path.lineTo(prev, cellHeight);
            path.lineTo(prev, 0);
            canvas.drawPath(path, fillPaint);
            if ((nightMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                // In night mode the outline keeps the hue at half saturation and full brightness,
                // so it stays visible against a dark background.
                Color.colorToHSV(color, hsv);
                hsv[1] = hsv[1] / 2;
                hsv[2] = 1;
                color = Color.HSVToColor(hsv);
            }
            strokePaint.setColor(color);
            if (x1 != x) {
                canvas.drawLine(x1, 0, x1, gap, strokePaint);
                canvas.drawLine(x1, gap, x, gapDouble, strokePaint);
                canvas.drawLine(x, gapDouble, x, cellHeight, strokePaint);
            } else {
                canvas.drawLine(x1, 0, x, cellHeight, strokePaint);
            }
            // next segment starts one full cell after this one
            x = prev + cellWidth;
        }
        if (div) {
            strokePaint.setColor(dividerColor);
            canvas.drawLine(0, 0, getWidth(), 0, strokePaint);
        }
    }
}
