package ru.lanmezo.app;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

/**
 * Scroll container of the forms: brings the focused or invalid field into view.
 */
public class FrameScrollView extends ScrollView implements View.OnFocusChangeListener {

    public FrameScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** focus: move the focus to the field and scroll it into view */
    public void focusAndScroll(EditText view, boolean focus) {
        if (!focus)
            return;
        view.requestFocus();
        scrollToView(view);
    }

    void scrollToView(final View view) {
        post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.getDrawingRect(rect);
                offsetDescendantRectToMyCoords(view, rect);
                smoothScrollTo(0, Math.max(0, rect.top - getHeight() / 3));
            }
        });
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus)
            scrollToView(view);
    }
}
