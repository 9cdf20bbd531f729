/*
 * Hosts a panel inside a SlidingUpPanelLayout, laying out an optional TabLayout as child 0 and a
 * content view below a movable divider. attachTo makes the panel the layout's slide listener and
 * scrollable view. The slide callbacks get panel tops through reflection on the layout and pass
 * offsets, progress and state to a PanelListener. When fully expanded the divider sits at
 * barHeight + tabHeight. Nested scrolls from the content move the divider toward 0 while
 * scrollOffset grows the content by the same amount, and onStopNestedScroll snaps the divider to
 * 0, barHeight or the locked top, animated by SlideAnimator. A change of collapsed state is sent
 * as a local broadcast.
 */
package ru.lanmezo.app;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ScrollView;

import androidx.core.view.NestedScrollingParent;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.sothree.slidinguppanel.ScrollableViewHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.reflect.Method;

public class BottomPanel extends ViewGroup implements SlidingUpPanelLayout.PanelSlideListener, NestedScrollingParent, SwipeRefresh.RefreshHost {

    public interface MaxHeightProvider {
        int getMaxHeight();
    }

    /**
     * Called without null checks in every slide and scroll callback, so it must be set before
     * attachTo.
     */
    protected PanelListener listener;
    SlidingUpPanelLayout panel;
    /**
     * Window coordinates of the last ACTION_DOWN, read by the scroll helper installed in attachTo.
     */
    int touchX;
    int touchY;

    protected int tabHeight;
    protected int barHeight;
    /**
     * Extra height given to the content by nested scrolls; onMeasure and onLayout add it to the
     * content height.
     */
    protected int scrollOffset;
    /**
     * Top of the content child; the background color is painted only from 0 down to here.
     */
    protected int dividerPos;
    protected int bottomPadding;
    /**
     * Set when the bottom padding grows; the next onLayout then scrolls the focused view back into
     * the visible area.
     */
    protected boolean scrollToFocus;
    private final NestedScrollingParentHelper nestedHelper = new NestedScrollingParentHelper(this);
    protected boolean collapsed = true;
    SlideAnimator slideAnimator = new SlideAnimator();
    int[] windowPos = new int[2];
    /**
     * 0 means no background is painted.
     */
    int bgColor = 0;
    Paint bgPaint = new Paint();
    int[] ppos = new int[2];
    /**
     * Alpha at progress 0; setPanelAlpha interpolates from here to 1.
     */
    float panelAlpha;

    AlphaAnimation fadeAnimation;

    public BottomPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        fadeAnimation = new AlphaAnimation(0.f, 1.f);
        fadeAnimation.setDuration(700);

        bgPaint.setStyle(Paint.Style.FILL);

        // keep the XML background color and paint it only above the divider
        Drawable background = super.getBackground();
        // The XML color is kept here and the real background cleared, so draw can paint it only
        // above the divider.
        if (background != null && (background instanceof ColorDrawable))
            bgColor = ((ColorDrawable) background).getColor();
        super.setBackgroundColor(0);
    }

    @Override
    public void setAlpha(float alpha) {
        panelAlpha = alpha;

        // Applies the new base alpha at once, as at collapsed progress; with alpha 0.4 and later
        // progress 0.5, setPanelAlpha gives 0.4 + 0.6 * 0.5 = 0.7.
        setPanelAlpha(0);
    }

    private void setPanelAlpha(float progress) {
        super.setAlpha(panelAlpha + (1 - panelAlpha) * progress);
    }

    @Override
    public void onPanelAnchored(View view) {
        listener.setTopOffset(topOf(0));
        listener.onAnchored();
    }

    @Override
    public void onPanelSlide(View view, float progress) {
        slideAnimator.cancel();
        resetScrollOffset();

        // Negative progress pins the top offset at the collapsed position, but its magnitude still
        // sets the scroll passed to onSlide.
        float real_pr = progress < 0 ? -progress : progress;

        if (progress < 0) {
            listener.setTopOffset(topOf(0));
        } else {
            listener.setTopOffset(topOf(progress));
        }

        // How far the panel top has risen above its collapsed top.
        int scroll = topOf(0) - topOf(real_pr);
        listener.onSlide(scroll, progress);

        // height relative to panel top
        int pheight = panel.getHeight() - panel.getPanelHeight() - scroll;

        // With less room than bar plus tabs, the divider is pushed down by the shortfall: bar 100,
        // tabs 50, pheight 120 gives a divider of 30.
        if (pheight < barHeight + tabHeight) {
            hideTabs();
            setDivPos(barHeight + tabHeight - pheight);
        } else {
            setDivPos(0);
        }

        setPanelAlpha(progress);
        setCollapsed(progress <= 0);
    }

    @Override
    public void onPanelHidden(View view) {
    }

    @Override
    public void onPanelCollapsed(View view) {
        slideAnimator.cancel();
        fadeAnimation.cancel();
        listener.onSlide(0, 0.f);
        listener.setTopOffset(topOf(0));

        resetScrollOffset();
        setDivPos(0);
        hideTabs();
        listener.onCollapsed();
        setPanelAlpha(0);
        setCollapsed(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Painted before the children, so it sits behind them.
        if (bgColor != 0 && dividerPos > 0) {
            bgPaint.setColor(bgColor);
            canvas.drawRect(0, 0, getWidth(), dividerPos, bgPaint);
        }

        try {
            super.draw(canvas);
        } catch (Exception e) {
            Utils.logError(e);
        }
    }

    @Override
    public void onPanelExpanded(View view) {
        // The full slide distance is the layout height minus the collapsed panel height.
        listener.onSlide(panel.getHeight() - panel.getPanelHeight(), 1.f);

        listener.setTopOffset(topOf(1));

        View tabs = getChildAt(0);

        resetScrollOffset();
        setDivPos(barHeight + tabHeight);
        fadeAnimation.cancel();
        // onExpanded fires only when hidden tabs are made visible, or when there is no TabLayout;
        // visible tabs with alpha below 1 just fade in.
        if (tabs instanceof TabLayout) {
            if (tabs.getVisibility() != VISIBLE) {
                listener.onExpanded();
                tabs.setVisibility(VISIBLE);
            }

            if (tabs.getAlpha() != 1)
                tabs.startAnimation(fadeAnimation);
        } else {
            listener.onExpanded();
        }

        setPanelAlpha(1);
        setCollapsed(false);
    }

    /**
     * Off the locked top it always reports scrollable; at the locked top it asks the content under
     * the touch point.
     */
    public boolean canScroll(int x, int y, final boolean up) {
        if (dividerPos != barHeight + tabHeight) return true;

        return canChildScroll(this, x, y, up);
    }

    public void attachTo(SlidingUpPanelLayout layout) {
        panel = layout;
        layout.setPanelSlideListener(this);
        layout.setScrollableView(this);
        layout.setScrollableViewHelper(new ScrollableViewHelper() {
            @Override
            public int getScrollableViewScrollPosition(View scrollableView, boolean isSlidingUp) {
                // The helper only reports 1 or 0, not a real scroll position.
                return canScroll(touchX, touchY, isSlidingUp) ? 1 : 0;
            }
        });
    }

    /** brings the panel's own state in line with the layout's */
    public void syncWith(SlidingUpPanelLayout layout) {
        // HIDDEN and DRAGGING states are ignored.
        switch (layout.getPanelState()) {
            case EXPANDED:
                onPanelExpanded(this);
                break;
            case ANCHORED:
                onPanelAnchored(this);
                break;
            case COLLAPSED:
                onPanelCollapsed(this);
                break;
        }
    }

    /** the top of the panel at a slide offset (the layout keeps this private) */
    int topOf(float slideOffset) {
        try {
            // The private method is looked up on every call; any reflection failure is logged and
            // gives 0.
            Method m = SlidingUpPanelLayout.class.getDeclaredMethod("computePanelTopPosition", float.class);
            m.setAccessible(true);
            return (Integer) m.invoke(panel, slideOffset);
        } catch (Exception e) {
            Utils.logError(e);
            return 0;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Window coordinates, so they compare directly with the getLocationInWindow rectangles
            // in canChildScroll.
            int[] pos = new int[2];
            getLocationInWindow(pos);
            touchX = pos[0] + (int) ev.getX();
            touchY = pos[1] + (int) ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Walks down to the deepest view under the point, checking children from last to first and
     * skipping invisible ones, and only a RecyclerView can answer true; offset 0, height 500 and
     * range 800 can scroll down but not up.
     */
    protected boolean canChildScroll(View view, int x, int y, boolean up) {
        if (view instanceof RecyclerView) {

            RecyclerView rv = (RecyclerView) view;
            RecyclerView.LayoutManager manager = rv.getLayoutManager();
            if (rv.getAdapter() == null) return false;
            if (rv.getAdapter().getItemCount() == 0) return false;
            return up ? rv.computeVerticalScrollOffset() > 0
                    : rv.computeVerticalScrollOffset() + rv.getHeight() < rv.computeVerticalScrollRange();

        } else if (view instanceof ViewGroup) {

            ViewGroup vg = (ViewGroup) view;
            // Only the first matching child is followed, even if it returns false.
            for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                View child = vg.getChildAt(i);
                if (child.getVisibility() != VISIBLE) continue;
                child.getLocationInWindow(windowPos);
                Rect rect = new Rect(windowPos[0], windowPos[1], windowPos[0] + child.getWidth(), windowPos[1] + child.getHeight());
                if (rect.contains(x, y)) return canChildScroll(child, x, y, up);
            }
        }

        return false;
    }

    @Override
    public Drawable getBackground() {
        return null;
    }

    void resetScrollOffset() {
        if (scrollOffset == 0) return;

        scrollOffset = 0;

        listener.setScrollLocked(false);
    }

    /**
     * Positive when the view is taller than its content: a RecyclerView of height 600 with range
     * 400 gives 200; a MaxHeightProvider compares its height with its max height.
     */
    protected int getScrollDelta(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) view;
            RecyclerView.LayoutManager manager = rv.getLayoutManager();
            if (rv.getAdapter() == null) return 0;
            int count = rv.getAdapter().getItemCount();
            if (count == 0) return 0;

            return rv.getHeight() - rv.computeVerticalScrollRange();

        } else if (view instanceof MaxHeightProvider) {
            MaxHeightProvider m = (MaxHeightProvider) view;
            return view.getHeight() - m.getMaxHeight();
        }

        return 0;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            View content = getChildAt(0);
            final int width = r - l;
            final int height = b - t;

            // Tabs occupy the band from barHeight to barHeight + tabHeight, and the content is
            // then child 1.
            if (content instanceof TabLayout) {
                if (content.getVisibility() == VISIBLE)
                    content.layout(0, barHeight, width, barHeight + tabHeight);
                content = getChildAt(1);
            }

            int top = dividerPos;
            // Uses the same height formula as onMeasure, so the content keeps its measured height.
            content.layout(0, top, width, top + height - barHeight - tabHeight + scrollOffset + content.getPaddingBottom() - bottomPadding);

            if (scrollToFocus) {
                scrollToFocus = false;
                final View shownContent = content;
                // Runs 50 ms later; the focused view is looked up at that time, not now.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        View v = findFocus();
                        if (v == null) return;

                        // Uses an enclosing TextInputLayout instead of the bare field, so the
                        // whole field is brought into view.
                        for (ViewParent parent = v.getParent(); parent != null; parent = parent.getParent())
                            if (parent instanceof TextInputLayout) {
                                v = (View) parent;
                                break;
                            }

                        v.getLocationInWindow(ppos);
                        int top_edge = ppos[1], bottom_edge = top_edge + v.getHeight();

                        getLocationInWindow(ppos);
                        int panel_top = ppos[1] + dividerPos;
                        int panel_bottom = panel_top + shownContent.getHeight();

                        // Positive when the view sits above the panel top, negative when below its
                        // bottom; if both apply, the bottom edge wins.
                        int scroll = 0;
                        if (top_edge < panel_top)
                            scroll = panel_top - top_edge;
                        if (bottom_edge > panel_bottom)
                            scroll = panel_bottom - bottom_edge;
                        if (scroll == 0) return;

                        // Only the nearest scrolling parent moves, by -scroll.
                        for (ViewParent parent = v.getParent(); parent != null; parent = parent.getParent()) {
                            if (parent instanceof RecyclerView) {
                                ((RecyclerView) parent).scrollBy(0, -scroll);
                                break;
                            } else if (parent instanceof ScrollView) {
                                ((ScrollView) parent).scrollBy(0, -scroll);
                                break;
                            }
                        }
                    }
                }, 50);
            }

        } catch (Exception e) {
            Utils.logError(e);
        }
    }

    @Override
    public boolean allowsRefresh() {
        // Refresh is refused once the content has grown by the full bar plus tab height.
        return scrollOffset != tabHeight + barHeight;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (slideAnimator != null) slideAnimator.cancel();
        if (fadeAnimation != null) fadeAnimation.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int msize = MeasureSpec.getSize(widthMeasureSpec);
        final int msize_v = MeasureSpec.getSize(heightMeasureSpec);

        final int height = msize_v - getPaddingTop() - getPaddingBottom();
        final int width = msize - getPaddingLeft() - getPaddingRight();

        View content = getChildAt(0);
        if (content instanceof TabLayout) {
            // Tabs are measured AT_MOST to learn tabHeight before the content height is worked
            // out.
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            tabHeight = content.getMeasuredHeight();
            content = getChildAt(1);
        }

        // Example: height 1000, bar 100, tabs 50, scrollOffset 30, no padding gives content 880
        // pixels high.
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - barHeight - tabHeight + scrollOffset + content.getPaddingBottom() - bottomPadding, MeasureSpec.EXACTLY));

        setMeasuredDimension(msize, msize_v);
    }

    // NestedScrollingParent

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return false;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // Upward scrolls (dy < 0) are clamped so the divider never passes the locked top; downward
        // ones so it never goes below 0. With divider 0, locked top 150 and dy -40, consume is -40
        // and the divider moves to 40.
        int lockedTop = barHeight + tabHeight;

        int consume = dy;

        if (dy < 0)
            consume = Math.max(consume, dividerPos - lockedTop);
        else
            consume = Math.min(consume, dividerPos);

        if (consume > 0) {
            // A content height cap limits growth: a target 500 high, consume 30 and max 510 give
            // consume 10.
            int maxHeight = target instanceof MaxHeightProvider ? ((MaxHeightProvider) target).getMaxHeight() : -1;
            if (target instanceof RecyclerView) maxHeight = ((RecyclerView) target).computeVerticalScrollRange();
            if (maxHeight >= 0) {
                // respect panel content height
                consume = Math.min(target.getHeight() + consume, maxHeight) - target.getHeight();
                if (consume < 0) consume = 0;
            }
        }

        if (consume > 0) {
            hideTabs();
            listener.setScrollLocked(true);
        }

        consumed[1] = consume;

        // Negative consumes still reach here and shrink scrollOffset.
        if (consume == 0) return;

        scrollOffset += consume;
        // Progress is 1 minus (scrollOffset - tabHeight) / barHeight: tabs 50, bar 100,
        // scrollOffset 100 gives 0.5.
        listener.setProgress(1.f - 1.f * (scrollOffset - tabHeight) / barHeight);

        setDivPos(dividerPos - consume);
        // Lays out at once, so the content follows the new divider during this scroll event.
        onLayout(true, getLeft(), getTop(), getRight(), getBottom());
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {

    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        nestedHelper.onNestedScrollAccepted(child, target, axes);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        if ((axes & ViewCompat.SCROLL_AXIS_VERTICAL) == 0) return false;

        // A new gesture stops any running snap animation.
        slideAnimator.cancel();
        listener.setProgress(1.f - 1.f * (scrollOffset - tabHeight) / barHeight);
        return true;
    }

    @Override
    public void onStopNestedScroll(View child) {
        nestedHelper.onStopNestedScroll(child);
        // Snapping: below 2 goes to 0, above barHeight to the locked top, otherwise to barHeight;
        // with bar 100 and tabs 50, 60 goes to 100 and 130 goes to 150.
        int dest = dividerPos;
        int lockedTop = barHeight + tabHeight;
        if (dividerPos < lockedTop) {
            // Unused content height is added first, so short content snaps back toward the locked
            // top.
            int delta = getScrollDelta(child);
            if (delta > 0) dest += delta;
        }

        if (dest < 2) {
            dest = 0;
        } else if (dest > barHeight) {
            dest = lockedTop;
        } else if (dest > 0) {
            dest = barHeight;
        }

        if (dest != dividerPos) {
            // Progress is set for the final divider position before the animation starts.
            listener.setProgress(1.f - 1.f * (scrollOffset - tabHeight - dest + dividerPos) / barHeight);
            slideAnimator.animateTo(child, dest);
        }

        if (dest == lockedTop) {
            // make sure tab layout is visible
            View view = getChildAt(0);
            if (view instanceof TabLayout && view.getVisibility() != VISIBLE) {
                view.setVisibility(VISIBLE);
                view.startAnimation(fadeAnimation);
            }

            listener.setScrollLocked(false);
        }
    }

    /**
     * Moves the divider over 300 ms, changing scrollOffset the opposite way and scrolling the
     * target by the same delta.
     */
    class SlideAnimator extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
        View target;
        int targetPos;

        SlideAnimator() {
            setDuration(300);
            addUpdateListener(this);
        }

        void animateTo(View target, int pos) {
            if (isRunning()) cancel();
            setIntValues(dividerPos, pos);
            this.target = target;
            targetPos = pos;
            start();

        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            try {
                // The delta is taken against the current divider, so skipped frames or outside
                // changes never accumulate.
                int pos = (int) animation.getAnimatedValue();
                int ppos = dividerPos;
                int delta = pos - ppos;
                if (delta == 0) return;

                scrollOffset = scrollOffset - delta;
                setDivPos(ppos + delta);
                target.scrollBy(0, delta);

            } catch (Exception e) {
                Utils.logError(e);
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            try {
                int pos = targetPos;
                int ppos = dividerPos;
                int delta = pos - ppos;
                if (delta == 0) return;

                scrollOffset = scrollOffset - delta;
                setDivPos(ppos + delta);
                target.scrollBy(0, delta);

            } catch (Exception e) {
                Utils.logError(e);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * GONE, so the tabs leave the layout until a later expansion makes them VISIBLE again.
     */
    void hideTabs() {
        fadeAnimation.cancel();

        View tabs = getChildAt(0);
        if (tabs instanceof TabLayout && tabs.getVisibility() == VISIBLE) {
            tabs.setVisibility(GONE);
        }
    }

    public void setBarHeight(int height) {
        barHeight = height;
    }

    public void setBottomPad(int bottomPadding) {
        if (this.bottomPadding == bottomPadding) return;
        // Only growing padding triggers scroll-to-focus; shrinking padding just relayouts.
        this.scrollToFocus = this.bottomPadding < bottomPadding;
        this.bottomPadding = bottomPadding;

        requestLayout();
    }

    @Override
    public void setBackgroundColor(int color) {
        bgColor = color;
    }

    @SuppressLint("WrongCall")
    void setDivPos(int pos) {
        // Unchanged positions skip requestLayout.
        if (dividerPos == pos) return;

        dividerPos = pos;
        requestLayout();
    }

    void setCollapsed(boolean collapsed) {

        // Broadcasts only on a real change, carrying the new value as the boolean extra "State".
        boolean notify = collapsed != this.collapsed;
        this.collapsed = collapsed;

        if (notify) {
            Intent intent = new Intent(BroadcastActions.STATE);
            intent.putExtra("State", collapsed);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    public void setListener(PanelListener listener) {
        this.listener = listener;
    }

    public interface PanelListener {
        void onCollapsed();

        void onExpanded();

        void onAnchored();

        void setTopOffset(int top);

        void onSlide(final int verticalOffset, final float progress);

        void setScrollLocked(boolean locked);

        void setProgress(float progress);
    }

}
