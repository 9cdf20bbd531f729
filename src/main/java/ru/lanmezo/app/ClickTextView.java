/*
 * Text-view counterpart of ClickImageView: check() fires the stored click listener and reports
 * whether one was set.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.util.AttributeSet;

public class ClickTextView extends androidx.appcompat.widget.AppCompatTextView
		implements ConditionCheck
{
	protected OnClickListener clickListener;

	public ClickTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean check()
	{
		if (clickListener == null)
			return false;
		else
		{
			clickListener.onClick(this);
			return true;
		}
	}

	@Override
	public void setOnClickListener(OnClickListener l)
	{
		super.setOnClickListener(l);
		clickListener = l;
	}
}
