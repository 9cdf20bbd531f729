/*
 * Shows and edits one vehicle's settings as a sectioned list. The list covers server-side values
 * loaded over a web socket request, local app preferences stored in CarState, geofence zones and
 * scheduled timers. Each kind of data keeps a current copy and a baseline copy: result/saved,
 * config_values/config_saved, zones/saved_zones, and timer groups 0 and 2 against 1 and 3. Row
 * highlighting and save() both work from the differences between those copies. Child screens and
 * dialogs report back through onActivityResult, which routes each result to the selected adapter
 * item. All edit state goes into the instance-state bundle and is read back by setArgs, so a
 * recreated fragment resumes with unsaved edits and with any save still in flight.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;

import org.apache.commons.lang3.ArrayUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.TileSystem;

public class SettingsFragment extends RefreshFragment implements ContainerActivity.BackPressHandler {
    /**
     * Vehicle id that selects the CarState this screen edits; it is passed to every child screen
     * as "ID" and keys the server requests.
     */
    int id;
    /**
     * Setting id taken from the "info" argument; onCreateView selects the matching row once and
     * then clears it.
     */
    private String set_current;
    /**
     * Selection and scroll position kept across view destruction or restore; applied once in
     * onCreateView and then dropped.
     */
    private State savedState;
    /**
     * Bundle keys shared by onSaveInstanceState and setArgs; both must use the same key for each
     * field, or restored state is lost silently.
     */
    private static final String NO_LIST = "no_list";
    private static final String CMD_PROCESS = "cmd_process";
    private static final String RESULT = "result";
    private static final String SAVED = "saved";
    private static final String VALUES = "values";
    private static final String SAVED_VALUES = "saved_values";
    private static final String ZONES = "zones";
    private static final String SAVED_ZONES = "saved_zones";
    private static final String UNLOCK = "unlock";
    private static final String AUTH_DEVICES = "auth_devices";
    private static final String UPGRADE = "upgrade";
    private static final String SAVING_REQ = "saving_req";
    private static final String EXIT_AFTER_SAVE = "exit_after_save";
    private static final String TIMERS = "timers";

    /**
     * Set once the unlock dialog succeeds, or when the vehicle config allows admin access; it
     * gates the diagnostic and advanced sections.
     */
    private boolean adv_unlock;
    CarState carConfig;
    /**
     * result holds the server settings as currently edited and stays null until the first load
     * answers; saved holds the original server value of each key the first time setValue touched
     * it.
     */
    JSONObject result, saved;
    private Zone [] saved_zones;
    /**
     * Local preferences read from CarState fields by name; config_values is the edited copy and
     * config_saved the baseline, and saveConfig compares them key by key.
     */
    private JSONObject config_values = new JSONObject();
    private JSONObject config_saved = new JSONObject();
    /**
     * In-flight settings load; while it is non-null, settings sections cannot expand and their
     * headers show a divider.
     */
    WebSocketManager.Request request;
    /**
     * In-flight "set" request started by save(); its id is saved with the instance state so a
     * recreated fragment can reattach its progress dialog.
     */
    private WebSocketManager.Request savingRequest;
    BroadcastReceiver broadcastReceiver;
    /**
     * Id of the command whose progress dialog is shown; 0 means none, and the broadcast receiver
     * only reacts to this command.
     */
    private int cmd_process;
    /**
     * When true the list is not attached to the view; createRequest sets it during a refresh and
     * onResult clears it and attaches the adapter.
     */
    private boolean noList;
    private Zone [] zones;
    /**
     * Five groups: 0 holds type-1 timers and 1 its baseline copy; 2 holds other known timers and 3
     * its baseline; 4 holds timers whose command matches no caps timer. Group 4 is sent back
     * unchanged on save.
     */
    private Timer [][] timers = new Timer[5][];
    /**
     * Number of authorized devices reported by the server; 0 hides the value on its row.
     */
    int auth_devices;
    /**
     * Upgrade message from the server; when non-null the version row shows a download icon and the
     * message is passed to the version dialog.
     */
    String upgrade;
    private ProgressDialog progressDialog;
    private View viewCurrent;
    /**
     * When set, a successful save also leaves the screen; set by the save choice in the
     * leave-confirmation dialog.
     */
    private boolean exit_after_save;
    SettingsAdapter adapter;
    /**
     * True only while super.onCreateView runs, so createRequest returns null during view creation.
     */
    private boolean inCreate;


    static class NameValue {
        int value;
        String name;
    }

    /**
     * Request codes are checked first for the unlock and leave-confirmation dialogs; every other
     * result goes to the selected adapter item if it handles activity results, and falls back to
     * the superclass otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DO_UNLOCK) {
            if (resultCode == Activity.RESULT_OK) {
                adv_unlock = true;
                // The unlock dialog returns the "State" bundle built in advUnlock, whose "ID" is
                // the adapter position of the section the user tapped.
                Bundle bundle = data.getBundleExtra("State");
                if (bundle != null) {
                    int pos = bundle.getInt("ID");
                    ru.lanmezo.app.SettingsAdapter.SectionItem sectionItem = (ru.lanmezo.app.SettingsAdapter.SectionItem) adapter.getItem(pos);
                    // isLocked on diagnostic and advanced sections opens their screen and returns
                    // true, so selectSection is only reached for sections that expand in place.
                    if (sectionItem.isLocked()) return;
                    adapter.selectSection(viewCurrent, pos);
                }
            }
            return;
        }
        else if (requestCode == DO_BACK)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Leaving without saving: every current copy is dropped or reset to its baseline,
                // so hasPendingChanges reports nothing and the next back press is not intercepted
                // again.
                result = null;
                saved = new JSONObject();
                config_values = new JSONObject();
                config_saved = new JSONObject();
                zones = saved_zones;
                timers = null;
                getActivity().onBackPressed();
            }
            else if (resultCode == Activity.RESULT_CANCELED + 1)
            {
                exit_after_save = true;
                save();
            }
            return;
        }
        if (adapter != null) {
            final ru.lanmezo.app.SettingsAdapter.SettingItem selectedItem = adapter.getSelectedItem();
            if (selectedItem != null && selectedItem instanceof ActivityResultHandler)
            {
                ActivityResultHandler resultHandler = (ActivityResultHandler) selectedItem;
                // A handled result re-selects the current section with no item selected, which
                // closes the item's editor and rebinds its row with the new value.
                if (resultHandler.handleActivityResult(requestCode, resultCode, data)) {
                    adapter.selectItem(viewCurrent, adapter.selectedSection, -1);
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Forwards permission results only to the selected item, such as the phone field that may need
     * a permission to pick contacts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (adapter == null) return;
        ru.lanmezo.app.SettingsAdapter.SettingItem selectedItem = adapter.getSelectedItem();
        if (selectedItem == null) return;
        if (selectedItem instanceof PermissionResultHandler) {
            ((PermissionResultHandler) selectedItem).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns true when advanced sections are already unlocked. Otherwise it shows the unlock
     * dialog with the section's adapter position in a nested "State" bundle and returns false. The
     * dialog result arrives in onActivityResult under DO_UNLOCK, which re-selects that section.
     */
    public boolean advUnlock(ru.lanmezo.app.SettingsAdapter.SectionItem section)
    {
        if (adv_unlock) return true;
        Utils.trackEvent("settings_adv");
        UnlockDialog dialog = new UnlockDialog();
        Bundle bundle = new Bundle();
        String login = carConfig.getDeviceid();
        if (login.length() > 25) login = login.substring(25);
        bundle.putString("ccode", login);
        Bundle bundle1 = new Bundle();
        bundle1.putInt("ID", adapter.getCardinalPositionOf(section));
        bundle.putBundle("State", bundle1);
        dialog.setArguments(bundle);
        dialog.setTargetFragment(this, DO_UNLOCK);
        dialog.show(getActivity().getSupportFragmentManager(), "ccode");
        return false;
    }

    /**
     * One scheduled command; day is a weekday bit mask, hour and min are used for repeating
     * timers, and time holds an absolute time for one-shot timers.
     */
    static class Timer implements Parcelable, Serializable
    {

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Two timers are equal when all six scheduling fields match; TimerItem.isActive uses this
         * to compare a timer against its baseline copy.
         */
        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Timer)) return false;
            Timer timer = (Timer)object;
            if (min != timer.min) return false;
            if (hour != timer.hour) return false;
            if (day != timer.day) return false;
            if (period != timer.period) return false;
            if (cmd != timer.cmd) return false;
            if (time != timer.time) return false;
            return true;
        }

        /**
         * The write order must stay identical to the read order in the Parcel constructor: day,
         * hour, min, period, cmd, time.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(day);
            dest.writeInt(hour);
            dest.writeInt(min);
            dest.writeInt(period);
            dest.writeInt(cmd);
            dest.writeLong(time);
        }

        int day, hour, min, period, cmd;
        public Timer() {}

        /**
         * Copy constructor used to build baseline groups 1 and 3, so later edits to the current
         * timers do not change the baseline.
         */
        public Timer(Timer t) {
            this.day = t.day;
            this.hour = t.hour;
            this.min = t.min;
            this.period = t.period;
            this.cmd = t.cmd;
            this.time = t.time;
        }

        protected Timer(Parcel in) {
            day = in.readInt();
            hour = in.readInt();
            min = in.readInt();
            period = in.readInt();
            cmd = in.readInt();
            time = in.readLong();
        }

        public static final Parcelable.Creator<SettingsFragment.Timer> CREATOR = new Parcelable.Creator<SettingsFragment.Timer>() {
            @Override
            public SettingsFragment.Timer createFromParcel(Parcel in) {
                return new SettingsFragment.Timer(in);
            }

            @Override
            public SettingsFragment.Timer[] newArray(int size) {
                return new SettingsFragment.Timer[size];
            }
        };
        long time;
    }

    /**
     * Rectangular area between two corners (lat1, lng1) and (lat2, lng2) with a name and the sms
     * and device flags.
     */
    static class Zone implements Parcelable, Serializable {

        Zone () {}

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * id is left out of the comparison, so a zone with the same name, corners and flags counts
         * as unchanged in ZoneItem.isActive.
         */
        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Zone)) return false;
            Zone other = (Zone) object;
            return name.equals(other.name) &&
                    lat1 == other.lat1 &&
                    lng1 == other.lng1 &&
                    lat2 == other.lat2 &&
                    lng2 == other.lng2 &&
                    sms == other.sms &&
                    device == other.device;
        }

        /**
         * Writes id, lat1, lat2, lng1, lng2, name, sms, device in that order; the Parcel
         * constructor reads the same order, and both must change together.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeDouble(lat1);
            dest.writeDouble(lat2);
            dest.writeDouble(lng1);
            dest.writeDouble(lng2);
            dest.writeString(name);
            dest.writeByte((byte) (sms ? 1 : 0));
            dest.writeByte((byte) (device ? 1 : 0));
        }

        double lat1,lat2,lng1,lng2;
        int id;
        /**
         * Field-by-field copy used to build saved_zones, so edits to zones do not alter the
         * baseline.
         */
        Zone(Zone zone) {
            this.id = zone.id;
            this.lat1 = zone.lat1;
            this.lng1 = zone.lng1;
            this.lat2 = zone.lat2;
            this.lng2 = zone.lng2;
            this.name = zone.name;
            this.sms = zone.sms;
            this.device = zone.device;

        }
        String name;
        boolean sms, device;

        protected Zone(Parcel in) {
            id = in.readInt();
            lat1 = in.readDouble();
            lat2 = in.readDouble();
            lng1 = in.readDouble();
            lng2 = in.readDouble();
            name = in.readString();
            sms = in.readByte() != 0;
            device = in.readByte() != 0;
        }
        public static final Parcelable.Creator<Zone> CREATOR = new Parcelable.Creator<SettingsFragment.Zone>() {
            @Override
            public SettingsFragment.Zone createFromParcel(Parcel in) {
                return new SettingsFragment.Zone(in);
            }

            @Override
            public SettingsFragment.Zone[] newArray(int size) {
                return new SettingsFragment.Zone[size];
            }
        };
    }

    /**
     * Target for ConfigStore.update when reading the server reply, and source for
     * ConfigStore.saveJson when save() needs the JSON form of zones or timers.
     */
    static class SavedSettings implements Serializable {
        int tz, auth_devices;
        Zone [] zones;
        Timer [] timers;
        String upgrade;
    }

    /**
     * Inner adapter that builds the sections from carConfig and reads and writes values through
     * the fragment's shared state (result, saved, config_values, zones, timers).
     */
    class SettingsAdapter extends ru.lanmezo.app.SettingsAdapter
    {
        SectionItem zoneSection, firstTimerSection, secondTimerSection;
        CarState.SettingEntry settingEntries[];

        /**
         * settingEntries must be set before addSections, because loadSettings passes it to
         * collectItems.
         */
        public SettingsAdapter() {
            super(getActivity());
            settingEntries = carConfig.getSettings();
            addSections(getContext());
            selectSection(null, 0);
        }

        /**
         * Sections are added in order: personal data, device settings (mask 1), notifications
         * (mask 2), two schedule sections (masks 3 and 4), zones, control (mask 5), then optional
         * diagnostic and advanced entries. Sections with an empty or null settings list are
         * skipped, except personal data, notifications and zones.
         */
        @Override
        void addSections(Context context) {
            List list = loadSettings(0);
            if (list == null) list = new ArrayList<>();
            list.add(0, new TextItem(NAME, getString(R.string.name)));
            // pos tracks the index of the last row inserted after the name row, so the payment row
            // can be placed relative to it.
            int pos = 0;
            if (!carConfig.getLogin().equals("demo")) {
                list.add(++pos, new SettingItem(getString(R.string.login)) {

                    @Override
                    void bindValue(SettingHolder holder, boolean selected) {
                        holder.valueView.setText(carConfig.getLogin());
                        holder.valueView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    boolean toggleBoolean(View view) {
                        Fragment fragment = new ChangeAuthFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("ID", id);
                        fragment.setArguments(bundle);
                        ((ContainerActivity) getActivity()).openFragment(fragment);
                        return true;
                    }
                });
            }
            if (Utils.isSmsAvailable())
                list.add(++pos, new PhoneItem(PHONE_KEY, getString(R.string.phone_number)));
            if (!carConfig.getLogin().equals("demo")) {
                String d = carConfig.getPay_title();
                // An empty payment title hides the payment row; "%1" in the title is replaced with
                // the formatted payment end date.
                if (!d.equals("")) {
                    if (d.indexOf("%1") >= 0) d = d.replace("%1", Utils.formatDate(carConfig.getPay_end()));
                    final String pay_text = carConfig.getPay_text();
                    final SettingItem pay = new SettingItem(d) {
                        @Override
                        void bindValue(SettingHolder holder, boolean selected) {
                            holder.valueView.setText(pay_text);
                            holder.valueView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        boolean toggleBoolean(View view) {
                            TermFragment fragment = new TermFragment();
                            ((ContainerActivity) getActivity()).openFragment(fragment);
                            return true;
                        }
                    };
                    // Inserting at pos pushes the row already there down by one. With SMS
                    // available the order becomes name, login, payment, phone; without it, name,
                    // payment, login.
                    list.add(pos, pay);
                }
            }
            list.add(new VersionItem());
            if (!carConfig.getLogin().equals("demo")) {
                list.add(new AuthDevicesItem());
            }
            addItem(new SectionItem(context.getString (R.string.personal_data), list));
            list = loadSettings(1);
            if (list != null && !list.isEmpty()) {
                addItem(new SettingsSection(context.getString (R.string.device_settings), list));
            }
            list = loadSettings(2);
            if (list == null) list = new ArrayList<>();
            // From Android O the app opens the system notification settings for this package;
            // older versions get in-app pickers for the alarm and notification sounds instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                list.add(0, new SettingItem(getString(R.string.notification_settings)) {
                    @Override
                    boolean toggleBoolean(View view) {
                        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, SettingsFragment.this.getContext().getPackageName());
                        SettingsFragment.this.startActivity(intent);
                        return true;
                    }
                });
            }
            else
            {
                list.add(0, new RingtoneItem(getString(R.string.alarm), "alarm",
                        RingtoneManager.TYPE_RINGTONE, AlarmService.getRingtoneUri(id)));
                list.add(1, new RingtoneItem(getString(R.string.notification_sound),
                        "notification", RingtoneManager.TYPE_NOTIFICATION,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)));
            }
            list.add(new NotifyItem(getString(R.string.notify_group)));
            list.add(new SettingItem(getString(R.string.event_filter)) {
                @Override
                boolean toggleBoolean(View view) {
                    Fragment fragment = new EventFilterFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("ID", id);
                    fragment.setArguments(bundle);
                    ((ContainerActivity) getActivity()).openFragment(fragment);
                    return true;
                }
            });

            addItem(new SettingsSection(context.getString(R.string.notifications), list));
            // Timer group 0 goes with mask 3 and group 2 with mask 4; the section fields are kept
            // so updateTimerSection can rebuild their timer rows later.
            list = loadSettings(3);
            if (list != null && !list.isEmpty()) {
                addTimerSlots(list, 0);
                addItem(firstTimerSection = new SettingsSection(context.getString (R.string.schedules), list));
            }
            list = loadSettings(4);
            if (list != null && !list.isEmpty()) {
                addTimerSlots(list, 2);
                addItem(secondTimerSection = new SettingsSection(context.getString (R.string.scheduler), list));
            }
            // Zone rows are built even when no zones have loaded yet; getZoneCount then returns 0
            // and the section starts empty.
            list = new ArrayList<>();
            for (int i = 0; i < getZoneCount(); i++) {
                list.add(new ZoneItem(i));
            }
            addItem(zoneSection = new SettingsSection(context.getString (R.string.zones), list));

            list = loadSettings(5);
            if (list != null && !list.isEmpty()) {
                addItem(new SettingsSection(context.getString (R.string.control), list));
            }

            if (carConfig.isDiagram()) {
                // The section has no rows; isLocked serves as the tap handler, opening the
                // diagnostic screen once unlocked and returning true so the section never expands.
                addItem(new SectionItem(context.getString (R.string.diagnostic), new ArrayList<>()) {
                    @Override
                    public boolean isLocked() {
                        if (!advUnlock(this)) return true;
                        Fragment fragment = new DiagramFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("ID", id);
                        fragment.setArguments(bundle);
                        ContainerActivity activity = (ContainerActivity) getActivity();
                        if (activity != null)
                            activity.openFragment(fragment);
                        return true;
                    }
                });
            }
            if (carConfig.isChannels()) {
                addItem(new SectionItem(context.getString (R.string.advanced), new ArrayList<>()) {
                    @Override
                    public boolean isLocked() {
                        if (!advUnlock(this)) return true;
                        // The advanced screen needs the loaded settings, which it receives
                        // serialized under SETTINGS_DATA, so the tap is ignored until result is
                        // set.
                        if (result == null) return true;
                        Fragment fragment = new FlexibleFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("ID", id);
                        bundle.putString(BroadcastActions.SETTINGS_DATA, ConfigStore.save(result));
                        fragment.setArguments(bundle);
                        ((ContainerActivity) getActivity()).openFragment(fragment);
                        return true;
                    }
                });
            }
        }

        /**
         * Settings sections stay closed while a load is pending, so their rows are never bound
         * before result holds values.
         */
        @Override
        public boolean isExpandable(IFlexible item)
        {
            if (item instanceof SettingsSection && request != null) return false;
            return super.isExpandable(item);
        }

        /**
         * A command is offered if it works over the internet, or over SMS when SMS is available
         * and a phone number is configured. Commands with a call field also need calling enabled
         * and a phone number. The filtered commands and setting entries go to collectItems for the
         * given mask.
         */
        @Override
        List loadSettings(int mask) {
            Vector<CarState.Command> list = new Vector<>();
            CarState.Command cmds[] = carConfig.getCmd();
            if (cmds != null) {
                for (CarState.Command cmd: cmds) {
                    if (cmd.inet != 0 || (Utils.isSmsAvailable() && !carConfig.getPhone().equals(""))) {
                        if (cmd.call == null || Utils.isCallEnabled() && !carConfig.getPhone().equals("")) {
                            list.add(cmd);
                        }
                    }
                }
            }
            return collectItems(mask, settingEntries, list.toArray(new CarState.Command[list.size()]));
        }

        /**
         * Returns dflt when the key is absent; any exception, including a null result before
         * loading, is logged and returns null.
         */
        @Override
        Object getValue(String key, Object dflt) {
            try {
                if (!result.has(key)) return dflt;
                return result.get(key);
            } catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * A row is flagged only when setValue has recorded a baseline for the key and the current
         * value differs from it, so setting a value back to its original clears the flag.
         */
        @Override
        boolean isFlagged(String key)
        {
            try {
                if (!saved.has(key)) return false;
                return !saved.get(key).equals(result.get(key));

            } catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Records the value seen before the first change into saved, then writes the new value.
         * For example, a key at 5 set to 7 gives saved 5 and result 7; setting it back to 5 leaves
         * saved 5, so isFlagged and save() skip it.
         */
        @Override
        void setValue(String key, Object value, Object dflt) {
            try {
                if (!saved.has(key)) {
                    saved.put(key, getValue(key, dflt));
                }
                if (!result.has(key) || !result.get(key).equals(value)) {
                    result.put(key, value);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Adds one row per timer plus one more for the add-timer row; nothing is added until
         * timers for the group are loaded.
         */
        void addTimerSlots(final List list, int group) {
            if (timers == null || timers[group] == null) return;
            for (int i = 0; i < timers[group].length + 1; i++)
            {
                list.add(new TimerItem(i, group));
            }
        }

        @Override
        CommandItem createSettingItem(CarState.SettingEntry entry) {
            return new CommandItem(entry);
        }

        /**
         * Counts one row per zone plus an add-zone row while there are fewer than four zones; for
         * example 2 zones give 3 rows and 4 zones give 4.
         */
        int getZoneCount() {
            if (zones == null) return 0;
            int n = zones.length;
            if (n < 4) n++;
            return n;
        }

        /**
         * Scans every section's rows and reports whether any timer row differs from its baseline;
         * save() uses it to decide whether to send the timer list.
         */
        boolean hasChangedTimers() {
            for (int i = 0; i < getItemCount(); i++) {
                IFlexible item = getItem(i);
                if (item instanceof SectionItem) {
                    List items = ((SectionItem) item).getSubItems();
                    if (items != null) {
                        for (ISectionable subItem: (List<ISectionable>) items)
                            if (subItem instanceof TimerItem)
                            {
                                if (((TimerItem) subItem).isActive()) return true;
                            }
                    }
                }
            }
            return false;
        }

        /**
         * Same scan for zone rows; an active add-zone row (meaning a deleted zone) also counts as
         * a change.
         */
        boolean hasChangedZones() {
            for (int i = 0; i < getItemCount(); i++) {
                IFlexible item = getItem(i);
                if (item instanceof SectionItem) {
                    List items = ((SectionItem) item).getSubItems();
                    if (items != null) {
                        for (ISectionable subItem: (List<ISectionable>) items)
                            if (subItem instanceof ZoneItem)
                            {
                                if (((ZoneItem) subItem).isActive()) return true;
                            }
                    }
                }
            }
            return false;
        }

        /**
         * Zone and timer rows are resized only when result is loaded. The selected section is then
         * refreshed: a settings section is deselected if no data is loaded, and otherwise
         * collapsed and re-expanded so its rows rebind with new values. Personal-data rows are
         * updated in place.
         */
        void refreshSections() {
            if (result != null) {
                updateZoneSection();
                updateTimerSection(firstTimerSection, 0);
                updateTimerSection(secondTimerSection, 2);
            }
            SectionItem section = (SectionItem) getItem(selectedSection);
            if (section == null) return;
            if (section instanceof SettingsSection) {
                if (result == null) {
                    selectSection(viewCurrent, -1);
                    return;
                }
                updateItem(section);
                section.setExpanded(false);
                expand(section, true);
                return;
            }
            for (ISectionable item: (List<ISectionable>) section.getSubItems()) {
                if (item instanceof AuthDevicesItem) updateItem(item);
                if (item instanceof VersionItem) updateItem(item);
                // Every row in a non-settings section is cast to SettingItem, so such sections may
                // only hold SettingItem rows.
                if (((SettingItem) item).setting != null) updateItem(item);
            }
        }

        /**
         * Selects the first row whose setting id matches, passing the section's adapter position
         * and the row's offset within that section.
         */
        void selectItemById(String id) {
            for (int i = 0; i < getItemCount(); i++) {
                if (!(getItem(i) instanceof SectionItem)) continue;
                SectionItem section = (SectionItem) getItem(i);
                if (section.getSubItems() == null) continue;
                int n = 0;
                for (ISectionable item : (List<ISectionable>) section.getSubItems()) {
                    if (((SettingItem) item).setting != null && id.equals(((SettingItem) item).setting.id)) {
                        selectItem(null, i, n);
                        return;
                    }
                    n++;
                }
            }
        }

        /**
         * Timer rows follow the section's other rows, so timer row i sits at offset other + i.
         * Existing rows are rebound, surplus rows removed and missing rows appended; for example 3
         * present and 2 needed rebinds 2 and removes 1. New rows are inserted into the adapter
         * only when the section is expanded.
         */
        void updateTimerSection(SectionItem section, int group) {
            if (section == null) return;
            int i = 0;
            int other = 0;
            int present = 0;
            for (int p = 0; p < section.getSubItemsCount(); p++) {
                if (section.getSubItem(p) instanceof TimerItem) {
                    present++;
                }
                else
                    other++;
            }
            int needed;
            if (timers != null && timers[group] != null) {
                needed = timers[group].length + 1;
            } else {
                needed = 0;
            }
            int common = needed < present ? needed : present;
            for (; i < common; i++) {
                updateItem(section.getSubItem(other + i));
            }
            if (common < present) {
                // Removes the surplus timer rows starting from the global adapter position of the
                // first row that is no longer needed.
                removeRange(getGlobalPositionOf(section.getSubItem(other + common)), present - common);
            }
            for (; i < needed; i++) {
                AbstractSectionableItem settingItem = new TimerItem(i, group);
                settingItem.setHeader(section);
                section.addSubItem(section.getSubItemsCount(), settingItem);
                if (section.isExpanded()) {
                    // Appended rows always go into the section's own list; the adapter list
                    // changes only when the section is visible.
                    addSubItem(getGlobalPositionOf(section), section.getSubItemsCount() - 1, settingItem);
                }
            }
        }

        /**
         * Same resize-in-place scheme as updateTimerSection; zone rows are the only rows in this
         * section, so offsets start at 0.
         */
        void updateZoneSection() {
            if (zoneSection == null) return;
            int n = zoneSection.getSubItemsCount();
            int m = getZoneCount();
            int common = m < n ? m : n;
            int i = 0;
            for (; i < common; i++) updateItem(zoneSection.getSubItem(i));
            if (common < n) removeRange(getGlobalPositionOf(zoneSection.getSubItem(common)), n - common);
            for (; i < m; i++) {
                AbstractSectionableItem settingItem = new ZoneItem(i);
                settingItem.setHeader(zoneSection);
                zoneSection.addSubItem(zoneSection.getSubItemsCount(), settingItem);
                if (zoneSection.isExpanded()) addSubItem(getGlobalPositionOf(zoneSection), zoneSection.getSubItemsCount() - 1, settingItem);
            }
        }

        /**
         * Row for the zone at index; an index equal to zones.length is the add-zone row.
         */
        class ZoneItem extends SettingItem implements ActivityResultHandler {
            int index;

            ZoneItem(int index) {
                super((String) null);
                this.index = index;
            }

            /**
             * ZoneFragment returns the zone and its index. An empty name deletes the zone at that
             * index, a known index replaces it, and a new index appends it; the section is then
             * resized. Any DO_ZONE result counts as handled, including a cancel.
             */
            @Override
            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode != DO_ZONE) return false;

                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getBundleExtra("State");
                    Zone zone = (Zone) bundle.getParcelable("State");
                    int id = bundle.getInt("ID");
                    if (zone.name.length() == 0) {
                        if (id < zones.length) zones = ArrayUtils.remove(zones, id);
                    } else {
                        if (id < zones.length) zones[id] = zone;
                        else zones = ArrayUtils.add(zones, zone);
                    }
                    updateZoneSection();
                }
                return true;
            }

            @Override
            void bindValue(SettingHolder holder, boolean selected) {
                if (index < zones.length) {
                    holder.titleView.setText(zones[index].name);
                    holder.titleView.setVisibility(View.VISIBLE);
                } else {
                    // The add-zone row hides its divider and inflates its label into the button's
                    // first child layout, highlighted when a zone was deleted.
                    holder.divider.setVisibility(View.GONE);
                    LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
                    View content = inflater.inflate(R.layout.cell0, null, false);
                    TextView text = (TextView) content.findViewById(R.id.cell_text);
                    text.setText(R.string.add_zone);
                    if (isActive()) text.setTextColor(activeTextColor);
                    LinearLayout layoutView = ((LinearLayout) ((ButtonFlat) holder.itemView).getChildAt(0));
                    layoutView.addView(content);
                }
            }

            /**
             * Opens the zone editor with DO_ZONE as the target code. An existing zone is passed as
             * is; a new one gets the first free name "Zone1", "Zone2" and so on, is set to device
             * alerts without SMS, and is centered on the car when its location is known.
             */
            @Override
            boolean toggleBoolean(View view) {
                ZoneFragment fragment = new ZoneFragment();
                fragment.setTargetFragment(SettingsFragment.this, DO_ZONE);
                Bundle bundle = new Bundle();
                Zone zone;
                if (index < zones.length) zone = zones[index];
                else zone = null;
                if (zone == null) {
                    zone = new Zone();
                    int n = 1;
                    outer:
                    for(;;) {
                        zone.name = "Zone" + n;
                        for (Zone z: zones)
                            if (z.name.equals(zone.name)) {
                                n++;
                                continue outer;
                            }
                        break;
                    }
                    zone.device = true;
                    zone.sms = false;
                    IGeoPoint location = carConfig.getLocation();
                    if (location != null) {
                        // NEW_ZONE_SIZE is turned into a pixel count at zoom 23 using the ground
                        // resolution at the car's latitude. The zone corners are the car pixel
                        // minus and plus that count on both axes, converted back to latitude and
                        // longitude.
                        int c = (int)(NEW_ZONE_SIZE / TileSystem.GroundResolution(location.getLatitude(), 23));
                        Point point = new Point();
                        TileSystem.LatLongToPixelXY(location.getLatitude(), location.getLongitude(), 23, point);
                        int x = point.x, y = point.y;
                        GeoPoint p = new GeoPoint(0,0);
                        TileSystem.PixelXYToLatLong(x - c, y - c, 23, p);
                        zone.lat1 = p.getLatitude();
                        zone.lng1 = p.getLongitude();
                        TileSystem.PixelXYToLatLong(x + c, y + c, 23, p);
                        zone.lat2 = p.getLatitude();
                        zone.lng2 = p.getLongitude();
                        // "ccode_new" is set only when corners were computed from a location;
                        // without a location the new zone keeps zero corners.
                        bundle.putBoolean("ccode_new", true);
                    }
                }
                bundle.putParcelable("State", zone);
                bundle.putInt("ID", index);
                fragment.setArguments(bundle);
                ((ContainerActivity) getActivity()).openFragment(fragment);
                return false;
            }

            /**
             * The add-zone row is active when the baseline has more zones than now, meaning a
             * deletion is pending. Example: 3 saved and 2 current highlights the row at index 2. A
             * zone past the baseline's length is new; otherwise it is compared with Zone.equals.
             */
            @Override
            boolean isActive() {
                if (index >= zones.length) {
                    return saved_zones.length > zones.length;
                }
                if (index >= saved_zones.length) return true;
                return !zones[index].equals(
                        saved_zones[index]);
            }
        }

        /**
         * Row for timer index within group 0 or 2; group + 1 is the baseline group, and index
         * equal to the group length is the add-timer row.
         */
        class TimerItem extends SettingItem implements ActivityResultHandler
        {
            int index, group;

            TimerItem(int index, int group) {
                super((String) null);
                this.index = index;
                this.group = group;
            }

            /**
             * A one-shot timer without a time, or a weekly timer (period 7) without days, deletes
             * the timer at index. Other timers are normalized: one-shot timers drop hour and
             * minute, repeating ones drop time, and non-weekly ones drop the day mask. The timer
             * then replaces or is appended to the group.
             */
            @Override
            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode != DO_TIMER) return false;

                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getBundleExtra("State");
                    Timer timer = (Timer) bundle.getParcelable("State");
                    if ((timer.period == 0 && timer.time == 0) ||
                            (timer.period == 7 && timer.day == 0)) {
                        if (index < timers[group].length) {
                            timers[group] = ArrayUtils.remove(timers[group], index);
                        }
                    }
                    else {
                        if (timer.period == 0) {
                            timer.hour = timer.min = 0;
                        }
                        else {
                            timer.time = 0;
                        }
                        if (timer.period != 7)
                            timer.day = 0;
                        if (index < timers[group].length)
                            timers[group][index] = timer;
                        else
                            timers[group] = ArrayUtils.add(timers[group], timer);
                    }
                    // Group 0 belongs to the first schedule section; any other group is shown in
                    // the second.
                    updateTimerSection(group == 0 ? firstTimerSection : secondTimerSection, group);
                }
                return true;
            }

            @Override
            void bindValue(SettingHolder holder, boolean selected) {
                View content;
                holder.divider.setVisibility(View.GONE);
                LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
                if (index < timers[group].length) {
                    content = inflater.inflate(R.layout.cell_timer, null, false);
                    Timer timer = timers[group][index];
                    TextView title = (TextView) content.findViewById(R.id.timer_time);
                    if (isActive())
                        title.setTextColor(activeTextColor);
                    TextView summary = (TextView) content.findViewById(R.id.timer_period);
                    // A non-zero time marks a one-shot timer shown with its own time and date;
                    // otherwise hour and minute are shown as today's time with the name of the
                    // interval whose id matches period.
                    if (timer.time != 0)
                    {
                        title.setText(Utils.formatTime(getContext(), timer.time));
                        summary.setText(Utils.formatDate(timer.time));
                    }
                    else {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, timer.hour);
                        calendar.set(Calendar.MINUTE, timer.min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        title.setText(Utils.formatTime(getContext(), calendar.getTimeInMillis()));
                        CarState.Interval[] intervals = carConfig.getIntervals();
                        for (CarState.Interval interval : intervals) {
                            if (interval.id == timer.period) {
                                summary.setText(interval.name);
                            }
                        }
                    }
                    if (timer.period == 7) {
                        content.findViewById(R.id.days).setVisibility(View.VISIBLE);
                        // Week days are shown starting at the locale's first day. ofs = (i + first
                        // + 6) % 7 maps position i to a zero-based weekday with Sunday as 0. With
                        // Monday first (2), i = 0 gives ofs 1, label days_names[2] and bit 1. A
                        // day is highlighted when its bit is set in timer.day.
                        int first = Calendar.getInstance().getFirstDayOfWeek();
                        String[] days_names = (new DateFormatSymbols(Locale.getDefault())).getShortWeekdays();
                        for (int i = 0; i < 7; i++)
                        {
                            int ofs = (i + first + 6) % 7;
                            TextView daysView = (TextView) content.findViewById(TimerFragment.days[i]);
                            daysView.setText(days_names[ofs + 1]);
                            int color = inactiveTextColor;
                            if (((1 << ((ofs + 7) % 7)) & timer.day) != 0)
                                color = activeTextColor;
                            daysView.setTextColor(color);
                        }
                    }
                    else
                        content.findViewById(R.id.days).setVisibility(View.GONE);
                    ImageView image = (ImageView) content.findViewById(R.id.timer_icon);
                    image.setVisibility(View.INVISIBLE);
                    // The icon comes from the caps timer whose id matches the command, looked up
                    // as a drawable by name; it stays invisible when there is no match, no icon
                    // name or no such drawable.
                    for (CarState.Timer t: carConfig.getTimers()) {
                        if(t.id == timer.cmd) {
                            if(t.icon == null) break;
                            int res = getContext().getResources().getIdentifier(t.icon,"drawable",getContext().getPackageName());
                            if (res == 0) break;
                            image.setVisibility(View.VISIBLE);
                            image.setImageDrawable(Utils.tintDrawable(getContext(), res, isActive() ? activeTextColor : inactiveTextColor));
                            break;
                        }

                    }
                } else {
                    content = inflater.inflate(R.layout.cell0, null, false);
                    TextView text = (TextView) content.findViewById(R.id.cell_text);
                    text.setText(R.string.add_timer);
                    if (isActive()) text.setTextColor(activeTextColor);
                }
                LinearLayout layoutView = ((LinearLayout) ((ButtonFlat) holder.itemView).getChildAt(0));
                layoutView.addView(content);
            }

            /**
             * Opens the timer editor with DO_TIMER as the target code. A new timer defaults to
             * weekly with the first caps timer of type 1 for group 0, or type 2 for the other
             * group. If none exists cmd stays 0 and nothing opens.
             */
            @Override
            boolean toggleBoolean(View view) {
                TimerFragment fragment = new TimerFragment();
                fragment.setTargetFragment(SettingsFragment.this, DO_TIMER);
                Bundle bundle = new Bundle();
                Timer timer;
                if (index >= timers[group].length) {
                    timer = new SettingsFragment.Timer();
                    timer.period = 7;
                    int timerType = group == 0 ? 1 : 2;
                    for (CarState.Timer t: carConfig.getTimers()) {
                        if (t.type == timerType) {
                            timer.cmd = t.id;
                            break;
                        }
                    }
                    if (timer.cmd == 0) return false;
                }
                else timer = timers[group][index];
                bundle.putParcelable("State", timer);
                bundle.putInt("command", index);
                bundle.putInt("ID", id);
                fragment.setArguments(bundle);
                ((ContainerActivity) getActivity()).openFragment(fragment);
                return false;
            }

            /**
             * Compares against the baseline group; the add-timer row is active when the baseline
             * has more timers, meaning a deletion is pending.
             */
            @Override
            boolean isActive() {
                if (timers == null) return false;
                if (index >= timers[group].length) {
                    return timers[group + 1].length > timers[group].length;
                }
                if (index >= timers[group + 1].length) return true;
                return !timers[group][index].equals(timers[group + 1][index]);
            }
        }

        /**
         * Editable text row backed by a CarState field of the same name as key; edits go into
         * config_values and are written to CarState only by saveConfig.
         */
        class TextItem extends SettingItem implements TextView.OnEditorActionListener, FieldStateListener
        {
            EditText editText;
            TextWatcherBase watcher;
            String key;

            TextItem(String key, String title) {
                super(title);
                this.key = key;
            }

            @Override
            void bindValue(SettingHolder holder, boolean selected) {
                String value = "?";
                try {
                    // The first bind copies the CarState field into both config_values and, if not
                    // already there, config_saved. A failed read yields null, which leaves the key
                    // absent, so get throws and the row shows "?".
                    if (!config_values.has(key)) {
                        // read from carConfig
                        String v = readFieldValue(key);
                        config_values.put(key, v);
                        if (!config_saved.has(key))
                            config_saved.put(key, v);
                    }
                    value = config_values.get(key).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!selected) {
                    holder.valueView.setText(value);
                    holder.valueView.setVisibility(View.VISIBLE);
                    return;
                }
                // Only the selected row gets an editor, inflated into the button's first child
                // layout; unselected rows show the plain value.
                View editor = LayoutInflater.from(holder.itemView.getContext()).inflate(getLayoutId(), null, false);
                editText = (EditText) editor.findViewById(R.id.editText);
                editText.setText(value);
                editText.setOnEditorActionListener(this);
                watcher = new TextWatcherBase(editText) {
                    @Override
                    String validate(Editable editable) {
                        return null;
                    }
                };
                watcher.setListener(this);
                ((LinearLayout) ((ButtonFlat) holder.itemView).getChildAt(0)).addView(editor);

                // Focus and the soft keyboard are requested after a post, so the editor is
                // attached first; the context check skips this if the fragment was detached
                // meanwhile.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() == null) return;
                        editText.requestFocus();
                        editText.selectAll();
                        InputMethodManager imm = (InputMethodManager) getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key deselects the row by re-selecting the section with no item, which
                // closes the editor.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    selectItem(v, selectedSection, -1);
                    return true;
                }
                return false;
            }

            @Override
            public void onStateChanged() {}

            @Override
            public void onValuedChanged(EditText editText) {
                try {
                    config_values.put(key, editText.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * A key not yet in config_saved has never been bound, so it counts as unchanged.
             */
            @Override
            boolean isActive() {
                try {
                    if (!config_saved.has(key))
                        return false;
                    return !config_saved.get(key).equals(
                            config_values.get(key));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            /**
             * Reads a declared field of this vehicle's CarState by name through reflection and
             * returns its string form, or null on any failure.
             */
            String readFieldValue(String name) {
                try {
                    CarState carState = CarState.get(id);
                    final Field field = carState.getClass().getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(carState).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            int getLayoutId() {
                return R.layout.cell_editor_text;
            }
        }

        /**
         * Phone-number variant of the text row; activity and permission results are passed to the
         * PhoneEdit editor while one exists.
         */
        class PhoneItem extends TextItem implements ActivityResultHandler, PermissionResultHandler {

            PhoneItem(String key, String title) {
                super(key, title);
            }

            @Override
            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                if (editText == null) return false;
                return ((PhoneEdit)editText).handleActivityResult(requestCode, resultCode, data);
            }

            /**
             * A validator is attached only when an editor was bound; editText keeps the last bound
             * editor, so it can be non-null after the row is deselected.
             */
            @Override
            void bindValue(SettingHolder holder, boolean selected) {
                super.bindValue(holder, selected);
                if (editText == null) return;
                new PhoneValidator(editText).setListener(this);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
                if (editText == null) return;
                ((PhoneEdit)editText).handlePermissionsResult(requestCode, permissions, grantResults);
            }

            @Override
            int getLayoutId() {
                return R.layout.cell_editor_text_phone;
            }
        }

        class VersionItem extends SettingItem {
            VersionItem() {
                super(getString(R.string.version));
            }

            @Override
            void bindValue(SettingHolder holder, boolean selected) {
                holder.valueView.setText(carConfig.getVersion());
                holder.valueView.setVisibility(View.VISIBLE);
                if (upgrade != null) {
                    holder.iconView.setImageDrawable(Utils.tintDrawableRes(getContext(), R.drawable.ic_get_app_white_24dp,
                            R.color.accent_700));
                    holder.iconView.setVisibility(View.VISIBLE);
                }
            }

            /**
             * The tap does nothing but is consumed when carConfig has no command 100. Otherwise an
             * error-style dialog opens with an OK action for that command, carrying the upgrade
             * message as extra when there is one.
             */
            @Override
            boolean toggleBoolean(View view) {
                CarState.Command command = carConfig.getCommand(100);
                if (command == null) return true;
                ErrorFragment fragment = new ErrorFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("ID", id);
                Bundle bExtra = null;
                if (upgrade != null) {
                    bExtra = new Bundle();
                    bExtra.putString("message", upgrade);
                }
                Notification.Action action =
                        new Notification.Action(getString(android.R.string.ok), 0, 100, bExtra);
                bundle.putParcelableArray("extra", new Notification.Action[]{action});
                bundle.putString("Title", command.name);
                bundle.putString("message", getString(R.string.check_version));
                StringBuilder builder = new StringBuilder();
                String deviceid = carConfig.getDeviceid();
                // The device id is shown masked as its first five characters, "-*****-" and its
                // last five, and only when it is longer than ten characters.
                if (deviceid.length() > 10) {
                    bundle.putString("info", builder.append(getString(R.string.c_code)).append(":\n")
                            .append(deviceid.substring(0,5)).append("-*****-").append(deviceid.substring(deviceid.length() - 5)).toString());
                }
                fragment.setArgs(bundle);
                fragment.show(getFragmentManager(), "error");
                return true;
            }
        }

        class AuthDevicesItem extends SettingItem {
            AuthDevicesItem() {
                super(getString(R.string.auth_devices));
            }

            @Override
            void bindValue(SettingHolder holder, boolean selected) {
                if (auth_devices == 0) return;
                holder.valueView.setText(getResources().getQuantityString(R.plurals.auth_devices, auth_devices, auth_devices));
                holder.valueView.setVisibility(View.VISIBLE);
            }

            @Override
            boolean toggleBoolean(View view) {
                ContainerActivity activity = (ContainerActivity) getActivity();
                AuthDevicesFragment fragment = new AuthDevicesFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("ID", id);
                fragment.setArgs(bundle);
                activity.openFragment(fragment);
                return true;
            }
        }

        /**
         * Section for server-backed settings; its first tap starts the load, and its header shows
         * a divider while that load runs.
         */
        class SettingsSection extends SectionItem
        {
            SettingsSection(String name, List source) {
                super(name, source);
            }

            @Override
            void updateHeader(SectionHolder sectionHolder, boolean selected) {
                super.updateHeader(sectionHolder, selected);
                if (selected && request != null) {
                    sectionHolder.divider.setVisibility(View.VISIBLE);
                }
            }

            @Override
            boolean isLocked() {
                // Starts the load only when nothing is loaded and no request is pending, so
                // repeated taps do not start duplicate requests.
                if (request == null && result == null) load();
                return super.isLocked();
            }
        }

        /**
         * Sound picker row; key prefixes the "_sound" and "_vibro" entries in config_values, for
         * example "alarm_sound" and "alarm_vibro".
         */
        class RingtoneItem extends SettingItem implements ActivityResultHandler {
            String key;
            int type;
            Uri def;

            RingtoneItem(String title, String soundKey, int type, Uri def) {
                super(title);
                this.key = soundKey;
                this.type = type;
                this.def = def;
            }

            /**
             * The picker returns the sound string and vibration mode; both go into config_values,
             * and saveConfig writes them to CarState later.
             */
            @Override
            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode != DO_PICKER) return false;

                if (resultCode == Activity.RESULT_OK) {
                    try {
                        String name = key + "_sound";
                        config_values.put(name, data.getStringExtra("sound"));
                        name = key + "_vibro";
                        config_values.put(name, data.getIntExtra("vibro", 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }

            @Override
            void bindValue(SettingHolder holder, boolean selected) {
                String value = RingTonePicker.getSoundName(getContext(),
                        getSound(), def, type);
                holder.valueView.setText(value);
                holder.valueView.setVisibility(View.VISIBLE);
            }

            @Override
            boolean toggleBoolean(View view) {
                RingTonePicker fragment = new RingTonePicker();
                Bundle bundle = new Bundle();
                bundle.putString("Title", title);
                bundle.putInt("type", type);
                bundle.putString("sound", getSound());
                bundle.putInt("vibro", getVibro());
                if (def != null) bundle.putString("default", def.toString());
                fragment.setArguments(bundle);
                fragment.setTargetFragment(SettingsFragment.this, DO_PICKER);
                fragment.show(getFragmentManager(), "ringtone");
                return false;
            }

            /**
             * Active when either the sound or the vibration value differs from its baseline; keys
             * not yet read count as unchanged.
             */
            @Override
            boolean isActive() {
                try {
                    String name = key + "_sound";
                    if (config_saved.has(name))
                        if (!config_saved.get(name).equals(
                                config_values.get(name))) return true;
                    name = key + "_vibro";
                    if (config_saved.has(name))
                        if (!config_saved.get(name).equals(
                                config_values.get(name))) return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            /**
             * Lazily copies the CarState field into config_values and the baseline, then returns
             * the current value; null on any failure.
             */
            String getSound() {
                String name = key + "_sound";
                try {
                    if (!config_values.has(name)) {
                        CarState carState = CarState.get(id);
                        final Field field = carState.getClass().getDeclaredField(name);
                        field.setAccessible(true);
                        String value = field.get(carState).toString();
                        config_values.put(name, value);
                        if (!config_saved.has(name))
                            config_saved.put(name, value);
                    }
                    return config_values.getString(name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            /**
             * Same lazy read for the vibration value, as an int; returns 0 on any failure.
             */
            int getVibro() {
                String name = key + "_vibro";
                try {
                    if (!config_values.has(name)) {
                        CarState carState = CarState.get(id);
                        final Field field = carState.getClass().getDeclaredField(name);
                        field.setAccessible(true);
                        int value = field.getInt(carState);
                        config_values.put(name, value);
                        if (!config_saved.has(name))
                            config_saved.put(name, value);
                    }
                    return config_values.getInt(name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        }

        /**
         * Notification row: the checkbox toggles the NOTIFY_ON bit, and tapping the row opens a
         * dialog that edits the full flag set.
         */
        class NotifyItem extends SettingItem implements ActivityResultHandler, CompoundButton.OnCheckedChangeListener
        {
            NotifyItem(String title) {
                super(title);
            }

            @Override
            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode != DO_NOTIFY) return false;

                if (resultCode == Activity.RESULT_OK) {
                    setNotifyFlags(data.getIntExtra("State", 0));
                }
                return true;
            }

            @Override
            void bindValue(SettingHolder holder, boolean selected) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked((getNotifyFlags() & NOTIFY_ON) != 0);
                holder.checkBox.setOnCheckedChangeListener(this);
                holder.noteView.setText(R.string.sender_name_hint);
                holder.noteView.setVisibility(View.VISIBLE);
            }

            @Override
            boolean toggleBoolean(View view) {
                NotificationSettingsFragment fragment = new NotificationSettingsFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("ID", id);
                bundle.putInt("State", getNotifyFlags());
                fragment.setArguments(bundle);
                fragment.setTargetFragment(SettingsFragment.this, DO_NOTIFY);
                fragment.show(getFragmentManager(), "NOTIFY");
                return false;
            }

            /**
             * Only the NOTIFY_ON bit changes; for example flags 9 (on and name) unchecked become
             * 8. The title highlight is refreshed right away because the row is not rebound.
             */
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int n = getNotifyFlags();
                n &= ~NOTIFY_ON;
                if (isChecked) n |= NOTIFY_ON;
                setNotifyFlags(n);
                refreshHighlight(buttonView);
            }

            @Override
            boolean isActive() {
                // Checks four notify keys, but only "notify" and "notify_name" are written by this
                // item.
                return isNotifyChanged("") ||
                        isNotifyChanged("_lock") ||
                        isNotifyChanged("_name") ||
                        isNotifyChanged("_icon");
            }

            /**
             * Walks up from the checkbox to the first ancestor tagged with a NotifyItem and
             * recolors its title; a view that is itself a ViewParent starts the walk at itself.
             */
            @Override
            void refreshHighlight(View view) {
                ViewParent viewParent = view.getParent();
                if (view instanceof ViewParent)
                {
                    viewParent = (ViewParent) view;
                }
                while (viewParent != null)
                {
                    if (viewParent instanceof View)
                    {
                        View viewWithTag = (View) viewParent;
                        Object tag = viewWithTag.getTag();
                        if (tag != null && tag instanceof NotifyItem)
                        {
                            TextView titleView = (TextView) viewWithTag.findViewById(R.id.layout_title);
                            titleView.setTextColor(((NotifyItem) tag).isActive() ? activeTextColor : inactiveTextColor);
                            return;
                        }
                    }
                    viewParent = viewParent.getParent();
                }
            }

            /**
             * Builds the bit set from the current or default values: NOTIFY_ON (1) for "notify"
             * and NOTIFY_NAME (8) for "notify_name".
             */
            int getNotifyFlags() {
                int res = 0;
                if (readNotifyFlag("", carConfig.isNotify())) res |= NOTIFY_ON;
                if (readNotifyFlag("_name", carConfig.isNotify_name())) res |= NOTIFY_NAME;
                return res;
            }

            /**
             * Returns the edited value if present. On first use it seeds both the value and the
             * baseline with the CarState default. A key with a baseline but no current value reads
             * as false.
             */
            boolean readNotifyFlag(String key, boolean dflt) {
                String name = "notify" + key;
                try {
                    if (config_values.has(name))
                        return config_values.getBoolean(name);
                    if (!config_saved.has(name)) {
                        config_saved.put(name, dflt);
                        config_values.put(name, dflt);
                        return dflt;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            /**
             * Compares the edited value with its baseline only when the key has been read;
             * otherwise it counts as unchanged.
             */
            boolean isNotifyChanged(String name) {
                name = "notify" + name;
                if (!config_values.has(name)) return false;
                try {
                    if (config_values.getBoolean(name) !=
                            config_saved.getBoolean(name)) {
                        Utils.log("Upd", name);
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            void setNotifyFlags(int n) {
                putNotifyFlag("", n & NOTIFY_ON);
                putNotifyFlag("_name", n & NOTIFY_NAME);
            }

            void putNotifyFlag(String key, int value) {
                try {
                    config_values.put("notify"+key, value != 0);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Row made by collectItems for a setting entry; entries with a command list act as buttons
         * that send a command instead of editing a value.
         */
        class CommandItem extends SettingItem {
            CommandItem(CarState.SettingEntry setting) {
                super(setting);
            }

            @Override
            void bindValue(SettingHolder holder, boolean selected) {
                if (setting.cmd != null) {
                    if (setting.text != null && !setting.text.equals("")) {
                        holder.summaryView.setText(setting.text);
                        holder.summaryView.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                super.bindValue(holder, selected);
            }

            @Override
            boolean toggleBoolean(View view) {
                // One command is sent directly after clearing any queued command this screen was
                // tracking. With several commands the user picks one in a radio dialog, whose OK
                // button stays disabled until a choice is made. Both paths run after a post, and
                // the tap is consumed.
                if (setting.cmd != null) {
                    if (setting.cmd.length == 1) {
                        final int cmd = setting.cmd[0];
                        CommandQueue.removeCommand(getContext(), id, cmd_process);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                cmd_process = cmd;
                                SendCommandFragment fragment = new SendCommandFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("ID", id);
                                bundle.putInt("command", cmd_process);
                                fragment.setArguments(bundle);
                                fragment.show(getActivity().getSupportFragmentManager(), BroadcastActions.SEND_COMMAND_TAG);
                            }
                        });
                    } else if (setting.cmd.length > 1) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                final RadioGroup group = new RadioGroup(getContext());
                                for (int c : setting.cmd) {
                                    CarState.Command command = carConfig.getCommand(c);
                                    if (command != null) {
                                        RadioButton rb = new RadioButton(getContext());
                                        rb.setText(command.name);
                                        // Each radio button's id is the command id, so the checked
                                        // id is the command to send.
                                        rb.setId(command.id);
                                        group.addView(rb);
                                    }
                                }
                                final MaterialDialog dlg = new MaterialDialog.Builder(getContext())
                                        .title(setting.name)
                                        .customView(group, true)
                                        .negativeText(android.R.string.cancel)
                                        .positiveText(android.R.string.ok)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                CommandQueue.removeCommand(getContext(), id, cmd_process);
                                                cmd_process = group.getCheckedRadioButtonId();
                                                SendCommandFragment fragment = new SendCommandFragment();
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("ID", id);
                                                bundle.putInt("command", cmd_process);
                                                bundle.putBundle("extra", new Bundle());
                                                fragment.setArguments(bundle);
                                                fragment.show(getActivity().getSupportFragmentManager(), BroadcastActions.SEND_COMMAND_TAG);
                                            }
                                        })
                                        .build();
                                dlg.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(RadioGroup g, int checkedId) {
                                        dlg.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                                    }
                                });
                                dlg.show();
                            }
                        });
                    }
                    return true;
                }
                return super.toggleBoolean(view);
            }
        }
    }

    /**
     * Selected section, selected row offset and first visible list position; -1 as scrollPosition
     * means none was recorded.
     */
    static class State implements Parcelable {
        int position;
        int offset;
        int scrollPosition;
        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<State> CREATOR = new Creator<State>() {
            @Override
            public State createFromParcel(Parcel in) {
                return new State(in);
            }

            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(position);
            dest.writeInt(offset);
            dest.writeInt(scrollPosition);
        }
        public State() {}

        protected State(Parcel in) {
            position = in.readInt();
            offset = in.readInt();
            scrollPosition = in.readInt();
        }
    }

    /**
     * Implemented by rows that start a child screen or dialog with this fragment as target;
     * returns true when the request code is theirs.
     */
    interface ActivityResultHandler {
        boolean handleActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface PermissionResultHandler
    {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * With unsaved changes the back press is consumed and a leave/save confirmation is shown; its
     * answer comes back under DO_BACK.
     */
    @Override
    public boolean onBackPressed() {
        if (adapter != null && adapter.hasPendingChanges()) {
            ConfirmDialog fragment = new ConfirmDialog();
            Bundle bundle = new Bundle();
            bundle.putString("State", getString(R.string.pref_changed));
            bundle.putInt("command", R.string.leave);
            bundle.putInt("neutral", R.string.save);
            fragment.setArguments(bundle);
            fragment.setTargetFragment(this, DO_BACK);
            fragment.show(getActivity().getSupportFragmentManager(), "ccode");
            return true;
        }
        return false;
    }

    /**
     * Restores every field from either the fragment arguments or the saved instance state, using
     * the keys written by onSaveInstanceState. result stays null when absent, while the other JSON
     * objects default to empty.
     */
    @Override
    void setArgs(Bundle args) {
        if (args == null) return;
        id = args.getInt("ID", 0);
        set_current = args.getString("info");
        try {
            savedState = (State) args.getParcelable("State");
        } catch (Exception e) {
            e.printStackTrace();
        }
        noList = args.getBoolean(NO_LIST);
        cmd_process = args.getInt(CMD_PROCESS);
        result = getJsonData(args, RESULT, true);
        saved = getJsonData(args, SAVED, false);
        config_values = getJsonData(args, VALUES, false);
        config_saved = getJsonData(args, SAVED_VALUES, false);
        Parcelable [] array = args.getParcelableArray(ZONES);
        if(array != null) zones = Arrays.copyOf(array, array.length, Zone[].class);
        array = args.getParcelableArray(SAVED_ZONES);
        if(array != null) saved_zones = Arrays.copyOf(array, array.length, Zone[].class);
        adv_unlock = args.getBoolean(UNLOCK);
        auth_devices = args.getInt(AUTH_DEVICES);
        upgrade = args.getString(UPGRADE);
        // Each timer group is stored under TIMERS plus its index, from "timers0" to "timers4";
        // absent groups stay null.
        for (int i = 0; i < timers.length; i++)
        {
            array = args.getParcelableArray(TIMERS + i);
            if(array != null) timers[i] = Arrays.copyOf(array, array.length, Timer[].class);
        }

        exit_after_save = args.getBoolean(EXIT_AFTER_SAVE);
        // A saved request id is looked up again. If the request no longer exists the save is
        // treated as finished and the screen leaves when it was meant to; otherwise the progress
        // dialog is reattached.
        int savingReq = args.getInt(SAVING_REQ, -1);
        if (savingReq != -1) {
            savingRequest = WebSocketManager.getInstance().getRequest(savingReq);
            if (savingRequest == null) {
                if (exit_after_save) getActivity().onBackPressed();
                return;
            }
            showSaving();
        }
    }

    /**
     * Arguments are parsed at once by setArgs; a null bundle is ignored.
     */
    @Override
    public void setArguments (Bundle args)
    {
        if (args != null)
            setArgs(args);
    }

    /**
     * Parses the JSON string stored under key; a missing or unparsable value gives null when
     * canBeNull, or an empty object otherwise.
     */
    JSONObject getJsonData(Bundle bundle, String key, boolean canBeNull)
    {
        String value = bundle.getString(key);
        if (value != null) {
            try {
                return new JSONObject(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return canBeNull ? null : new JSONObject();
    }

    @Override
    int id() {
        return id;
    }

    /**
     * Starts a "settings" request for this vehicle; both callbacks are forwarded, and they switch
     * to the UI thread themselves.
     */
    void load() {
        request = new WebSocketManager.KeyedRequest("settings", id, null);
        request.setListener(new WebSocketManager.RequestListener() {
            @Override
            public void onRequestError(WebSocketManager.Request req, final String error, int code) {
                requestError(req, error, code);
            }

            @Override
            public void onRequestResult(final WebSocketManager.Request req, final JSONObject response) {
                requestResult(req, response);
            }
        });
        request.start();
    }

    /**
     * Used by the refresh mechanism: it cancels any load in progress and hides the list until
     * onResult reattaches it. A request with client info is sent instead.
     */
    @Override
    WebSocketManager.Request createRequest() {
        if (inCreate) return null;
        if (request != null) {
            request.cancel();
            request = null;
        }
        noList = true;
        return new WebSocketManager.KeyedRequest("settings", id, new CapsJob.ClientInfo());
    }

    /**
     * Refresh result: the list is shown again and the reply is handled like a normal load.
     */
    @Override
    void onResult(JSONObject result) {
        noList = false;
        requestResult(null, result);
        setList(adapter);
    }

    /**
     * Shows a modal progress dialog and listens on savingRequest. The request is cleared first in
     * both callbacks so it is not saved with the instance state. On success the reply and its caps
     * are applied to CarState and saved, and saveConfig resets all baselines.
     */
    void showSaving()
    {
        final Dialog dialog = new MaterialDialog.Builder(getContext()).content(R.string.saving).progress(true, 0).build();
        dialog.show();
        savingRequest.setListener(new WebSocketManager.RequestListener() {
            @Override
            public void onRequestError(WebSocketManager.Request req, final String error, int code) {
                savingRequest = null;
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        dialog.dismiss();
                        Toast.makeText(getContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onRequestResult(final WebSocketManager.Request req, final JSONObject response) {
                savingRequest = null;
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        dialog.dismiss();
                        try {
                            CarState carState = CarState.get(id);
                            ConfigStore.update(carState, response);
                            // A reply without "caps" throws here; the exception is logged, and
                            // saveConfig is then skipped for that reply.
                            ConfigStore.update(carState, response.getJSONObject("caps"));
                            CarState.save();
                            saveConfig();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (exit_after_save)
                            getActivity().onBackPressed();
                    }
                });
            }
        });
    }

    static final String NAME = "name";

    /**
     * Request codes that tell child results apart in onActivityResult and the item handlers.
     */
    private static final int DO_UNLOCK = 1;
    private static final int DO_PICKER = 2;
    private static final int DO_BACK = 3;
    private static final int DO_ZONE = 4;
    private static final int DO_TIMER = 5;
    private static final String PHONE_KEY = "phone";
    static final int NOTIFY_ON = 1;
    static final int NOTIFY_NAME = 8;
    private static final int DO_NOTIFY = 6;
    /**
     * Size of a new zone, converted to pixels in ZoneItem.toggleBoolean through the map ground
     * resolution.
     */
    private static final int NEW_ZONE_SIZE = 100;

    /**
     * On the UI thread it clears the pending load and refreshes sections so the loading state
     * ends. An "Auth error" replaces this screen with a login screen flagged to delete and go
     * back; any other error shows a toast.
     */
    public void requestError(WebSocketManager.Request req, final String error, int code) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                request = null;
                adapter.refreshSections();
                if ("Auth error".equals(error)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("ID", id);
                    bundle.putString("device", carConfig.getDeviceid());
                    bundle.putBoolean("delete", true);
                    bundle.putBoolean("Back", true);
                    ContainerActivity activity = (ContainerActivity)getActivity();
                    LoginFragment fragment = new LoginFragment();
                    fragment.setArgs(bundle);
                    activity.replaceFragment(fragment);
                } else
                    Toast.makeText(getContext(), R.string.connection_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Applies a load reply on the UI thread. Caps in the reply rebuild the adapter. Server values
     * are parsed into SavedSettings, the saved baseline is reset, and zones are copied into a
     * separate baseline.
     */
    public void requestResult(WebSocketManager.Request req, final JSONObject response) {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                request = null;
                result = response;
                try {
                    if (result.has("caps")) {
                        CapsJob.updateCaps((JSONObject) result.get("caps"), id);
                        reloadAdapter();
                    }
                } catch (Exception  e)
                {
                    Utils.logError(e);
                }
                SavedSettings ss = new SavedSettings();
                ConfigStore.update(ss, result);
                if (ss.auth_devices != 0) auth_devices = ss.auth_devices;
                if (ss.upgrade != null) upgrade = ss.upgrade;
                saved = new JSONObject();
                zones = ss.zones;
                if (zones != null) {
                    saved_zones = new Zone[zones.length];
                    for (int i = 0; i < zones.length; i++)
                        saved_zones[i] = new Zone(zones[i]);
                }
                if (ss.timers != null) {
                    int tz;
                    Calendar cal = Calendar.getInstance();
                    TimeZone timeZone = cal.getTimeZone();
                    // tz is the local raw offset minus the offset the server reported, in minutes.
                    // For example local UTC+3 (180) against 120 gives 60.
                    tz = timeZone.getRawOffset() / 60000 - ss.tz;
                    ArrayList timersList1 = new ArrayList();
                    ArrayList timersList2 = new ArrayList();
                    ArrayList timersList3 = new ArrayList();
                    CarState.Timer [] caps_timers = carConfig.getTimers();
                    for (Timer t: ss.timers) {
                        // Only repeating timers are shifted. For example 23:30 with tz 60 gives
                        // 1470 minutes, past 1440, so it becomes 00:30 on the next day.
                        if (t.time == 0) {
                            if (tz != 0) {
                                int y = t.hour * 60 + t.min + tz;
                                int ofs = 0;
                                if (y < 0) {
                                    y += 24 * 60;
                                    ofs = -1;
                                }
                                if (y >= 24 * 60) {
                                    y -= 24 * 60;
                                    ofs = 1;
                                }
                                t.min = y % 60;
                                t.hour = y / 60;
                                // Moving back a day rotates the 7-bit day mask right, with bit 0
                                // wrapping to bit 6 (1 becomes 64). Moving forward rotates left,
                                // with bit 6 wrapping to bit 0 (64 becomes 1).
                                if (ofs < 0)
                                    t.day = (t.day >> 1) | ((t.day & 1) << 6);
                                else if (ofs > 0)
                                    t.day = (t.day << 1) & 127 | ((t.day & 64)>> 6 );
                            }
                        }
                        if (t.period != 7)
                            t.day = 0;
                        // Timers are sorted by the type of the caps timer with the same command
                        // id: type 1 goes to group 0 and other types to group 2. Timers with no
                        // matching caps timer are kept in group 4 so save() can send them back.
                        boolean accept = false;
                        for (CarState.Timer ct: caps_timers) {
                            if (ct.id == t.cmd) {
                                if (ct.type == 1)
                                    timersList1.add(t);
                                else
                                    timersList2.add(t);
                                accept = true;
                                break;
                            }
                        }
                        if (!accept) timersList3.add(t);
                    }
                    // Groups 1 and 3 get copies, not the same objects, so edits in groups 0 and 2
                    // show up as differences.
                    timers[0] = new Timer[timersList1.size()];
                    timersList1.toArray(timers[0]);
                    timers[1] = new Timer[timersList1.size()];
                    for (int i = 0; i < timersList1.size(); i++) {
                        timers[1][i] = new Timer(timers[0][i]);
                    }
                    timers[2] = new Timer[timersList2.size()];
                    timersList2.toArray(timers[2]);
                    timers[3] = new Timer[timersList2.size()];
                    for (int i = 0; i < timersList2.size(); i++) {
                        timers[3][i] = new Timer(timers[2][i]);
                    }
                    timers[4] = new Timer[timersList3.size()];
                    timersList3.toArray(timers[4]);
                }
                adapter.refreshSections();
            }
        });
    }

    /**
     * Builds a payload of changes only: the name if it differs, each server key whose current
     * value differs from its first-seen value, and the full zone or timer lists when any of them
     * changed. An empty payload only applies local preferences.
     */
    void save() {
        if (!adapter.hasPendingChanges()) {
            Toast.makeText(getContext(), R.string.pref_not_changed, Toast.LENGTH_LONG).show();
            return;
        }
        Utils.trackEvent("settings_save");

        try {
            JSONObject data = new JSONObject();
            if (config_saved.has(NAME)) {
                if (!config_saved.get(NAME).equals(config_values.get(NAME)))
                    data.put(NAME, config_values.get(NAME));
            }
            if (result != null) {
                JSONArray names = saved.names();
                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {
                        String key = names.getString(i);
                        // Every key in saved was written by setValue, which also stored it in
                        // result, so the lookup finds it.
                        Object result_value = result.get(key);
                        if (!result_value.equals(saved.get(key))) {
                            data.put(key, result_value);
                        }
                    }
                }
            }
            if (adapter.hasChangedZones()) {
                SavedSettings ss = new SavedSettings();
                ss.zones = zones;
                JSONObject json = (JSONObject) ConfigStore.saveJson(ss);
                data.put(SettingsFragment.ZONES, json.get(SettingsFragment.ZONES));
            }
            if (adapter.hasChangedTimers()) {
                SavedSettings ss = new SavedSettings();
                // Timers are sent as one list in the order group 0, group 2, group 4.
                ss.timers = ArrayUtils.addAll(ArrayUtils.addAll(timers[0], timers[2]), timers[4]);
                JSONObject json = (JSONObject) ConfigStore.saveJson(ss);
                data.put(SettingsFragment.TIMERS, json.get(SettingsFragment.TIMERS));
            }
            if (data.length() == 0) {
                saveConfig();
                return;
            }
            // Context sent with every save: device id, raw UTC offset in minutes, time zone id, an
            // app code and the language.
            data.put("device", DeviceInfo.getDeviceId());
            Calendar cal = Calendar.getInstance();
            TimeZone timeZone = cal.getTimeZone();
            int tz = timeZone.getRawOffset() / 60000;

            data.put("tz", tz);
            data.put("timezone", timeZone.getID());
            data.put("app", 8);
            data.put("lang", Locale.getDefault().getLanguage());
            savingRequest = new WebSocketManager.KeyedRequest("set", id, data);
            showSaving();
            savingRequest.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects local preferences whose value differs from their baseline, then clears both maps so
     * values are read again from CarState. The timer and zone baselines are reset to copies of the
     * current data. Changes are applied to carConfig, announced and persisted only when there are
     * any.
     */
    void saveConfig()
    {
        JSONObject data = new JSONObject();
        try {
            JSONArray names = config_values.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.getString(i);
                    Object new_value = config_values.get(key);
                    // Every key in config_values has a baseline, since each reader seeds both maps
                    // together.
                    Object old_value = config_saved.get(key);
                    if (!old_value.equals(new_value)) {
                        data.put(key, new_value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        config_saved = new JSONObject();
        config_values = new JSONObject();
        if (timers != null && timers[0] != null) {
            timers[1] = new Timer[timers[0].length];
            for (int i = 0; i < timers[0].length; i++) {
                timers[1][i] = new Timer(timers[0][i]);
            }
            timers[3] = new Timer[timers[2].length];
            for (int i = 0; i < timers[2].length; i++) {
                timers[3][i] = new Timer(timers[2][i]);
            }
        }
        if (zones != null) {
            saved_zones = new Zone[zones.length];
            for (int i = 0; i < zones.length; i++)
                saved_zones[i] = new Zone(zones[i]);
        }
        else
            saved_zones = null;
        saved = new JSONObject();
        if (data.length() > 0) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
            ConfigStore.update(carConfig, data);
            manager.sendBroadcast(new Intent(BroadcastActions.CONFIG_CHANGED));
            Intent intent = new Intent(BroadcastActions.CAR_CHANGED);
            intent.putExtra("ID", id);
            // CONFIG_CHANGED goes over the local broadcast manager, while CAR_CHANGED is a system
            // broadcast limited to this package.
            intent.setPackage(getContext().getPackageName());
            getContext().sendBroadcast(intent);
            CarState.save();
        }
        PermanentNotificationService.refresh(getContext(), -1);
    }

    /**
     * Rebuilds every section after caps change, because the available settings and commands may
     * differ. The selected section, row and first visible position are remembered first, then
     * restored after rebuilding.
     */
    void reloadAdapter()
    {
        try {
            int selectedSection = adapter.selectedSection;
            int selectedItem = adapter.selectedItem;
            RecyclerView recyclerView = getList();
            int scrollPosition = -1;
            if (recyclerView != null) {
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                scrollPosition = llm.findFirstVisibleItemPosition();
            }
            // Clearing the selection before clear() keeps the adapter from referring to items that
            // are about to be removed.
            adapter.selectItem(null, -1, -1);
            adapter.settingEntries = carConfig.getSettings();
            adapter.clear();
            adapter.addSections(getContext());
            adapter.selectItem(null, selectedSection, selectedItem);
            if (scrollPosition != -1) {
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                llm.scrollToPosition(scrollPosition);
            }
        } catch (Exception e)
        {
            Utils.logError(e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_commands, menu);
        menu.removeItem(R.id.action_add);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.action_apply:
                save();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter survives view destruction, so it and the initial load are created only once per
     * fragment instance. Saved selection and a requested setting id are applied after the list is
     * attached. A receiver for command progress and caps changes stays registered until
     * onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inCreate makes createRequest return null while the superclass builds the view.
        inCreate = true;
        viewCurrent = super.onCreateView(inflater, container, savedInstanceState);
        inCreate = false;

        if (savedInstanceState != null)
            setArgs(savedInstanceState);
        else Utils.trackEvent("settings_open");
        getActivity().setTitle(R.string.settings);

        carConfig = CarState.get(id);

        // Vehicles with admin access added skip the unlock dialog for advanced sections.
        if (carConfig.isAdd_admin()) adv_unlock = true;

        if (adapter == null) {
            adapter = new SettingsAdapter();
            if (result == null) load();
        }
        if (!noList) setList(adapter);
        if (savedState != null) {
            adapter.selectItem(null, savedState.position, savedState.offset);
            if (savedState.scrollPosition != -1) {
                final RecyclerView recyclerView = getList();
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                llm.scrollToPosition(savedState.scrollPosition);
            }
            savedState = null;
        }
        if (set_current != null) {
            try {
                adapter.selectItemById(set_current);
            } catch (Exception e) {
                Utils.logError(e);
            }
            set_current = null;
        }
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int id = intent.getIntExtra("ID", 0);
                String action = intent.getAction();
                // Only progress for the tracked command on this vehicle is handled: the dialog is
                // shown while the command is queued and closed once it is gone.
                if ("command".equals(action)) {
                    int process = intent.getIntExtra("command", 0);
                    if (id == SettingsFragment.this.id && process == cmd_process) {
                        if (CommandQueue.hasCommand(id, process)) {
                            showProgressCmd();
                        }
                        else {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            cmd_process = 0;
                        }
                    }
                }
                if (CapsJob.CAPS_CHANGED.equals(intent.getAction())) reloadAdapter();
            }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter = new IntentFilter(BroadcastActions.COMMAND);
        intentFilter.addAction(CapsJob.CAPS_CHANGED);
        manager.registerReceiver(broadcastReceiver, intentFilter);
        // After a rotation or restore, a command still queued gets its progress dialog back.
        if (cmd_process != 0 && CommandQueue.hasCommand(id, cmd_process)) {
            showProgressCmd();
        }
        SettingsStore.get().updateSettings();
        return viewCurrent;
    }

    /**
     * At most one progress dialog exists; dismissing it, by the user or by the receiver, stops
     * tracking the command.
     */
    void showProgressCmd()
    {
        if(progressDialog != null) return;
        CarState.Command command = CarState.get(id).getCommand(cmd_process);
        if (command != null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(command.name);
            progressDialog.show();
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    progressDialog = null;
                    cmd_process = 0;
                }
            });
        }
    }

    /**
     * Selection and scroll are kept in savedState because the adapter outlives the view; they are
     * not kept while the list is hidden.
     */
    @Override
    public void onDestroyView() {
        if (adapter != null && !noList) {
            savedState = new State();
            savedState.position = adapter.selectedSection;
            savedState.offset = adapter.selectedItem;
            savedState.scrollPosition = -1;
            RecyclerView recyclerView = getList();
            if (recyclerView != null) {
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                savedState.scrollPosition = llm.findFirstVisibleItemPosition();
            }
        }
        viewCurrent = null;
        if (request != null) request.cancel();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }

    /**
     * Writes everything setArgs reads back, including unsaved edits, baselines, all five timer
     * groups and the id of a save in progress.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ID", id);
        if (adapter != null) {
            State state = new State();
            state.position = adapter.selectedSection;
            state.offset = adapter.selectedItem;
            state.scrollPosition = -1;
            RecyclerView recyclerView = getList();
            if (recyclerView != null) {
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                state.scrollPosition = llm.findFirstVisibleItemPosition();
            }
            outState.putParcelable("State", state);
        }
        outState.putInt(CMD_PROCESS, cmd_process);
        outState.putBoolean(NO_LIST, noList);

        if(result != null) outState.putString(RESULT, result.toString());
        if(saved != null) outState.putString(SAVED, saved.toString());
        if(config_values != null) outState.putString(VALUES, config_values.toString());
        if(config_saved != null) outState.putString(SAVED_VALUES, config_saved.toString());

        if(zones != null) outState.putParcelableArray(ZONES, zones);
        if(saved_zones != null) outState.putParcelableArray(SAVED_ZONES, saved_zones);
        for (int i = 0; i < timers.length; i++) {
            if (timers[i] != null) outState.putParcelableArray(TIMERS + i, timers[i]);
        }
        outState.putBoolean(UNLOCK, adv_unlock);
        outState.putInt(AUTH_DEVICES, auth_devices);
        if (upgrade != null) outState.putString(UPGRADE, upgrade);
        if (savingRequest != null)
            outState.putInt(SAVING_REQ, WebSocketManager.getInstance().getRequestId(savingRequest));
        outState.putBoolean(EXIT_AFTER_SAVE, exit_after_save);
    }
}
