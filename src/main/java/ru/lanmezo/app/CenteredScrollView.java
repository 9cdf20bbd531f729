/*
 * A horizontal RecyclerView that centers its items when they all fit, and otherwise paints arrow
 * or edge-cap drawables at both sides. The custom LinearLayoutManager measures the items on each
 * layout to compute centerOffset and hasOverflow. The item decoration turns centerOffset into the
 * first item's left inset. onDraw and the scroll hook use hasOverflow to decide whether to paint
 * and refresh the side drawables.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CenteredScrollView extends RecyclerView
{
	Drawable arrowLeft;
	Drawable arrowRight;
	Drawable edgeLeft;
	Drawable edgeRight;
	int itemSpacing;
	final int defaultStyle = 0;
	int centerOffset;
	boolean hasOverflow;

	public CenteredScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		if (attrs != null)
		{
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CenteredScrollView);
			itemSpacing = ta.getDimensionPixelSize(R.styleable.CenteredScrollView_itemSpacing, 0);
			ta.recycle();
		}

		arrowLeft = getResources().getDrawable(R.drawable.scrollviewarrowleft);
		arrowRight = getResources().getDrawable(R.drawable.scrollviewarrowright);
		edgeLeft = getResources().getDrawable(R.drawable.scrollviewcapsleft);
		edgeRight = getResources().getDrawable(R.drawable.scrollviewcapsright);

		// Each side reserves twice the left arrow's width, so items never sit under the side
		// drawables.
		int margin = arrowLeft.getIntrinsicWidth() * 2;
		setPadding(margin, 0, margin, 0);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context)
		{
			@Override
			public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state)
			{
				int result = super.scrollHorizontallyBy(dx, recycler, state);
				hideEdgeItems(state);
				// Only the left strip is invalidated, which is where the left drawable switches
				// between the edge cap and the arrow.
				if (hasOverflow)
					CenteredScrollView.this.invalidate(0, 0, arrowLeft.getIntrinsicWidth(), getHeight());
				return result;
			}

			// Hides items cut off by the right edge while the list is at its start
			void hideEdgeItems(RecyclerView.State state)
			{
				int right = getWidth();
				for (int index = 0; index < getChildCount(); index++)
				{
					View item = getChildAt(index);
					// Hiding applies only at scroll offset 0; once the list is scrolled, every
					// child is made visible again.
					if ((item.getRight() > right && computeHorizontalScrollOffset(state) == 0))
						item.setVisibility(INVISIBLE);
					else
						item.setVisibility(VISIBLE);

				}
			}

			@Override
			public void layoutDecoratedWithMargins(View view, int l, int t, int r, int b)
			{
				super.layoutDecoratedWithMargins(view, l, t, r, b);
			}

			@Override
			public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
			{
				// Sums item widths from position 0 until one no longer fits. Example: width 1000
				// with five 300-pixel items gives sums of 300, 600 and 900; the fourth item would
				// reach 1200, so i is 3, hasOverflow is true and centerOffset is 50. With a
				// 60-pixel arrow, 50 is too small, so the third item is dropped and centerOffset
				// becomes (1000 - 600) / 2 = 200.
				centerOffset = 0;
				int mainSize = getWidth();
				int totalSize = 0;
				int i = 0;
				for (i = 0; i < getAdapter().getItemCount(); i++)
				{
					View childView = recycler.getViewForPosition(i);
					this.measureChildWithMargins(childView, 0, 0);
					int childSize = this.getDecoratedMeasuredWidth(childView);
					// Views are only measured here and handed back to the recycler; the real
					// placement is done by super.onLayoutChildren below.
					recycler.recycleView(childView);
					if (totalSize + childSize > mainSize)
					{
						break;
					}
					totalSize += childSize;
				}
				hasOverflow = i < getAdapter().getItemCount();
				centerOffset = (mainSize - totalSize) / 2;
				if (hasOverflow && centerOffset < arrowLeft.getIntrinsicWidth() && i > 0)
				{
					View childView = recycler.getViewForPosition(i - 1);
					this.measureChildWithMargins(childView, 0, 0);
					int childSize = this.getDecoratedMeasuredWidth(childView);
					recycler.recycleView(childView);
					centerOffset = (mainSize - (totalSize - childSize)) / 2;
				}
				if (centerOffset < 0)
					centerOffset = 0;
				super.onLayoutChildren(recycler, state);
				hideEdgeItems(state);
			}
		};
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		setLayoutManager(layoutManager);
		RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration()
		{
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
			{
				super.getItemOffsets(outRect, view, parent, state);
				// Every item view's tag must hold its Integer adapter position; a missing tag
				// fails with a NullPointerException on unboxing.
				int itemIndex = (Integer)view.getTag();
				// The first item gets centerOffset on its left, neighbouring items get half of
				// itemSpacing on each facing side, and the last item gets no right inset.
				outRect.set(
						itemIndex > 0 ? itemSpacing / 2 : centerOffset,
						0,
						itemIndex < state.getItemCount() - 1 ? itemSpacing / 2 : 0,
						0
				);
			}
		};
		addItemDecoration(decoration);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The decoration offsets depend on the width, so they are invalidated before the base
		// class handles the new size.
		invalidateItemDecorations();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (!hasOverflow)
			return;

		int width = getWidth();
		int scrollOffset = computeHorizontalScrollOffset();
		int scrollSize = computeHorizontalScrollRange();
		// At scroll offset 0 the left side shows an edge cap, otherwise an arrow; the right side
		// shows an arrow while content remains beyond the view's right edge.
		Drawable left = (scrollOffset == 0) ? edgeLeft : arrowLeft;
		Drawable right = (scrollOffset + width < scrollSize) ? arrowRight : edgeRight;

		// Both drawables use the top computed from the left drawable's height.
		int top = (getHeight() - left.getIntrinsicHeight()) / 2;
		left.setBounds(0, top, left.getIntrinsicWidth(), top + left.getIntrinsicHeight());
		right.setBounds(width - right.getIntrinsicWidth(), top, width, top + right.getIntrinsicHeight());

		left.draw(canvas);
		right.draw(canvas);
	}
}
