/*
 * Drives the car settings screen, the output diagram editor and the local unit links (a unit set
 * directly as DiagramService.link, USB and Bluetooth LE) under Robolectric, against a CarServer
 * started before each test and shut down after it. Each settings test seeds car 0's stored state
 * with seedCar, opens SettingsFragment with openSettings and finds rows with the row helpers. It
 * then asserts on what the server received under "set" or "diagram", or on the screen that
 * followed. The device tests back DiagramService with an AlarmUnit holding a 32-byte image and
 * call its onStartCommand by hand through deliverStarted, because Robolectric records started
 * services without running them. Between clicks, TestEnv.idle or idleUntil lets posted work finish
 * before the next step looks at the screen.
 */
package ru.lanmezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.InputStream;
import java.util.Arrays;
import java.util.function.Predicate;

import ru.lanmezo.stub.AlarmUnit;
import ru.lanmezo.stub.CarServer;

/** Car settings, output diagram and the local device, hosted in ContainerActivity as the app hosts them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A new server for every test, so requests recorded by server.last never leak from one test
     * into the next.
     */
    CarServer server;
    /**
     * The one car registered on the server; seedCar copies its key, login and deviceid into car 0,
     * and tests write its settings and diagram JSON to shape the server's replies.
     */
    CarServer.Car car;

    /**
     * Runs before each test, so every test starts with exactly one registered car.
     */
    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        car = server.addCar("user", "secret");
    }

    /**
     * Shuts the server down even when a test fails, so the next test can start its own.
     */
    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** car 0 logged in at the stand-in, with these CarState fields */
    void seedCar(Object... fields) throws Exception {
        // Starts from the server car's credentials; a pair in fields with the same name, such as
        // "key" or "deviceid", replaces the value put here, because JSONObject.put overwrites.
        JSONObject json = new JSONObject().put("key", car.key).put("login", car.login).put("deviceid", car.deviceid);
        // Fields are read as name, value pairs; an odd count makes fields[i + 1] run past the end,
        // and a name that is not a String throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2)
            json.put((String) fields[i], fields[i + 1]);
        // The JSON is applied onto slot 0, which is the ID every test passes to the screens it
        // hosts.
        ConfigStore.update(CarState.create(0), json);
        // Makes car 0 the only stored car id.
        SettingsStore.get().setIds(new int[]{0});
    }

    /**
     * Builds a JSON object from alternating name and value arguments, under the same pairing rule
     * as seedCar; it describes settings, timers, commands and preset steps.
     */
    static JSONObject setting(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2)
            o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * The screen is hosted the way the app hosts it, with ID 0 pointing at the car seeded above.
     */
    SettingsFragment openSettings() throws Exception {
        ContainerActivity a = AccountTest.host(ContainerActivity.class, SettingsFragment.class, AccountTest.args("ID", 0));
        SettingsFragment f = (SettingsFragment) AccountTest.screen(a);
        // First waits until the fragment has actually asked the server for "settings", then for
        // the reply to be stored in result; waiting on result alone could pass on an earlier
        // value.
        TestEnv.idleUntil(() -> server.last("settings") != null);
        TestEnv.idleUntil(() -> f.result != null);
        // the list is rebuilt in what the reply posts
        TestEnv.idle();
        return f;
    }

    /** the list row showing this setting item (or item or section, by its title) */
    static View row(RefreshFragment f, String key) {
        // Operator precedence groups this as: a SettingItem whose setting id matches, or whose
        // title matches, or else a SectionItem whose title matches; a SettingItem with a null
        // setting can still match by title.
        return row(f, tag -> tag instanceof SettingsAdapter.SettingItem && (((SettingsAdapter.SettingItem) tag).setting != null
                && key.equals(((SettingsAdapter.SettingItem) tag).setting.id) || key.equals(((SettingsAdapter.SettingItem) tag).title))
                || tag instanceof SettingsAdapter.SectionItem && key.equals(((SettingsAdapter.SectionItem) tag).title));
    }

    /** the list row whose item passes the test, scrolling the list as needed */
    static View row(RefreshFragment f, Predicate<Object> item) {
        // RecyclerView only has views for rows in its laid-out window, so each adapter position is
        // scrolled to and the list laid out by hand before its children are searched.
        RecyclerView list = f.getList();
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            // Measures at the list's own size with EXACTLY specs, so the layout below binds the
            // rows around the scrolled position without waiting for a drawn frame.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(0, 0, list.getWidth(), list.getHeight());
            // Matches on the view tag, which is the adapter item bound to that row; the first
            // child that passes wins.
            for (int i = 0; i < list.getChildCount(); i++)
                if (item.test(list.getChildAt(i).getTag()))
                    return list.getChildAt(i);
        }
        // Reached when no position in the adapter yields a matching child, failing the test at the
        // lookup itself.
        throw new AssertionError("no row");
    }

    /**
     * Reads the text of one TextView inside a row, such as the summary or the note.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void settingChangedAsksBeforeLeavingAndSavesWithSet() throws Exception {
        // Server value true, so the click below flips auth_x to false locally without sending it
        // yet.
        seedCar("settings", new JSONArray().put(setting("id", "auth_x", "name", "X")));
        car.settings.put("auth_x", true);
        SettingsFragment f = openSettings();
        row(f, "auth_x").performClick();
        TestEnv.idle();

        // With an unsaved change, pressing back must not leave; a ConfirmDialog under the tag
        // "ccode" is expected instead.
        f.getActivity().onBackPressed();
        TestEnv.idle();
        assertTrue(f.getParentFragmentManager().findFragmentByTag("ccode") instanceof ConfirmDialog);

        // Apply sends the pending change: the "set" request carries auth_x false, and the server's
        // copy is later seen as false too.
        shadowOf(f.getActivity()).clickMenuItem(R.id.action_apply);
        TestEnv.idleUntil(() -> server.last("set") != null);
        assertFalse(server.last("set").getBoolean("auth_x"));
        TestEnv.idleUntil(() -> !car.settings.optBoolean("auth_x"));
    }

    @Test
    public void zoneAddedAndSaved() throws Exception {
        // No extra fields, so car 0 holds only the credentials, and the server's zone list is set
        // to empty.
        seedCar();
        car.settings.put("zones", new JSONArray());
        SettingsFragment f = openSettings();
        // The zones section is found by its title and opened before its rows exist in the list.
        row(f, f.getString(R.string.zones)).performClick();
        TestEnv.idle();
        // The only ZoneItem in an empty zone list is taken as the entry that opens ZoneFragment
        // for a new zone.
        row(f, tag -> tag instanceof SettingsFragment.SettingsAdapter.ZoneItem).performClick();
        TestEnv.idleUntil(() -> AccountTest.screen((ContainerActivity) f.getActivity()) instanceof ZoneFragment);
        ContainerActivity a = (ContainerActivity) f.getActivity();
        // Applying in ZoneFragment returns to the settings list; only the second apply, from the
        // settings screen, sends "set".
        AccountTest.type(a, R.id.zone_name, "Home");
        shadowOf(a).clickMenuItem(R.id.action_apply);
        TestEnv.idleUntil(() -> AccountTest.screen(a) == f && f.getList() != null);

        shadowOf(a).clickMenuItem(R.id.action_apply);
        TestEnv.idleUntil(() -> server.last("set") != null);
        // The new zone is the first element of the saved zones array because the list started
        // empty.
        assertEquals("Home", server.last("set").getJSONArray("zones").getJSONObject(0).getString("name"));
    }

    // a timer added beside the car's one-shot timer; both saved
    @Test
    public void timerAddedWithItsDayAndSaved() throws Exception {
        // Command 40 is offered as a type 1 timer named Autostart, and the server already holds
        // one timer for it.
        seedCar("settings", new JSONArray().put(setting("id", "az_time", "name", "Warm-up")),
                "timers", new JSONArray().put(setting("id", 40, "type", 1, "name", "Autostart")));
        // One day ahead in milliseconds (86400000), so the existing timer stays in the future; its
        // time must come back unchanged at index 0.
        long once = System.currentTimeMillis() + 86400000L;
        car.settings.put("timers", new JSONArray().put(setting("cmd", 40, "period", 0, "time", once)));
        SettingsFragment f = openSettings();
        row(f, f.getString(R.string.schedules)).performClick();
        TestEnv.idle();
        // Index 0 is the existing timer, so the item at index 1 is the entry that opens
        // TimerFragment for the added timer.
        row(f, tag -> tag instanceof SettingsFragment.SettingsAdapter.TimerItem && ((SettingsFragment.SettingsAdapter.TimerItem) tag).index == 1).performClick();
        ContainerActivity a = (ContainerActivity) f.getActivity();
        TestEnv.idleUntil(() -> AccountTest.screen(a) instanceof TimerFragment);
        // Ticks the first day button in TimerFragment.days, which turns the new timer into a
        // weekly one.
        a.findViewById(TimerFragment.days[0]).performClick();
        shadowOf(a).clickMenuItem(R.id.action_apply);
        TestEnv.idleUntil(() -> AccountTest.screen(a) == f && f.getList() != null);

        shadowOf(a).clickMenuItem(R.id.action_apply);
        TestEnv.idleUntil(() -> server.last("set") != null);
        // The one-shot timer keeps its place and time; the added timer follows it at index 1.
        assertEquals(once, server.last("set").getJSONArray("timers").getJSONObject(0).getLong("time"));
        JSONObject timer = server.last("set").getJSONArray("timers").getJSONObject(1);
        assertEquals(40, timer.getInt("cmd"));
        // Period 7 with exactly one day bit set in "day", from the single day button clicked
        // above.
        assertEquals(7, timer.getInt("period"));
        assertEquals(1, Integer.bitCount(timer.getInt("day")));
    }

    @Test
    public void notificationFlagsKeptAndChannelsOpenSystemSettings() throws Exception {
        seedCar();
        // a reply without timers
        car.settings.remove("timers");
        SettingsFragment f = openSettings();
        row(f, f.getString(R.string.notifications)).performClick();
        TestEnv.idle();
        // A row looked up by a raw string resource id; clicking it must start the system's per-app
        // notification settings.
        row(f, f.getString(2131886530)).performClick();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(f.getActivity()).getNextStartedActivity().getAction());

        // The first NotifyItem opens a multi-choice dialog under the tag "NOTIFY".
        row(f, tag -> tag instanceof SettingsFragment.SettingsAdapter.NotifyItem).performClick();
        TestEnv.idle();
        MaterialDialog dialog = (MaterialDialog) ((DialogFragment) f.getParentFragmentManager().findFragmentByTag("NOTIFY")).getDialog();
        // Choices 0 and 1 are checked and confirmed; after apply, car 0's stored notify_name flag
        // reads true.
        dialog.setSelectedIndices(new Integer[]{0, 1});
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(f.getActivity()).clickMenuItem(R.id.action_apply);
        TestEnv.idle();
        assertTrue(CarState.get(0).isNotify_name());
    }

    // the event filter, from the notifications section; the types checked are saved
    @Test
    public void eventFilterFromTheNotificationsSaved() throws Exception {
        // Event types and events come from the car's capabilities, which the filter screen lists.
        seedCar("event_types", car.caps.getJSONArray("event_types"), "events", car.caps.getJSONArray("events"));
        // Type 2 is already filtered, so checking the row at position 1 below must give [1,2] in
        // the saved array.
        car.settings.put("filter_events", new JSONArray().put(2));
        SettingsFragment f = openSettings();
        row(f, f.getString(R.string.notifications)).performClick();
        TestEnv.idle();
        row(f, f.getString(R.string.event_filter)).performClick();
        TestEnv.idle();
        EventFilterFragment filter = (EventFilterFragment) AccountTest.screen((ContainerActivity) f.getActivity());
        TestEnv.idleUntil(() -> filter.getList() != null);
        eu.davidea.flexibleadapter.FlexibleAdapter adapter = (eu.davidea.flexibleadapter.FlexibleAdapter) filter.getList().getAdapter();
        assertTrue(adapter.getItem(1) instanceof EventFilterFragment.EventTypeItem); // "Door opened" under the first level

        // Waits for a drawn frame and a view holder at position 1 before clicking it, since the
        // view does not exist until the list is laid out.
        TestEnv.idleUntil(() -> DataScreensTest.frame() && filter.getList().findViewHolderForAdapterPosition(1) != null);
        filter.getList().findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(filter.getActivity()).clickMenuItem(R.id.action_apply);
        TestEnv.idleUntil(() -> server.last("set") != null);
        assertEquals("[1,2]", server.last("set").getJSONArray("filter_events").toString());
    }

    @Test
    public void controlCommandSentFromItsRow() throws Exception {
        // The row lists command 1 in its "cmd" array, and the car's command capabilities are
        // copied in so that command can be looked up.
        seedCar("settings", new JSONArray().put(setting("id", "auth_arm", "name", "Arm", "cmd", new JSONArray().put(1))),
                "cmd", car.caps.getJSONArray("cmd"));
        SettingsFragment f = openSettings();
        row(f, "auth_arm").performClick();
        // The click must queue command 1 for car 0; the progress dialog then stays up while the
        // command runs.
        TestEnv.idleUntil(() -> CommandQueue.hasCommand(0, 1));
        TestEnv.idle();
        // in progress until the command is done
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
    }

    @Test
    public void versionRowOffersTheCheckCommand() throws Exception {
        // A 30-character device id and one command, 100, named for checking the version.
        seedCar("deviceid", "0123456789012345678901234ABCDE",
                "cmd", new JSONArray().put(setting("id", 100, "name", "Check version", "inet", 100)));
        SettingsFragment f = openSettings();
        row(f, f.getString(R.string.version)).performClick();
        TestEnv.idle();
        ErrorFragment check = (ErrorFragment) f.getParentFragmentManager().findFragmentByTag("error");
        // The info shows the first five and last five characters of the device id with the middle
        // masked: 01234-*****-ABCDE.
        assertEquals(f.getString(R.string.c_code) + ":\n01234-*****-ABCDE", check.getArguments().getString("info"));
        ((MaterialDialog) check.getDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the dialog starts NotificationService with ACTION_COMMAND and command 100 as
        // an extra.
        Intent started = shadowOf(f.getActivity()).getNextStartedService();
        assertEquals(NotificationService.ACTION_COMMAND, started.getAction());
        assertEquals(100, started.getIntExtra("command", 0));
    }

    @Test
    public void authErrorOpensLogin() throws Exception {
        // Overrides the key copied from car.key, so the stored key no longer matches the one the
        // server registered.
        seedCar("key", "stale");
        ContainerActivity a = AccountTest.host(ContainerActivity.class, SettingsFragment.class, AccountTest.args("ID", 0));
        // The settings screen is expected to be replaced by LoginFragment inside the same
        // activity.
        TestEnv.idleUntil(() -> AccountTest.screen(a) instanceof LoginFragment);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void rowsShowLabelNoteAndZeroText() throws Exception {
        // Values use "value:label" entries separated by "|", with an optional third part shown as
        // the row's note.
        seedCar("settings", new JSONArray()
                .put(setting("id", "auth_mode", "name", "Mode", "values", "0:Off|1:On:Needs wiring"))
                .put(setting("id", "auth_time", "name", "Time", "min", 5, "max", 30, "unit", "min", "zero", "Never"))
                .put(setting("id", "x_mode", "name", "Extra", "values", "0:Off|1:On")));
        // auth_mode 1 selects "On" with its note; auth_time 5 equals its min, and the row shows
        // the zero text "Never" instead of a number.
        car.settings.put("auth_mode", 1).put("auth_time", 5).put("x_mode", 0);
        SettingsFragment f = openSettings();
        View mode = row(f, "auth_mode");
        assertEquals("On", text(mode, R.id.layout_summary));
        assertEquals("Needs wiring", text(mode, R.id.layout_note));
        assertEquals("Never", text(row(f, "auth_time"), R.id.layout_summary));
        // the only setting of its group
        row(f, f.getString(2131886240)).performClick();
        TestEnv.idle();
        View extra = row(f, "x_mode");
        assertTrue(extra.isShown() && extra.getGlobalVisibleRect(new android.graphics.Rect()));
        assertEquals("Off", text(extra, R.id.layout_summary));
    }

    // opened at a setting: its row is open for editing
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void openedAtASettingItsRowIsOpen() throws Exception {
        // An "input" setting with a range of 5 to 30 and a stored value of 10.
        seedCar("settings", new JSONArray().put(setting("id", "auth_limit", "name", "Limit", "type", "input", "min", 5, "max", 30)));
        car.settings.put("auth_limit", 10);
        // The extra "info" names the setting to open at, so no click is needed for its entry field
        // to show.
        ContainerActivity a = AccountTest.host(ContainerActivity.class, SettingsFragment.class, AccountTest.args("ID", 0, "info", "auth_limit"));
        SettingsFragment f = (SettingsFragment) AccountTest.screen(a);
        TestEnv.idleUntil(() -> f.result != null);
        TestEnv.idle();
        // The fixed screen size in @Config makes the visibility check below depend on the row's
        // position, not on a zero-sized window.
        View entry = row(f, "auth_limit").findViewById(R.id.layout_entry);
        assertTrue(entry != null && entry.isShown() && entry.getGlobalVisibleRect(new android.graphics.Rect()));
    }

    @Test
    public void typedValueCheckedAgainstMinAndMaxThenSaved() throws Exception {
        // Same input setting as above, edited by hand this time.
        seedCar("settings", new JSONArray().put(setting("id", "auth_limit", "name", "Limit", "type", "input", "min", 5, "max", 30)));
        car.settings.put("auth_limit", 10);
        SettingsFragment f = openSettings();
        row(f, "auth_limit").performClick();
        TestEnv.idle();
        EditText entry = row(f, "auth_limit").findViewById(R.id.layout_entry);
        com.google.android.material.textfield.TextInputLayout input = row(f, "auth_limit").findViewById(R.id.input_layout);
        // 40 is above max 30, so the layout shows msg_enter_int filled with the bounds 5 and 30.
        entry.setText("40");
        assertEquals(String.format(f.getString(R.string.msg_enter_int), 5, 30), input.getError().toString());
        // 20 lies within 5 to 30 and clears the error; it is the value sent with "set".
        entry.setText("20");
        assertEquals(null, input.getError());

        shadowOf(f.getActivity()).clickMenuItem(R.id.action_apply);
        TestEnv.idleUntil(() -> server.last("set") != null);
        assertEquals(20, server.last("set").getInt("auth_limit"));
    }

    @Test
    public void diagnosticsAndAdvancedUnlockWithDeviceCode() throws Exception {
        // "diagram" and "channels" flags enable the diagnostic and advanced rows, and the device
        // id supplies the unlock code.
        seedCar("diagram", true, "channels", true, "deviceid", "0123456789012345678901234ABCDE",
                "settings", new JSONArray().put(setting("id", "adv_gain", "name", "Gain")));
        car.settings.put("adv_gain", 7);
        SettingsFragment f = openSettings();
        row(f, f.getString(R.string.diagnostic)).performClick();
        TestEnv.idle();
        DialogFragment unlock = (DialogFragment) f.getParentFragmentManager().findFragmentByTag("ccode");
        // The code asked for is the last five characters of the device id.
        assertEquals("ABCDE", unlock.getArguments().getString("ccode"));

        ((EditText) unlock.getDialog().findViewById(R.id.captcha_text)).setText("ABCDE");
        // Typing the code is enough to open DiagramFragment; no button is pressed.
        ContainerActivity a = (ContainerActivity) f.getActivity();
        TestEnv.idleUntil(() -> AccountTest.screen(a) instanceof DiagramFragment);

        // once unlocked, the advanced channels open at once
        a.onBackPressed();
        TestEnv.idleUntil(() -> AccountTest.screen(a) == f && f.getList() != null);
        // After the unlock above, the advanced row opens FlexibleFragment without asking for the
        // code again.
        row(f, f.getString(R.string.advanced)).performClick();
        TestEnv.idleUntil(() -> AccountTest.screen(a) instanceof FlexibleFragment);
        // The first device row shows the setting's name and the value the server holds for
        // adv_gain.
        View gain = ((RecyclerView) a.findViewById(R.id.devices)).getChildAt(0);
        assertEquals("Gain", text(gain, R.id.layout_title));
        assertEquals("7", text(gain, R.id.layout_summary));
    }

    /**
     * Written with single quotes and unquoted keys, which org.json's JSONObject parser accepts.
     * One channel, one preset named Pulse with steps (code 1, time 0) and (code 1, time 3), and a
     * current diagram of (1, 1) then (2, 2).
     */
    static final String DIAGRAM = "{def:[{name:'Arming',init:0,max:4,start:16,len:4}],"
            + "preset:[{name:'Pulse',diagram:[[{code:1,time:0},{code:1,time:3}]]}],"
            + "diagram:[[{code:1,time:1},{code:2,time:2}]],out:['out_siren','',''],"
            + "values:['out_siren:1:ff0000','out_siren:2:ff0000','out_siren:3:ff0000']}";

    // the car's diagram from the diagnostics row: its first delay shown, a preset chosen, then saved with its steps, once
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void diagramPresetSavedWithChanges() throws Exception {
        // The out_siren setting gives the output named in "out" a label on the diagram screen.
        seedCar("diagram", true, "deviceid", "0123456789012345678901234ABCDE",
                "settings", new JSONArray().put(setting("id", "out_siren", "name", "Siren")));
        // Only these five keys are copied onto the server car's diagram; anything else already in
        // it stays.
        JSONObject d = new JSONObject(DIAGRAM);
        for (String k : new String[]{"def", "preset", "diagram", "out", "values"})
            car.diagram.put(k, d.get(k));
        SettingsFragment settings = openSettings();
        row(settings, settings.getString(R.string.diagnostic)).performClick();
        TestEnv.idle();
        ((EditText) ((DialogFragment) settings.getParentFragmentManager().findFragmentByTag("ccode")).getDialog()
                .findViewById(R.id.captcha_text)).setText("ABCDE");
        ContainerActivity a = (ContainerActivity) settings.getActivity();
        TestEnv.idleUntil(() -> AccountTest.screen(a) instanceof DiagramFragment && ((DiagramFragment) AccountTest.screen(a)).data != null);
        // the row under the channel's header: the delay of 1 s before the first output
        DiagramFragment f = (DiagramFragment) AccountTest.screen(a);
        // Position 5 holds the delay spinner; the wait needs a drawn frame so the holder exists.
        TestEnv.idleUntil(() -> DataScreensTest.frame() && f.getList().findViewHolderForAdapterPosition(5) != null);
        android.widget.Spinner delay = f.getList().findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.spinner);
        assertTrue(delay.isShown() && delay.getGlobalVisibleRect(new android.graphics.Rect()));
        assertEquals(f.getString(R.string.tv_diagram_manual_s, 1), ((TextView) delay.getSelectedView()).getText().toString());

        // The first preset menu item loads Pulse, so the saved steps are code 1 at time 0 and code
        // 1 at time 3.
        shadowOf(a).clickMenuItem(R.id.preset1);
        TestEnv.idle();
        // The save is awaited on a "diagram" request that contains the "diagram" key, and the
        // server car's copy is checked too.
        shadowOf(a).clickMenuItem(R.id.menu_save);
        TestEnv.idleUntil(() -> server.last("diagram") != null && server.last("diagram").has("diagram"));
        JSONArray steps = server.last("diagram").getJSONArray("diagram").getJSONArray(0);
        assertEquals(2, steps.length());
        assertEquals(1, steps.getJSONObject(0).getInt("code"));
        assertEquals(3, steps.getJSONObject(1).getInt("time"));
        assertEquals(3, car.diagram.getJSONArray("diagram").getJSONArray(0).getJSONObject(1).getInt("time"));
        // saved again: nothing has changed
        TestEnv.idleUntil(() -> ConfigStore.save(f.saved).equals(ConfigStore.save(f.data)));
        // Once saved matches data, a second save sends nothing and shows toast_no_device_data
        // instead.
        shadowOf(a).clickMenuItem(R.id.menu_save);
        TestEnv.idle();
        assertEquals(f.getString(R.string.toast_no_device_data), ShadowToast.getTextOfLatestToast());
    }

    /** what the app asked DiagramService to do, delivered as the platform would */
    static void deliverStarted(DiagramService service) {
        // Each startService call made by the app is recorded on the application's shadow instead
        // of being run.
        Application app = RuntimeEnvironment.getApplication();
        // Drains every recorded intent in order and hands it to the service, always with flags 0
        // and start id 1; the loop stops when none are left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            service.onStartCommand(i, 0, 1);
    }

    @Test
    public void localDeviceDiagramWrittenInChunks() throws Exception {
        // A 32-byte unit image; byte 17 is read back after the write to see the second step
        // change.
        byte[] image = new byte[32];
        image[4] = 1;       // out_siren on output 1
        // Steps are packed as time shifted left three bits with the code in the low bits: 1 << 3 |
        // 1 = 9 is time 1, code 1.
        image[16] = 1 << 3 | 1;
        // 20 << 3 | 2 = 162, stored as the byte -94; it reads back as a second step at time 20
        // with code 2.
        image[17] = (byte) (20 << 3 | 2);
        AlarmUnit unit = new AlarmUnit(image, 4, 16, 24, 20);
        // The service talks to the unit through this static link, so it must be set before the
        // service handles any request.
        DiagramService.link = unit;
        DiagramService service = Robolectric.buildService(DiagramService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // Binding to DiagramService from the app hands back this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DiagramService.class), service.onBind(null));

        // ID -1 marks a local unit rather than a server car; "Class" names the service that serves
        // the diagram.
        Bundle args = AccountTest.args("ID", -1, "Class", DiagramService.class.getName(), "device", "T5");
        // A clone, so the fragment's copy of the state and the unit's own image (checked at byte
        // 17) stay separate arrays.
        args.putByteArray("State", image.clone());
        ContainerActivity a = AccountTest.host(ContainerActivity.class, DiagramFragment.class, args);
        DiagramFragment f = (DiagramFragment) AccountTest.screen(a);
        // saved before the unit has answered
        shadowOf(a).clickMenuItem(R.id.menu_save);
        // With no data loaded yet, saving shows the same toast as a save with nothing changed.
        assertEquals(f.getString(R.string.toast_no_device_data), ShadowToast.getTextOfLatestToast());
        // Runs the read the fragment asked for; data is filled once the unit's replies are
        // handled.
        deliverStarted(service);
        TestEnv.idleUntil(() -> f.data != null);
        assertEquals("out_siren", f.data.out[0]);
        // both steps, the second at 20 s
        assertEquals(20, f.data.diagram[0][1].time);

        shadowOf(a).clickMenuItem(R.id.preset2);
        // the main loop turns between the two taps
        TestEnv.idle();
        shadowOf(a).clickMenuItem(R.id.menu_save);
        // Requests are delivered again on every check, since each reply can lead to a further
        // startService; four packets mark the completed write.
        TestEnv.idleUntil(() -> {
            deliverStarted(service);
            return unit.packets.size() == 4;
        });
        // chunk 1 = channel 0: [1, chunk, count, (time, code)...]
        assertArrayEquals(new byte[]{1, 1, 2, 0, 1, 3, 2}, unit.packets.get(1));
        // 3 << 3 | 2 = 26: the second step now holds time 3, code 2, matching the (0, 1), (3, 2)
        // pairs in packet 1.
        assertEquals(3 << 3 | 2, unit.image[17]);
    }

    @Test
    public void usbDeviceOpensItsDiagram() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Vendor-specific class 255 with one bulk IN endpoint (0x81) and one bulk OUT endpoint
        // (0x01), each with 64-byte packets.
        UsbInterface usbInterface = new UsbInterface(0, 0, "unit", 255, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "unit", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        // The serial reader passed to build returns "1" for any package name.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 1, 255, 0, 0, "Lanmezo", "T5", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // Registers the device with the USB manager and grants permission to it, so UsbFragment
        // can list and open it.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        byte[] image = new byte[32];
        image[4] = 1;
        AlarmUnit unit = new AlarmUnit(image, 4, 16, 24, 20);

        DiagramService service = Robolectric.buildService(DiagramService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DiagramService.class), service.onBind(null));

        // UsbFragment lists attached devices in R.id.devices; clicking the first one opens the
        // link.
        ContainerActivity a = AccountTest.host(ContainerActivity.class, UsbFragment.class, new Bundle());
        RecyclerView list = (RecyclerView) a.findViewById(R.id.devices);
        list.getChildAt(0).performClick();
        // the unit at the other end of the USB connection
        ShadowUsbDeviceConnection usb = shadowOf(((UsbFragment.UsbLink) DiagramService.link).connection);
        // Plays the unit: each write the app sends is read from the connection's outgoing stream
        // and answered with unit.transfer's reply.
        Thread unitThread = new Thread(() -> {
            InputStream in = usb.getOutgoingDataStream();
            byte[] buffer = new byte[64];
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // A read of -1 makes Arrays.copyOf throw, and the catch below absorbs that
                    // too, so the loop keeps going until interrupted.
                    int n = in.read(buffer);
                    // answers come in whole 512-byte blocks, as UsbLink reads them
                    usb.writeIncomingData(Arrays.copyOf(unit.transfer(Arrays.copyOf(buffer, n)), 512));
                } catch (Exception e) {
                    // the writing thread ended; wait for the next packet
                }
            }
        });
        // A daemon thread cannot keep the test JVM alive if the interrupt below is never reached.
        unitThread.setDaemon(true);
        unitThread.start();
        TestEnv.idleUntil(() -> AccountTest.screen(a) instanceof DiagramFragment);
        DiagramFragment f = (DiagramFragment) AccountTest.screen(a);
        // Requests are delivered on every check until the diagram data arrives.
        TestEnv.idleUntil(() -> {
            deliverStarted(service);
            return f.data != null;
        });
        // Stops the unit thread before the assertions; two packets make up the full read over USB.
        unitThread.interrupt();
        assertEquals("out_siren", f.data.out[0]);
        assertEquals(2, unit.packets.size());
    }

    @Test
    public void bluetoothUnitFromTheDrawerOpensItsDiagram() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Declares BLE support with Bluetooth off, so the drawer item has to ask for permissions
        // and then for Bluetooth to be switched on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter bluetooth = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(bluetooth).setEnabled(false);
        TestEnv.login(server, "user", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Selecting the drawer's Bluetooth item starts the permission request.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_ble));
        // the permissions granted, then Bluetooth switched on by the user
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A fresh int array is all zeros, which equals PackageManager.PERMISSION_GRANTED for every
        // permission asked.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // After the grant the app asks the user to enable Bluetooth; the adapter is enabled before
        // RESULT_OK is delivered.
        Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        // With Bluetooth on, a ContainerActivity intent naming BtScanFragment is started; it is
        // built below from that same intent.
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(BtScanFragment.class.getName(), scan.getStringExtra("Class"));

        DiagramService service = Robolectric.buildService(DiagramService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DiagramService.class), service.onBind(null));
        ContainerActivity a = Robolectric.buildActivity(ContainerActivity.class, scan).setup().get();
        BluetoothDevice device = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("T5");
        // Delivers one scan result for the named device to every scan callback the app registered.
        for (ScanCallback callback : shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        TestEnv.idle();
        ((RecyclerView) a.findViewById(R.id.devices)).getChildAt(0).performClick();

        // the unit at the other end: its serial service answers each packet written to RX on TX
        byte[] image = new byte[32];
        image[4] = 1;
        AlarmUnit unit = new AlarmUnit(image, 4, 16, 24, 20);
        // A primary service with RX writable and TX notifying, using the UUIDs BtScanFragment
        // connects to.
        BluetoothGattService serial = new BluetoothGattService(BtScanFragment.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BtScanFragment.TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        serial.addCharacteristic(new BluetoothGattCharacteristic(BtScanFragment.RX, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        serial.addCharacteristic(tx);
        // The click on the scan row must have opened exactly this GATT connection, the first one
        // recorded for the device.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(serial);
        // Keeps the app's own callback so the wrapper below can forward events to it.
        BluetoothGattCallback client = shadowOf(gatt).getGattCallback();
        // Connection and discovery events pass through unchanged, while each write is answered at
        // once.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                client.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                client.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                // The written value goes to the unit, and its reply is delivered as a change on
                // TX, the way a notifying serial characteristic would send it.
                client.onCharacteristicChanged(g, tx, unit.transfer(written.getValue()));
            }
        });
        // Reports the connection as established, which lets the app go on to discover services and
        // open DiagramFragment.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        TestEnv.idleUntil(() -> AccountTest.screen(a) instanceof DiagramFragment);
        DiagramFragment f = (DiagramFragment) AccountTest.screen(a);
        // Requests are delivered on every check until the diagram data arrives over the GATT link.
        TestEnv.idleUntil(() -> {
            deliverStarted(service);
            return f.data != null;
        });
        assertEquals("out_siren", f.data.out[0]);
        // the unit goes out of reach: its connection is let go
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // A disconnect must make the app close its GATT connection.
        assertTrue(shadowOf(gatt).isClosed());
    }
}
