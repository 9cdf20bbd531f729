/*
 * A toolbar that recolors its whole view tree on every layout pass, using the theme's primary text
 * color. tintChildren builds a SRC_ATOP filter from that color, and applyColorFilter walks the
 * children recursively: it filters image drawables, sets text colors, restyles text views tagged
 * "nondropdown", and tints the compound drawables of action menu items on a later frame.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

public class StyledToolbar extends Toolbar {
    int primaryColor;

    public StyledToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the theme's primary text color once, falling back to black.
        primaryColor = Utils.getThemeColor(context, android.R.attr.textColorPrimary, android.R.color.black);
    }

    /**
     * Recursive, so every descendant of the starting view is visited. An ImageButton also passes
     * the ImageView check, so it receives the same filter twice.
     */
    static void applyColorFilter(View view, final ColorFilter color, final int primaryColor) {
        if (view instanceof ImageButton) {
            Drawable d = ((ImageButton)view).getDrawable();
            if (d != null)
                d.setColorFilter(color);
        }
        if (view instanceof ImageView) {
            Drawable d = ((ImageView)view).getDrawable();
            if (d != null)
                d.setColorFilter(color);
        }

        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            textView.setTextColor(primaryColor);
            // Text views tagged "nondropdown" get a fixed 20dp size, normal typeface, zero left
            // and top padding and 2dp bottom padding.
            if ("nondropdown".equals(textView.getTag())) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                textView.setTypeface(null, Typeface.NORMAL);
                textView.setPadding(0, 0, textView.getPaddingRight(), Utils.dpToPx(2, view.getResources()));

            }
            // Tagging an untagged text view with 1 makes this run once per view; later layout
            // passes only recolor it. The single-line limit is posted so it is applied after the
            // current layout pass.
            if (textView.getTag() == null) {
                textView.setTag(1);
                textView.post(new Runnable() {
                    @Override
                    public void run() {
                        textView.setMaxLines( 1);
                    }
                });
            }
        }
        if (view instanceof ViewGroup) {
            for (int i=0;i< ((ViewGroup)view).getChildCount();i++)
                applyColorFilter(((ViewGroup)view).getChildAt(i), color, primaryColor);
        }
        // An ActionMenuView is also a ViewGroup, so its children were already walked above. This
        // extra pass covers compound drawables, which the ImageView branch does not reach.
        if (view instanceof ActionMenuView) {
            for (int i = 0; i < ((ActionMenuView) view).getChildCount(); i++) {
                final View child = ((ActionMenuView)view).getChildAt(i);
                // tint the compound drawables of menu item views
                if (child instanceof ActionMenuItemView) {
                    int drawablesCount = ((ActionMenuItemView)child).getCompoundDrawables().length;
                    for (int j = 0; j < drawablesCount; j++) {
                        if (((ActionMenuItemView)child).getCompoundDrawables()[j] != null) {
                            final int finalJ = j;
                            // The drawable is re-read inside the posted task rather than captured,
                            // so the filter is applied to whatever drawable is in that slot when
                            // the task runs.
                            child.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((ActionMenuItemView)child).getCompoundDrawables()[finalJ].setColorFilter(color);
                                }
                            });
                        }
                    }
                }
            }
        }
    }





    void tintChildren() {
        // SRC_ATOP paints the color over the drawable while keeping its alpha, so icons keep their
        // shape.
        final ColorFilter color = new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
        applyColorFilter(this, color, primaryColor);
    }




    /**
     * Tinting follows super.onLayout so views added during layout are covered; it repeats on every
     * layout pass.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        tintChildren();
    }
}
