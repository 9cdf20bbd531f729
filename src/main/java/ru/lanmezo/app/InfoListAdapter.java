/*
 * Keeps a list of status rows in step with a CarState and rewrites only the rows whose content
 * differs. updateFromState calls resetCursor and then adds rows in a fixed order through
 * addOrUpdateRow, which compares each against the row already at its slot and overwrites it only
 * when it differs. removeStaleRows then drops whatever the pass did not reach. Alert rows form a
 * block at the top, tracked by stickyIndex, and the other rows follow, tracked by cursor. Each add
 * reports whether it changed anything, and notifyDataSetChanged runs only if one did. Tapping a
 * row opens a history chart for its state key, or a linked fragment.
 */
package ru.lanmezo.app;

import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Vector;

public class InfoListAdapter extends LayoutAdapter
{
    /**
     * One displayed row: stateTarget is a history series key opened on tap, activityClass is a
     * fragment opened when there is no key, and alert places the row in the top block.
     */
    public static class InfoRow
    {
        int    icon;
        int    color;
        int    padding;
        String text;
        String stateTarget;
        Class  activityClass;
        boolean alert;
    }

    Vector rows = new Vector();
    MainActivity activity;
    int defaultTextColor;
    int highlightColor;
    int dimColor;
    int paddingPx;
    /**
     * Index where the next non-alert row is compared or written during an update.
     */
    int cursor;
    /**
     * Index of the next alert slot; after a pass, the alert rows sit at 0..stickyIndex-1.
     */
    int stickyIndex;

    InfoListAdapter(CenteredScrollView p_view, MainActivity p_activity)
    {
        super(R.layout.info_list_item);
        this.activity = p_activity;
        this.defaultTextColor = Utils.getThemeColor(p_activity, android.R.attr.textColorPrimary, android.R.color.black);
        this.highlightColor = p_activity.getResources().getColor(R.color.cHighlightColor);
        this.dimColor = p_activity.getResources().getColor(R.color.cDimColor);
        this.paddingPx = p_activity.getResources().getDimensionPixelSize(R.dimen.fsize);
    }

    @Override
    public int getItemCount()
    {
        return this.rows.size();
    }

    @Override
    void bindView(View p_view, int p_position)
    {
        InfoRow row = (InfoRow) this.rows.get(p_position);
        ImageView iv = (ImageView) p_view.findViewById(R.id.icon);
        TextView tv = (TextView) p_view.findViewById(R.id.text);
        int textColor = this.defaultTextColor;

        // A color of 0 means the theme's primary text color.
        if (row.color != 0)
        {
            textColor = row.color;
        }

        if (row.icon == 0)
        {
            iv.setVisibility(View.GONE);
        }
        else
        {
            // Alert highlighting applies only to rows with an icon; an icon-less alert row keeps
            // its own or the default color.
            if (row.alert)
            {
                textColor = highlightColor;
            }

            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(Utils.tintDrawable(activity, row.icon, textColor));
        }

        tv.setText(row.text);
        tv.setTextColor(textColor);
        tv.setPadding(0, 0, row.padding, 0);
        // Only rows that lead to a chart or a fragment are enabled.
        p_view.setEnabled(row.stateTarget != null || row.activityClass != null);
    }

    @Override
    void onItemClick(int p_position)
    {
        String target = ((InfoRow) this.rows.get(p_position)).stateTarget;

        // A state key takes precedence over an activity class. Both get the selected car's id
        // under "ID", which HistoryFragment.setArgs reads along with "State".
        if (target != null)
        {
            Bundle a = new Bundle();
            a.putInt("ID", this.activity.getSelectedId());
            a.putString("State", target);
            this.activity.openFragment(HistoryFragment.class, a);
        }
        else
        {
            Class activityClass = ((InfoRow) this.rows.get(p_position)).activityClass;

            if (activityClass != null)
            {
                Bundle a = new Bundle();
                a.putInt("ID", this.activity.getSelectedId());
                this.activity.openFragment(activityClass, a);
            }
        }
    }

    boolean addVoltageRow(boolean alert, int icon, int power_state, double power, String target)
    {
        String v = "";

        // Zero voltage hides the row unless the power state is nonzero; in that case the row shows
        // "ON" with no chart target. Otherwise the value gets exactly two decimals in the device
        // locale, so 12.5 becomes "12.50 V" in an English locale.
        if (0 == power)
        {
            if (0 == power_state)
            {
                return false;
            }
            else
            {
                v = "ON";
                target = null;
            }
        }
        else
        {
            NumberFormat formatter = NumberFormat.getInstance(this.activity.getResources().getConfiguration().locale);
            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
            v = formatter.format(power) + " V";
        }

        return addStateRow(alert, icon, v, target);
    }

    /**
     * First drops alert rows still at stickyIndex, since this pass did not refresh them, and moves
     * cursor back one for each so it still points past the last written row. Then trims everything
     * from cursor to the end. The return value reflects only that trailing trim.
     */
    boolean removeStaleRows()
    {
        // remove alerts from list
        while (this.stickyIndex < this.rows.size() && ((InfoRow) this.rows.get(this.stickyIndex)).alert)
        {
            this.rows.removeElementAt(this.stickyIndex);
            this.cursor--;
        }

        if (this.rows.size() == this.cursor)
        {
            return false;
        }

        while (this.rows.size() > this.cursor)
        {
            this.rows.removeElementAt(this.rows.size() - 1);
        }

        return true;
    }

    boolean addRow(int icon, String text, String target)
    {
        return this.addOrUpdateRow(false, icon, text, target, null, 0, 0);
    }

    boolean addActivityRow(int icon, String text, String target, Class a, int color, int padding)
    {
        return this.addOrUpdateRow(false, icon, text, target, a, color, padding);
    }

    boolean addStateRow(boolean alert, int icon, String text, String target)
    {
        return this.addOrUpdateRow(alert, icon, text, target, null, 0, 0);
    }

    /**
     * Alert rows are matched at stickyIndex. An equal alert row there is kept, a differing one is
     * overwritten, and a non-alert row there gets a new alert row inserted before it, which moves
     * cursor on because the non-alert block shifted down. Non-alert rows are matched at cursor and
     * appended at the end of the list. Equality checks icon, text and color, plus both targets for
     * non-alert rows; padding is not compared. Returns true when a row was inserted, appended or
     * rewritten.
     */
    boolean addOrUpdateRow(boolean alert, int icon, String text, String target, Class a, int color, int padding)
    {
        InfoRow row = null;

        if (alert)
        {
            if (this.stickyIndex < this.rows.size())
            {
                row = (InfoRow) this.rows.get(this.stickyIndex);

                if (row.alert)
                {
                    if (row.icon == icon && text.equals(row.text) && color == row.color)
                    {
                        this.stickyIndex++;
                        return false;
                    }
                }
                else
                {
                    // not an alert row: a new alert row is inserted before it
                    row = null;
                }
            }

            if (null == row)
            {
                row = new InfoRow();
                this.rows.add(this.stickyIndex, row);
                this.cursor++;
            }

            this.stickyIndex++;
        }
        else
        {
            if (this.cursor == this.rows.size())
            {
                row = new InfoRow();
                this.rows.add(row);
            }
            else
            {
                row = (InfoRow) this.rows.get(this.cursor);

                if (row.icon == icon && text.equals(row.text) && color == row.color
                        && java.util.Objects.equals(target, row.stateTarget) && a == row.activityClass)
                {
                    this.cursor++;
                    return false;
                }
            }

            this.cursor++;
        }

        row.icon = icon;
        row.text = text;
        row.color = color;
        row.padding = padding;
        row.stateTarget = target;
        row.activityClass = a;
        row.alert = alert;
        return true;
    }

    /**
     * Starts a pass: alerts are matched again from index 0, and cursor skips the leading alert
     * block so non-alert rows are matched from the first row after it.
     */
    void resetCursor()
    {
        this.stickyIndex = 0;

        for (this.cursor = 0; this.cursor < this.rows.size() && ((InfoRow) this.rows.get(this.cursor)).alert; this.cursor++)
        {
            ;
        }
    }

    void updateFromState(CarState p_, boolean light)
    {
        boolean changed = false;
        String power_text = "???";
        int power_color = 0;

        // While the car is online in light mode with a live connection, the first row shows the
        // fetching text. Otherwise it shows the state time, highlighted in light mode when the
        // time is not ok and dimmed outside light mode, or "???" when no time is known.
        if (p_.isOnline()&& light && WebSocketManager.isConnected())
        {
            power_color = 0;
            power_text = this.activity.getString(R.string.fetching);
        }
        else
        {
            long state_time = p_.getTime();

            if (light)
            {
                if (p_.isOkTime())
                {
                }
                else
                {
                    power_color = this.highlightColor;
                }
            }
            else
            {
                power_color = this.dimColor;
            }

            if (0 != state_time)
            {
                power_text = Utils.formatTime(this.activity, state_time);
            }
        }

        this.resetCursor();
        // The status line is added as an alert row so it heads the sticky block, padded by the
        // fsize dimension.
        changed |= this.addOrUpdateRow(true, 0, power_text, null, null, power_color, this.paddingPx);
        String target = null;
        int fuel = p_.getFuel();

        // Absolute fuel wins over percent. That row links to the cR chart only when the CAN list
        // contains R, while the percent row always links to cG.
        if (fuel > 0)
        {
            target = null;

            if (p_.getCan().indexOf("R") >= 0)
            {
                target = "cR";
            }

            changed |= this.addRow(R.drawable.ic_local_gas_station_24px, "" + p_.getFuel(), target);
        }
        else if (!p_.isBad_cG() && p_.getFuel_percent() > 0)
        {
            changed |= this.addRow(R.drawable.ic_local_gas_station_24px, p_.getFuel_percent() + "%", "cG");
        }

        int notify_main = p_.getNotify_main();
        // Main voltage is an alert only when the threshold is above 70 and the voltage is below a
        // tenth of it; for example, notify_main 115 alerts below 11.5 V.
        changed |= this.addVoltageRow(notify_main > 70 && p_.getPower() < notify_main * 0.1, R.drawable.ic_battery_74px, p_.getPower_state(), p_.getPower(), "voltage");
        target = null;
        String temps[] = p_.getTemperature().split(",");
        // SparseIntArray keeps keys sorted and keeps the last value for a repeated number, so
        // temperature rows come in ascending sensor order; entries that fail to parse are skipped.
        SparseIntArray tmap = new SparseIntArray();

        for (String t : temps)
        {
            String s[] = t.split(":");

            try
            {
                tmap.put(Integer.parseInt(s[0]), Integer.parseInt(s[1]));
            }
            catch (Exception e)
            {
            }
        }

        for (int i = 0; i < tmap.size() ; ++ i)
        {
            int t = tmap.valueAt(i);
            int type = tmap.keyAt(i);
            int icon = R.drawable.ic_ac_unit_24px;

            switch (type)
            {
            case 1:
                icon = R.drawable.ic_thermometer_cab;
                break;

            case 2:
                icon = R.drawable.ic_thermometer_engine;
                break;
            }

            // The key t_<number> matches the temperature options built in HistoryFragment.
            changed |= this.addRow(icon, t + " °C", "t_" + type);
        }

        String balance = p_.getBalance();

        if (!balance.equals(""))
        {
            int icon = R.drawable.ic_balance_24px;
            boolean negative = false;

            // Negative here means below the notify threshold, not below zero. The value is
            // formatted as currency in the default locale with its symbol stripped. Above 10000 in
            // magnitude it is rounded to a whole number without currency format, so 12345.67 shows
            // as 12,346 in an English locale. A balance that does not parse is shown as received.
            try
            {
                NumberFormat formatter = NumberFormat.getCurrencyInstance();
                double d = Double.parseDouble(balance);
                negative = d < p_.getNotify_balance();
                double a = Math.abs(d);
                balance = formatter.format(d);
                String symbol = Currency.getInstance(Locale.getDefault()).getSymbol();
                balance = balance.replace(symbol, "");

                if (a > 10000.0)
                {
                    NumberFormat df = NumberFormat.getInstance(this.activity.getResources().getConfiguration().locale);
                    balance = df.format(Math.round(d));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            changed |= this.addStateRow(negative, icon, balance, "balance");
        }

        // The GSM row is always present and opens GsmFragment.
        changed |= this.addActivityRow(Utils.gsmLevelIcon(p_.getGsm_level()), p_.getGsm_level() + " dBm", null, GsmFragment.class, 0, 0);

        if (p_.getRpm() > 0)
        {
            changed |= this.addRow(R.drawable.ic_speedometer, p_.getRpm() + "", "cH");
        }

        if (p_.getEngine_temp() > 0)
        {
            target = null;

            if (p_.getCan().indexOf("I") >= 0)
            {
                target = "cI";
            }

            changed |= this.addRow(R.drawable.ic_thermometer_engine, p_.getEngine_temp() + "", target);
        }

        if (p_.getSatelites() > 0)
        {
            // Without a valid fix, the satellite row shows no count and uses the dim color, but it
            // still opens GpsFragment.
            if (p_.isGps_valid())
            {
                changed |= this.addActivityRow(R.drawable.ic_satellite, p_.getSatelites() + "", null, GpsFragment.class, 0, 0);
            }
            else
            {
                changed |= this.addActivityRow(R.drawable.ic_satellite, "", null, GpsFragment.class, this.dimColor, 0);
            }
        }

        // The reserve battery row never alerts.
        changed |= this.addVoltageRow(false, R.drawable.ic_storage_24px, p_.getReserved_state(), p_.getReserved(), "reserved");
        long card = p_.getCard();

        if (0 != card)
        {
            StringBuilder buf = new StringBuilder();
            // A positive card selects the card icon and allows its number to show; a negative card
            // shows the no-card icon. The row alerts when the card voltage is below 2.3 V.
            boolean card_no = card > 0 && p_.getCardn() > 0;

            if (card_no)
            {
                buf.append(p_.getCardn());
                buf.append(" ");
            }

            boolean card_discharged = false;

            if (p_.getCard_voltage() > 0.0)
            {
                NumberFormat formatter = NumberFormat.getInstance(this.activity.getResources().getConfiguration().locale);
                formatter.setMaximumFractionDigits(0);
                formatter.setMinimumFractionDigits(2);
                buf.append(formatter.format(p_.getCard_voltage()));
                buf.append(" V");
                final double cBatteryMinVoltage = 2.3;

                if (p_.getCard_voltage() < cBatteryMinVoltage)
                {
                    card_discharged = true;
                }
            }

            changed |= this.addStateRow(card_discharged, card > 0 ? R.drawable.ic_sd_card : R.drawable.ic_no_sd_card, buf.toString(), null);
        }

        if (p_.getMileage() > 0)
        {
            NumberFormat formatter = NumberFormat.getInstance(this.activity.getResources().getConfiguration().locale);
            target = null;

            if (p_.getCan().indexOf("C") >= 0)
            {
                target = "cC";
            }

            changed |= this.addRow(R.drawable.ic_car_speed, formatter.format(p_.getMileage()), target);
        }

        // Rows the pass did not reach are removed before the change check.
        changed |= this.removeStaleRows();

        if (changed)
        {
            this.notifyDataSetChanged();
        }
    }
}
