/*
 * Extends the pull-to-refresh layout so that a downward drag starts a refresh only when the
 * content under the finger is at its top. On touch down, onInterceptTouchEvent converts the touch
 * point to window coordinates and passes it to hitTestChild. hitTestChild walks the visible views
 * under the point and asks isAtTop of each. A scrolled view, or one that never refreshes, yields
 * InRectOK, and the gesture is left to the children. A later move that drifts sideways past the
 * touch slop sets activePointerId to -1, which stops interception until the next down. Nested
 * scrolls are passed on to the parent when any view between the target and this layout is not at
 * its top, and disableRefresh refuses nested scrolling altogether.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class SwipeRefresh extends SwipeRefreshLayout {

	/**
	 * Receives the window offset filled in by dispatchNestedScroll.
	 */
	private final int[] offsetInWindow = new int[2];
	/**
	 * Holds -1 once the current gesture has been abandoned; set again on every touch down.
	 */
	int activePointerId;
	private int touchSlop;
	private float initialTouchX;

	int[] locationInWindow = new int[2];
	private OnTouchDownListener touchDownListener;
	private boolean refreshEnabled = true;

	public SwipeRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The spinner travels from 0 to 150 pixels below the top, with no scaling.
		setProgressViewOffset(false, 0, 150);
		final ViewConfiguration vc = ViewConfiguration.get(context);

		touchSlop = vc.getScaledTouchSlop();
		setColorSchemeResources(R.color.Red, R.color.Rose, R.color.Pink, R.color.Purple);
	}

	/**
	 * A false result means the view keeps the drag for itself. Map, pager, floating button and
	 * NonRefreshingView never allow a pull. A RecyclerView inside MainActivity never allows one
	 * either. Views of any type not listed count as at the top.
	 */
	protected boolean isAtTop(final View view) {
		if (view instanceof CarMapView) {
			return false;
		} else if (view instanceof ViewPager) {
			return false;
		} else if (view instanceof FloatingActionButton) {
			return false;
		} else if (view instanceof NonRefreshingView) {
			return false;
		} else if (view instanceof CenteredScrollView) {
			return true;
		} else if (view instanceof RecyclerView) {
			if (getContext() instanceof MainActivity)
				return false;
			RecyclerView list = (RecyclerView) view;
			return list.computeVerticalScrollOffset() <= 0;
		} else if (view instanceof ScrollView) {
			ScrollView sv = (ScrollView) view;
			if (sv.getScrollY() == 0)
				return true;
			// A ScrollView scrolled to 200 still counts as at the top when its content fits, for
			// example a 600-pixel view holding a 500-pixel child.
			int childHeight = sv.getChildAt(0).getHeight();
			return sv.getHeight() >= childHeight;
		}
		return true;
	}

	/**
	 * x and y are window coordinates. If the point is inside and the view is at its top, the
	 * result is InRect unless a child containing the point reports otherwise.
	 */
	protected HitResult hitTestChild(View child, int x, int y) {
		if (child.getVisibility() != View.VISIBLE) {
			return HitResult.NotInRect;
		}
		child.getLocationInWindow(locationInWindow);
		Rect r = new Rect(locationInWindow[0], locationInWindow[1], locationInWindow[0] + child.getWidth(), locationInWindow[1] + child.getHeight());
		if (!r.contains(x, y)) {
			return HitResult.NotInRect;
		}
		if (!isAtTop(child)) {
			return HitResult.InRectOK;
		} else {
			HitResult res = HitResult.InRect;
			if (child instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) child;
				// Only the last matching child's result is kept, so a later sibling's answer
				// overrides an earlier one's.
				for (int i = 0; i < g.getChildCount(); i++) {
					HitResult cres = hitTestChild(g.getChildAt(i), x, y);
					if (cres != HitResult.NotInRect) {
						res = cres;
					}
				}
			}
			return res;
		}
	}

	public void disableRefresh() {
		refreshEnabled = false;
	}

	@Override
	public void draw(Canvas canvas) {
		try {
			// Any Error thrown while drawing is logged instead of propagating out of draw.
			super.draw(canvas);
		} catch (Error e) {

			Utils.logError(e);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = MotionEventCompat.getActionMasked(ev);
		if (action == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			// The event gives coordinates relative to this view; adding its window position
			// matches getLocationInWindow in hitTestChild. For example, a touch at (50,30) in a
			// layout placed at (0,200) is tested at (50,230).
			getLocationInWindow(locationInWindow);
			if (touchDownListener != null)
				touchDownListener.onTouchDown();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (hitTestChild(child, x + locationInWindow[0], y + locationInWindow[1]) == HitResult.InRectOK) {
					return false;
				}
				Context ctx = getContext();
				// Checked once per child inside the loop, so with no children the host is never
				// consulted.
				if (ctx instanceof RefreshHost) {
					if (!((RefreshHost) ctx).allowsRefresh())
						return false;
				}
			}
			// Recorded so later moves can be measured against the starting x.
			activePointerId = MotionEventCompat.getPointerId(ev, 0);
			initialTouchX = ev.getX();

			return super.onInterceptTouchEvent(ev);
		} else {
			// After a gesture is abandoned, every event until the next down is declined.
			if (activePointerId == -1)
				return false;
			if (action == MotionEvent.ACTION_MOVE) {

				// If the user has dragged her finger horizontally more than
				// the touch slop, it is likely that the user is doing a
				// horizontal scroll. So ignore any touch event seen thereafter without
				// even passing the event to higher classes in the class hierarchy.
				final float x = ev.getX();
				// With a touch slop of 16, moving from x 100 to x 120 gives a difference of 20,
				// which abandons the gesture.
				final float xDiff = Math.abs(x - initialTouchX);
				if (xDiff > touchSlop) {

					activePointerId = -1;
					return false;
				}
			}
			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
				// The gesture has ended, so the next one must begin with a fresh down.
				activePointerId = -1;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void onNestedScroll(final View target, final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed) {
		boolean isAtTop = true;
		View view = target;
		// Climbs from the target toward this layout; the first ancestor that is not at its top, or
		// a missing View parent, marks the scroll as not at the top.
		while (view != null && view != this) {
			if (isAtTop(view)) {
				ViewParent parent = view.getParent();
				if (parent != null && parent instanceof View) {
					view = (View) parent;
					continue;
				}
			}
			isAtTop = false;
			break;
		}
		if (!isAtTop) {
			// The scroll goes to this layout's own nested-scrolling parent instead of pulling the
			// spinner.
			dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
		} else {
			super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
		}
	}

	@Override
	public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
		if (!refreshEnabled)
			return false;
		return super.onStartNestedScroll(child, target, nestedScrollAxes);
	}

	/**
	 * Package-private setter; the listener is called on every touch down before hit testing.
	 */
	void setListener(OnTouchDownListener listener) {
		touchDownListener = listener;
	}

	/**
	 * Implemented by the hosting Context to veto refresh for a whole screen.
	 */
	public interface RefreshHost {
		boolean allowsRefresh();
	}

	public interface OnTouchDownListener {
		void onTouchDown();
	}

	/**
	 * NotInRect: invisible or outside the point. InRectOK: the content under the finger takes the
	 * drag. InRect: under the finger and at the top, so a refresh may start.
	 */
	enum HitResult {
		NotInRect, InRectOK, InRect
	}

}
