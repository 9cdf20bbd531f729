package ru.lanmezo.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Flat button: a frame around its content (or a text line); taps can be switched off.
 */
public class ButtonFlat extends FrameLayout {
    boolean touchEnabled = true;

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static TextView findText(View view) {
        if (view instanceof TextView)
            return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView text = findText(((ViewGroup) view).getChildAt(i));
                if (text != null)
                    return text;
            }
        }
        return null;
    }

    public void setText(String text) {
        TextView view = findText(this);
        if (view == null) {
            view = new TextView(getContext());
            addView(view);
        }
        view.setText(text);
    }

    /** false: the button itself ignores taps (its content still gets them) */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && super.onTouchEvent(event);
    }
}
