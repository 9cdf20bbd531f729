/*
 * Lock screen made of nine numbered buttons. Each tap appends that button's digit to entered and
 * disables the button, so each digit appears at most once; the OK button evaluates the sequence.
 * Every OK press first clears the entry and re-enables the buttons. In check mode, a match with
 * the stored pattern finishes the activity with RESULT_OK. In set mode, a pattern of at least four
 * digits is asked for twice. When both entries agree it is saved, the target fragment is told, and
 * the fragment pops itself off the back stack.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The app lock: the user taps a pattern of dots (at least 4) and confirms.
 * Without args it checks the stored pattern; with {"set": true} it asks for a new one twice and stores it.
 */
public class PatternFragment extends Fragment implements View.OnClickListener {
    static final int MIN_LENGTH = 4;

    /**
     * True in set mode; read once from the arguments.
     */
    boolean bSet;
    String entered = "";
    /**
     * Holds the first accepted entry in set mode; null while none is pending or after a mismatch.
     */
    String first;
    TextView tvMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pattern, container, false);
        bSet = getArguments() != null && getArguments().getBoolean("set");
        tvMessage = (TextView) view.findViewById(R.id.message);
        tvMessage.setText(bSet ? R.string.pattern_new : R.string.pattern_enter);
        GridLayout grid = (GridLayout) view.findViewById(R.id.grid);
        for (int i = 1; i <= 9; i++) {
            Button dot = new Button(getContext());
            dot.setText("" + i);
            // The tag is the digit appended to entered; the OK button has no tag, which is how
            // onClick tells them apart.
            dot.setTag("" + i);
            dot.setOnClickListener(this);
            grid.addView(dot);
        }
        view.findViewById(R.id.ok).setOnClickListener(this);
        getActivity().setTitle(R.string.security);
        return view;
    }

    @Override
    public void onClick(View v) {
        // A tagged view is a dot; for example, taps on 1, 5 and 9 build "159".
        if (v.getTag() != null) {
            entered += v.getTag();
            v.setEnabled(false);
            return;
        }
        // The pattern is copied before clear resets entered.
        String pattern = entered;
        clear();
        if (!bSet) {
            // Check mode has no length check; an entry that is too short simply fails to match.
            if (pattern.equals(SettingsStore.get().getPattern())) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else
                tvMessage.setText(R.string.pattern_wrong);
            return;
        }
        // A pattern that is too short leaves first unchanged, so a pending repeat can still be
        // retried.
        if (pattern.length() < MIN_LENGTH) {
            tvMessage.setText(R.string.pattern_short);
        } else if (first == null) {
            first = pattern;
            tvMessage.setText(R.string.pattern_repeat);
        } else if (!first.equals(pattern)) {
            // After a mismatch the user starts over from the first entry.
            first = null;
            tvMessage.setText(R.string.pattern_mismatch);
        } else {
            SettingsStore.get().setPattern(pattern);
            SettingsStore.save();
            if (getTargetFragment() != null)
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            getFragmentManager().popBackStack();
        }
    }

    void clear() {
        entered = "";
        // Uses getView, so clear works only while the fragment's view exists.
        GridLayout grid = (GridLayout) getView().findViewById(R.id.grid);
        for (int i = 0; i < grid.getChildCount(); i++)
            grid.getChildAt(i).setEnabled(true);
    }
}
