/*
 * Provides a base layout that shows enabledColor when enabled and a fixed grey when disabled, and
 * keeps redrawing while an animation runs. enabledColor stays 0, which is transparent, until a
 * subclass assigns it.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class DimmableLayout extends RelativeLayout {
    int enabledColor;
    final int disabledColor = Color.parseColor("#C2C2C2");
    public boolean expanded = false;
    boolean animating = false;

    public DimmableLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        animating = false;
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        animating = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each frame requests another draw while animating, until onAnimationEnd clears the flag.
        if (animating)
            invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setBackgroundColor(enabledColor);
        }
        else {
            setBackgroundColor(disabledColor);
        }
        invalidate();
    }
}
