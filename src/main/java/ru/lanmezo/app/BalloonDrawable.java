/*
 * Draws a rounded box with a triangular pointer at the bottom centre, filled and then stroked
 * along one path. The pointer's height is taken from the bottom of the bounds and added to the
 * bottom padding, so content placed by getPadding stays inside the box. setPadding and
 * setPointerHeight both keep that sum, whichever is called first.
 */
package ru.lanmezo.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

// speech balloon background: rounded box with a pointer at the bottom centre
public class BalloonDrawable extends Drawable {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Rect padding = new Rect();
    private int cornerRadius;
    private int pointerWidth;
    private int pointerHeight;

    public BalloonDrawable(int borderColor) {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
    }

    public void setCornerRadius(int radius) {
        cornerRadius = radius;
    }

    public void setBorderWidth(int width) {
        borderPaint.setStrokeWidth(width);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        // The stored bottom includes the current pointer height: bottom 8 with a 10-pixel pointer
        // stores 18.
        padding.set(left, top, right, bottom + pointerHeight);
    }

    public void setPointerWidth(int width) {
        pointerWidth = width;
    }

    public void setPointerHeight(int height) {
        // Swaps the old pointer height for the new one: a stored bottom of 18 with pointer 10,
        // then setPointerHeight(6), gives 14.
        padding.bottom += height - pointerHeight;
        pointerHeight = height;
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(this.padding);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The box stops pointerHeight above the bounds, leaving room for the pointer.
        RectF box = new RectF(b.left, b.top, b.right, b.bottom - pointerHeight);
        path.rewind();
        path.addRoundRect(box, cornerRadius, cornerRadius, Path.Direction.CW);
        // With a zero width or height the pointer is skipped; a zero width alone still leaves the
        // box pointerHeight short of the bounds.
        if (pointerWidth > 0 && pointerHeight > 0) {
            Path pointer = new Path();
            pointer.moveTo(b.centerX() - pointerWidth / 2f, box.bottom);
            pointer.lineTo(b.centerX(), b.bottom);
            pointer.lineTo(b.centerX() + pointerWidth / 2f, box.bottom);
            pointer.close();
            // The union merges the triangle into the outline, so the border runs around the joined
            // shape and not across the pointer's base.
            path.op(pointer, Path.Op.UNION);
        }
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, borderPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
