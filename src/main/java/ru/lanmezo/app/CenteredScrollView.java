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
			TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.centeredScrollView);
			itemSpacing = ta.getDimensionPixelSize(0, 0);
		}

		arrowLeft = getResources().getDrawable(R.drawable.scrollviewarrowleft);
		arrowRight = getResources().getDrawable(R.drawable.scrollviewarrowright);
		edgeLeft = getResources().getDrawable(R.drawable.scrollviewcapsleft);
		edgeRight = getResources().getDrawable(R.drawable.scrollviewcapsright);

		int margin = arrowLeft.getIntrinsicWidth() * 2;
		setPadding(margin, 0, margin, 0);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context)
		{
			@Override
			public int H1(int i, RecyclerView.v_2 vVar, RecyclerView.z_2 z)
			{
				int result = super.H1(i, vVar, z);
				hideEdgeItems(z);
				if (hasOverflow)
					CenteredScrollView.this.invalidate(0, 0, arrowLeft.getIntrinsicWidth(), i0());
				return result;
			}

			// Hides items cut off by the right edge while the list is at its start
			void hideEdgeItems(RecyclerView.z_2 z)
			{
				int right = z0();
				for (int index = 0; index < V(); index++)
				{
					View item = U(index);
					if ((item.getRight() > right && D(z) == 0))
						item.setVisibility(INVISIBLE);
					else
						item.setVisibility(VISIBLE);

				}
			}

			@Override
			public void K0(View view, int l, int t, int r, int b)
			{
				super.K0(view, l, t, r, b);
			}

			@Override
			public void i1(RecyclerView.v_2 recycler, RecyclerView.z_2 state)
			{
				centerOffset = 0;
				int mainSize = z0();
				int totalSize = 0;
				int i = 0;
				for (i = 0; i < getAdapter().k(); i++)
				{
					View childView = recycler.o(i);
					this.L0(childView, 0, 0);
					int childSize = this.e0(childView);
					recycler.B(childView);
					if (totalSize + childSize > mainSize)
					{
						break;
					}
					totalSize += childSize;
				}
				hasOverflow = i < getAdapter().k();
				centerOffset = (mainSize - totalSize) / 2;
				if (hasOverflow && centerOffset < arrowLeft.getIntrinsicWidth() && i > 0)
				{
					View childView = recycler.o(i);
					this.L0(childView, 0, 0);
					int childSize = this.e0(childView);
					recycler.B(childView);
					centerOffset = (mainSize - (totalSize - childSize)) / 2;
				}
				if (centerOffset < 0)
					centerOffset = 0;
				super.i1(recycler, state);
				hideEdgeItems(state);
			}
		};
		layoutManager.M2(0);
		setLayoutManager(layoutManager);
		RecyclerView.n_2 decoration = new RecyclerView.n_2()
		{
			@Override
			public void e(Rect outRect, View view, RecyclerView parent, RecyclerView.z_2 state)
			{
				super.e(outRect, view, parent, state);
				int itemIndex = (Integer)view.getTag();
				outRect.set(
						itemIndex > 0 ? itemSpacing / 2 : centerOffset,
						0,
						itemIndex < state.b() ? itemSpacing / 2 : 0,
						0
				);
			}
		};
		h(decoration);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		v0();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void onDraw(Canvas arg1)
	{
		super.onDraw(arg1);

		if (!hasOverflow)
			return;

		int width = getWidth();
		int scrollOffset = computeHorizontalScrollOffset();
		int scrollSize = computeHorizontalScrollRange();
		Drawable left = (scrollOffset == 0) ? edgeLeft : arrowLeft;
		Drawable right = (scrollOffset + width < scrollSize) ? arrowRight : edgeRight;

		int top = (getHeight() - left.getIntrinsicHeight()) / 2;
		left.setBounds(0, top, left.getIntrinsicWidth(), top + left.getIntrinsicHeight());
		right.setBounds(width - right.getIntrinsicWidth(), top, width, top + right.getIntrinsicHeight());

		left.draw(arg1);
		right.draw(arg1);
	}
}
