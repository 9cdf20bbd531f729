/*
 * Edits one timer. onCreateView fills the time picker, the period spinner and the seven day
 * toggles from the timer passed in the arguments, or in the saved state after recreation. Day
 * clicks and period choices change the timer at once. The time is read from the picker only on
 * apply. Apply then sets the time for a one-off timer and passes the timer and its index to the
 * target fragment through onActivityResult. Finally it pops the back stack.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Edits one timer of the car settings (args "State" = SettingsFragment.Timer, "command" = its index, "ID" = car);
 * the target fragment gets the timer back in bundle "State" ("State" = timer, "ID" = index).
 * A timer without days (weekly) or without time (once) is removed.
 */
public class TimerFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /** views of the week days, first day of the week first */
    static final int[] days = new int[]{R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6};

    SettingsFragment.Timer timer;
    int index;
    CarState.Interval[] intervals;
    TimePicker timePicker;
    View daysView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state takes precedence for the timer and index; the car id is always read from the
        // arguments.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        timer = new SettingsFragment.Timer((SettingsFragment.Timer) args.getParcelable("State"));
        index = args.getInt("command");
        intervals = CarState.get(getArguments().getInt("ID")).getIntervals();
        View v = inflater.inflate(R.layout.timer, container, false);
        timePicker = (TimePicker) v.findViewById(R.id.time_picker);
        timePicker.setHour(timer.hour);
        timePicker.setMinute(timer.min);
        Spinner period = (Spinner) v.findViewById(R.id.period);
        String[] names = new String[intervals.length];
        // When no interval matches timer.period, the first one is selected.
        int selected = 0;
        for (int i = 0; i < intervals.length; i++) {
            names[i] = intervals[i].name;
            if (intervals[i].id == timer.period) selected = i;
        }
        period.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, names));
        period.setSelection(selected);
        period.setOnItemSelectedListener(this);
        daysView = v.findViewById(R.id.days);
        int first = Calendar.getInstance().getFirstDayOfWeek();
        String[] dayNames = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            // ofs is the weekday counted from Sunday = 0 (Calendar's day number minus 1), and it
            // picks both the name and the bit in timer.day. Example: with Monday first (2), i = 0
            // gives (0+2+6)%7 = 1, which is Monday and bit 1 << 1. With Sunday first (1), i = 0
            // gives 0.
            int ofs = (i + first + 6) % 7;
            TextView day = (TextView) v.findViewById(days[i]);
            day.setText(dayNames[ofs + 1]);
            day.setTag(ofs);
            day.setOnClickListener(this);
            day.setSelected((timer.day & (1 << ofs)) != 0);
        }
        // The day row is shown only for period id 7.
        daysView.setVisibility(timer.period == 7 ? View.VISIBLE : View.GONE);
        return v;
    }

    @Override
    public void onClick(View view) {
        // The tag holds the day's bit number; XOR toggles that day.
        int bit = 1 << (Integer) view.getTag();
        timer.day ^= bit;
        view.setSelected((timer.day & bit) != 0);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner positions match intervals, because the names were built in the same order.
        timer.period = intervals[position].id;
        daysView.setVisibility(timer.period == 7 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_commands, menu);
        // The commands menu is reused without its add item.
        menu.removeItem(R.id.action_add);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_apply)
            return super.onOptionsItemSelected(item);
        timer.hour = timePicker.getHour();
        timer.min = timePicker.getMinute();
        if (timer.period == 0) {
            // once: the next moment at this time of day
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, timer.hour);
            calendar.set(Calendar.MINUTE, timer.min);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Example: at 18:00 a timer for 07:30 would fall this morning, which is past, so it
            // moves to 07:30 tomorrow.
            if (calendar.getTimeInMillis() < System.currentTimeMillis())
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            timer.time = calendar.getTimeInMillis();
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("State", timer);
        bundle.putInt("ID", index);
        // The timer comes back in the "State" bundle under "State", with its index under "ID". The
        // screen is popped even when there is no target.
        if (getTargetFragment() != null)
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                    new Intent().putExtra("State", bundle));
        getParentFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The edited timer and its index are saved, so days and period survive recreation.
        outState.putParcelable("State", timer);
        outState.putInt("command", index);
    }
}
