/*
 * Shows one padded text view with the GSM level and value of the car whose id arrives as argument
 * "ID". The text is formatted through the gsm_info string and Utils.formatText, and the activity
 * title is set.
 */
package ru.lanmezo.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * GSM row of the info list: the signal level and the cell the car's unit reports.
 */
public class GsmFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CarState state = CarState.get(getArguments().getInt("ID"));
        getActivity().setTitle(R.string.gsm_title);
        TextView view = new TextView(getContext());
        // 16dp is converted to pixels for the screen density.
        int padding = Utils.dpToPx(16, getResources());
        view.setPadding(padding, padding, padding, padding);
        view.setText(Utils.formatText(String.format(getString(R.string.gsm_info), state.getGsm_level(), state.getGsm()), true, null, null, null));
        return view;
    }
}
