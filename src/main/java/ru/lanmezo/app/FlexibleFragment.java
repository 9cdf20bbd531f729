/*
 * Shows each scalar value of the settings JSON passed in its arguments as a title and summary row,
 * sorted by key. A row's title is the name of the car's setting entry whose id equals the key, or
 * else the key itself. Nested objects and arrays are left out, and a missing or unreadable JSON
 * string gives an empty list.
 */
package ru.lanmezo.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Advanced channels of the car (settings section "advanced"): every value of the settings reply
 * (args BroadcastActions.SETTINGS_DATA) by its id, the car's own settings names where it has them.
 */
public class FlexibleFragment extends Fragment {

    final ArrayList<String> keys = new ArrayList<>();
    JSONObject data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.advanced_channels);
        CarState car = CarState.get(getArguments().getInt("ID"));
        try {
            // Any exception here, a missing or malformed string included, leaves an empty object.
            data = new JSONObject(getArguments().getString(BroadcastActions.SETTINGS_DATA));
        } catch (Exception e) {
            data = new JSONObject();
        }
        // Cleared first because the field outlives the view; a rebuilt view would otherwise list
        // every key twice.
        keys.clear();
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = data.opt(key);
            if (!(value instanceof JSONObject) && !(value instanceof JSONArray))
                keys.add(key);
        }
        // Plain string order, so "ch10" sorts before "ch2".
        Collections.sort(keys);
        final CarState.SettingEntry[] settings = car.getSettings();
        View v = inflater.inflate(R.layout.local_devices, container, false);
        RecyclerView list = (RecyclerView) v.findViewById(R.id.devices);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new LayoutAdapter(R.layout.settings_details_item) {
            @Override
            void bindView(View view, int position) {
                String key = keys.get(position);
                String title = key;
                // The scan visits every entry, so with duplicate ids the last match names the row;
                // a null settings array keeps the raw key.
                if (settings != null)
                    for (CarState.SettingEntry entry : settings)
                        if (key.equals(entry.id)) title = entry.name;
                ((TextView) view.findViewById(R.id.layout_title)).setText(title);
                ((TextView) view.findViewById(R.id.layout_summary)).setText(String.valueOf(data.opt(key)));
            }

            @Override
            public int getItemCount() {
                return keys.size();
            }
        });
        return v;
    }
}
