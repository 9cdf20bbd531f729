/*
 * Builds one row for each CAN value the car reports. Each row is a pair of history key and display
 * text, and a tap hands that key, with the selected car's ID, to HistoryFragment.
 */
package ru.lanmezo.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * CAN tab of the main screen: the CAN values the car reports (CarState.can letters); a tap opens the
 * value's history chart.
 */
public class CanFragment extends Fragment {
    /**
     * Each entry is {history key, shown text}; the key is "c" plus the CAN letter.
     */
    final List<String[]> rows = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_commands, container, false);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        CarState car = CarState.get(((MainActivity) getActivity()).getSelectedId());
        String can = car.getCan();
        // Cleared because the fragment can keep its fields while its view is recreated; without
        // this the rows would repeat.
        rows.clear();
        // Rows follow this fixed order, not the order of the letters in the string: for can "HR"
        // the fuel row comes first, then rpm. R and G both show the fuel level, one as a raw value
        // and one as a percent.
        if (can.contains("R"))
            rows.add(new String[]{"cR", getString(R.string.fuel_level) + ": " + car.getFuel()});
        if (can.contains("G"))
            rows.add(new String[]{"cG", getString(R.string.fuel_level) + ": " + car.getFuel_percent() + "%"});
        if (can.contains("H"))
            rows.add(new String[]{"cH", getString(R.string.rpm) + ": " + car.getRpm() + " " + getString(R.string.rpm_units)});
        if (can.contains("I"))
            rows.add(new String[]{"cI", getString(R.string.engine_temp) + ": " + car.getEngine_temp() + " °C"});
        if (can.contains("C"))
            rows.add(new String[]{"cC", getString(R.string.mileage) + ": " + car.getMileage() + " " + getString(R.string.km)});
        list.setAdapter(new LayoutAdapter(R.layout.item_command) {
            @Override
            void bindView(View v, int position) {
                ((TextView) v.findViewById(R.id.name)).setText(rows.get(position)[1]);
            }

            @Override
            void onItemClick(int position) {
                Bundle args = new Bundle();
                args.putInt("ID", ((MainActivity) getActivity()).getSelectedId());
                // The tapped row's key, such as "cI" for the engine temperature, selects the value
                // that HistoryFragment charts.
                args.putString("State", rows.get(position)[0]);
                ((MainActivity) getActivity()).openFragment(HistoryFragment.class, args);
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        });
        return view;
    }
}
