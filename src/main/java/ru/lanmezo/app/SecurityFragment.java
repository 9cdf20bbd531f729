/*
 * Shows two check boxes tied to the stored app settings: the lock box is checked when a pattern is
 * stored, and the roaming box follows the roaming flag. onResume reloads both boxes from
 * SettingsStore each time the screen returns, so the result of the pattern screen shows up there.
 * onCheckedChanged writes changes back and saves, except that turning the lock on only opens
 * PatternFragment, with this fragment as its target.
 */
package ru.lanmezo.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

/**
 * Security settings: the app lock pattern and data transfer in roaming.
 */
public class SecurityFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Request code given to PatternFragment as its target request code.
     */
    static final int DO_PATTERN = 1;

    CheckBox cbLock, cbRoaming;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_security, container, false);
        cbLock = (CheckBox) view.findViewById(R.id.lock);
        cbRoaming = (CheckBox) view.findViewById(R.id.roaming);
        getActivity().setTitle(R.string.security);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        SettingsStore settings = SettingsStore.get();
        // The listener is detached while the box is set from the settings, so this programmatic
        // change neither saves nor opens the pattern screen.
        cbLock.setOnCheckedChangeListener(null);
        cbLock.setChecked(!settings.getPattern().equals(""));
        cbLock.setOnCheckedChangeListener(this);
        cbRoaming.setOnCheckedChangeListener(null);
        cbRoaming.setChecked(settings.isRoaming());
        cbRoaming.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean checked) {
        SettingsStore settings = SettingsStore.get();
        if (view == cbRoaming) {
            settings.setRoaming(checked);
        } else if (checked) {
            PatternFragment fragment = new PatternFragment();
            Bundle args = new Bundle();
            args.putBoolean("set", true);
            fragment.setArguments(args);
            fragment.setTargetFragment(this, DO_PATTERN);
            ((ContainerActivity) getActivity()).openFragment(fragment);
            return;
        } else {
            settings.setPattern("");
        }
        SettingsStore.save();
    }
}
