/*
 * Measures the soft keyboard's height through an invisible popup window. The popup is zero pixels
 * wide and as tall as the screen, and it asks for the input method with resize mode, so the
 * window's visible frame shrinks when the keyboard opens. Each global layout pass compares the
 * display height with the visible frame's bottom and reports the difference, with the current
 * orientation, to an optional listener. Call show() once the activity's content view is attached,
 * and call release() to drop the listener and close the popup.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class KeyboardPopup extends PopupWindow {
    public KeyboardPopup(Activity activity) {
        super(activity);
        this.activity = activity;
        contentView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.keyboard_activity, null, false);
        setContentView(contentView);
        // Resize mode makes the visible display frame end at the keyboard's top edge, which is
        // what measureKeyboardHeight relies on.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(INPUT_METHOD_NEEDED);
        anchorView = activity.findViewById(android.R.id.content);
        // Zero width keeps the popup from covering or intercepting the activity's UI, while full
        // height lets the resize show the whole keyboard.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (contentView != null)
                    measureKeyboardHeight();
            }
        });
    }

    private int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    private void measureKeyboardHeight() {
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);

        int orientation = getOrientation();
        // For example, a screen height of 1920 with a visible frame bottom of 1200 gives a
        // keyboard height of 720; when the keyboard is closed the bottom equals the screen height
        // and the result is 0.
        int keyboardHeight = screenSize.y - rect.bottom;

        // A zero height is reported without touching either stored height, so the last known
        // height for each orientation survives a keyboard close.
        if (keyboardHeight == 0) {
            notifyHeightChanged(0, orientation);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            portraitKeyboardHeight = keyboardHeight;
            notifyHeightChanged(keyboardHeight, orientation);
        } else {
            landscapeKeyboardHeight = keyboardHeight;
            notifyHeightChanged(keyboardHeight, orientation);
        }
    }

    private void notifyHeightChanged(int height, int orientation) {
        if (listener != null) {
            listener.onKeyboardHeightChanged(height, orientation);
        }
    }

    private KeyboardListener listener;
    private Activity activity;
    private View anchorView;
    private int portraitKeyboardHeight;
    private int landscapeKeyboardHeight;
    private View contentView;

    public void release() {
        this.listener = null;
        dismiss();
    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public void show() {
        // A popup cannot be shown before the anchor has a window token, so show() does nothing
        // until the content view is attached; repeated calls while showing are also ignored.
        if (!isShowing() && anchorView.getWindowToken() != null) {
            // A fully transparent background keeps the popup invisible.
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public interface KeyboardListener {
        void onKeyboardHeightChanged(int height, int orientation);
    }
}
