/*
 * Shows a row of icons for one bit field of the car state, with the icon count read from the "n_"
 * + key entry. updateFromState reads the count, the state color and the masked bits, and redraws
 * only when one of them changed; a count of zero hides the grid. In bindView, position i stands
 * for bit i. Bits of the main key tint the icon with the state color and may swap in the alternate
 * icon. Bits of the extra key pick the checked image when no fixed icon is set.
 */
package ru.lanmezo.app;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class StatusIconAdapter extends LayoutAdapter
{
    String stateKey;
    String extraKey;
    int count;
    int tintColor;
    int iconOn;
    int iconAlt;
    int activeBits;
    int mask;
    CenteredScrollView gridView;
    StatusIconAdapter(View p_view, String p_key, String p_extra_key, int p_onicon, int p_alt)
    {
        super(R.layout.iconic_layout);
        stateKey = p_key;
        extraKey = p_extra_key;
        iconOn = p_onicon;
        iconAlt = p_alt;
        gridView = (CenteredScrollView)p_view;
        gridView.setAdapter(this);
    }
    @Override
    void bindView(View p_view, int p_position)
    {
        ImageView iv = (ImageView)p_view;
        // Position i tests bit 1 << i, so position 2 reads mask bit 4.
        int bit = 1 << p_position;
        int icon = iconOn;

        if (0 == icon)
        {
            icon = R.drawable.ic_check_off_18px;

            if (0 != (activeBits & bit))
            {
                icon = R.drawable.ic_check_mini_24px;
            }
        }

        // Unset bits keep the off color whatever the state color is.
        int color = R.color.cOffColor;

        if (0 != (bit & mask))
        {
            color = tintColor;

            if (0 != iconAlt)
            {
                icon = iconAlt;
            }
        }

        Drawable d = Utils.tintDrawableRes(p_view.getContext(), icon, color);
        iv.setImageDrawable(d);
    }
    @Override
    public int getItemCount()
    {
        return count;
    }
    void updateFromState(CarState p_)
    {
        int new_count = p_.getInt("n_" + stateKey);

        if (0 == new_count)
        {
            count = new_count;
            gridView.setVisibility(View.GONE);
            return;
        }

        boolean changed  = false;
        changed |= new_count != count;
        count = new_count;
        // Keeps only the low count bits; count 3 gives 0b111, so higher bits of the state value
        // are ignored.
        int mmask = (1 << count) - 1;
        int new_color;

        // State color 3 maps to warning, 4 to red, and any other value to ok.
        switch (p_.getStateColor())
        {
        case 3:
            new_color = R.color.cWarnColor;
            break;

        case 4:
            new_color = R.color.cRedColor;
            break;

        default:
            new_color = R.color.cOkColor;
            break;
        }

        if (new_color != tintColor)
        {
            tintColor = new_color;
            changed = true;
        }

        int new_mask = p_.getInt(stateKey) & mmask;

        if (new_mask != mask)
        {
            mask = new_mask;
            changed = true;
        }

        if (extraKey != null)
        {
            new_mask = p_.getInt(extraKey) & mmask;

            if (new_mask != activeBits)
            {
                activeBits = new_mask;
                changed = true;
            }
        }

        // Coming back from a zero count always counts as a change because count was set to 0, so
        // the grid is shown again.
        if (changed)
        {
            notifyDataSetChanged();
            gridView.setVisibility(View.VISIBLE);
        }
    }
}
