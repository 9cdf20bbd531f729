/*
 * Image view whose ConditionCheck.check runs the stored click listener directly and returns false
 * when none is set. setOnClickListener keeps its own reference because View has no public getter
 * for the listener.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.util.AttributeSet;

public class ClickImageView extends androidx.appcompat.widget.AppCompatImageView
        implements ConditionCheck
{
    protected OnClickListener clickListener;

    public ClickImageView(Context context, AttributeSet attrs)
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
