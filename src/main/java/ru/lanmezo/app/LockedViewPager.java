/*
 * Extends ViewPager so paging can be switched off with setLocked and so horizontally scrolling
 * RecyclerViews inside a page get a drag before the pager turns the page.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

public class LockedViewPager extends ViewPager {

    private boolean locked;
    private static int[] scratchLocation = new int[2];

    public LockedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
            if (!(layoutManager instanceof LinearLayoutManager))
                return false;
            if (((LinearLayoutManager) layoutManager).getOrientation() != LinearLayoutManager.HORIZONTAL)
                return false;
            if (rv.getAdapter() == null)
                return false;
            if (rv.getAdapter().getItemCount() == 0)
                return false;
            int offset = rv.computeHorizontalScrollOffset();
            if (dx > 0)
                return offset > 0;
            int range = rv.computeHorizontalScrollRange();
            return offset + v.getWidth() < range;
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When locked the pager never intercepts, so touches reach the page content.
        if (locked)
            return false;
        // An exception thrown by the base class is logged and treated as not intercepting.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            Utils.log(e);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When locked, touch events are reported as unhandled and the base class never sees them.
        return !locked && super.onTouchEvent(ev);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
