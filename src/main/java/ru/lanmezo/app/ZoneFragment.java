/*
 * Holds a working copy of one settings zone, shows its name, flags and bounds for editing, and
 * returns it to the target fragment when apply is chosen. The copy comes from the saved state if
 * there is one, otherwise from the arguments. readViews copies the fields from the views into the
 * zone both on apply and when state is saved, so a rebuilt fragment keeps unapplied edits.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

/**
 * Edits one zone of the car settings (args "State" = SettingsFragment.Zone, "ID" = its index);
 * the target fragment gets the zone back in bundle "State" ("State" = zone, "ID" = index).
 * A zone whose name is cleared is removed.
 */
public class ZoneFragment extends Fragment {

    /**
     * Working copy edited by this fragment; nothing reaches the caller until apply.
     */
    SettingsFragment.Zone zone;
    /**
     * Passed through unchanged so the target knows which zone the result replaces.
     */
    int index;
    EditText name;
    CheckBox device, sms;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state wins so that after a rebuild the edited values load instead of the original
        // arguments.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        zone = new SettingsFragment.Zone((SettingsFragment.Zone) args.getParcelable("State"));
        index = args.getInt("ID");
        View v = inflater.inflate(R.layout.zone, container, false);
        name = (EditText) v.findViewById(R.id.zone_name);
        name.setText(zone.name);
        device = (CheckBox) v.findViewById(R.id.zone_device);
        device.setChecked(zone.device);
        sms = (CheckBox) v.findViewById(R.id.zone_sms);
        sms.setChecked(zone.sms);
        ((TextView) v.findViewById(R.id.zone_bounds)).setText(String.format(Locale.US, "%.5f, %.5f - %.5f, %.5f",
                zone.lat1, zone.lng1, zone.lat2, zone.lng2));
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_commands, menu);
        // Reuses the shared command menu but drops the add item, which has no meaning when editing
        // a single zone.
        menu.removeItem(R.id.action_add);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_apply)
            return super.onOptionsItemSelected(item);
        // Reads the views into the zone before it is parcelled; without this the result would
        // carry the values the fragment opened with.
        readViews();
        Bundle bundle = new Bundle();
        bundle.putParcelable("State", zone);
        bundle.putInt("ID", index);
        if (getTargetFragment() != null)
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                    new Intent().putExtra("State", bundle));
        // The fragment pops itself even when there is no target, so apply always leaves the
        // screen.
        getParentFragmentManager().popBackStack();
        return true;
    }

    void readViews() {
        // Trimming means a name of only spaces becomes empty, which the target treats as deleting
        // the zone.
        zone.name = name.getText().toString().trim();
        zone.device = device.isChecked();
        zone.sms = sms.isChecked();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The name view is null when no view was created, and the zone is then saved as loaded.
        if (name != null) readViews();
        outState.putParcelable("State", zone);
        outState.putInt("ID", index);
    }
}
