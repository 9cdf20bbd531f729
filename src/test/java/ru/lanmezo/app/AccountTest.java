/*
 * Drives the account screens (login, first setup, terms, pattern lock, security, unlock code,
 * login change, authorised devices, support, about, server switch) through their views and checks
 * both what they show and what reached the CarServer. Each test starts a fresh CarServer in setUp
 * with one car whose login is "user" and password "secret", and shuts it down in tearDown. host
 * builds the activity with the screen's class name and arguments as extras, and the small helpers
 * type into fields, read text and errors, and check the finished activity's result. Screens that
 * need an already logged-in car get one from seedCar, which writes car 0's config and makes 0 the
 * only stored id.
 */
package ru.lanmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.lanmezo.stub.CarServer;

/** Account screens, each hosted in ContainerActivity as the app hosts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Recreated for each test by setUp, so requests recorded by server.last come only from the
     * current test.
     */
    CarServer server;
    /**
     * The car added in setUp; its key, login and deviceid are what the screens should end up
     * storing.
     */
    CarServer.Car car;

    @Before
    public void setUp() throws Exception {
        server = TestEnv.server();
        car = server.addCar("user", "secret");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** the screen as MainActivity.openFragmentForResult starts it */
    static <T extends ContainerActivity> T host(Class<T> activity, Class<? extends Fragment> screen, Bundle args) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
        intent.putExtra("Class", screen.getName());
        if (args != null)
            intent.putExtra("args", args);
        // setup() takes the activity through create, start and resume; the extra idle step lets
        // the tests read views without waiting first.
        T a = Robolectric.buildActivity(activity, intent).setup().get();
        TestEnv.idle();
        return a;
    }

    static Fragment screen(ContainerActivity a) {
        // The hosted screen is whatever fragment sits in R.id.container, so after a screen
        // replaces itself the result shows which one is current.
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Takes key and value pairs: Integer values go in as ints, Boolean values as booleans, and
     * anything else is cast to String. A Long value therefore throws ClassCastException, and an
     * odd count of arguments throws ArrayIndexOutOfBoundsException. For example, args("ID", 0,
     * "Back", true) gives the int ID 0 and the boolean Back true.
     */
    static Bundle args(Object... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Integer) b.putInt((String) kv[i], (Integer) kv[i + 1]);
            else if (kv[i + 1] instanceof Boolean) b.putBoolean((String) kv[i], (Boolean) kv[i + 1]);
            else b.putString((String) kv[i], (String) kv[i + 1]);
        }
        return b;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** the error shown on a form field */
    static String error(Activity a, int id) {
        // The id names the EditText, and the error lives on the TextInputLayout around it, so the
        // loop climbs parents until it reaches one; the field must sit inside such a layout.
        View v = a.findViewById(id);
        while (!(v instanceof TextInputLayout))
            v = (View) v.getParent();
        // String.valueOf turns a missing error into "null", so an absent error never matches an
        // expected message.
        return String.valueOf(((TextInputLayout) v).getError());
    }

    /** car 0 logged in at the stand-in */
    void seedCar(Object... fields) throws Exception {
        // Later pairs override these because JSONObject.put replaces existing keys; seedCar("key",
        // "expired") stores the key "expired" instead of the server's.
        JSONObject json = new JSONObject().put("key", car.key).put("login", car.login).put("deviceid", car.deviceid);
        for (int i = 0; i < fields.length; i += 2)
            json.put((String) fields[i], fields[i + 1]);
        // Writes the config to car id 0 and then sets the stored ids to {0}, so car 0 is the only
        // car in the list.
        ConfigStore.update(CarState.create(0), json);
        SettingsStore.get().setIds(new int[]{0});
    }

    int resultId(Activity a) {
        ShadowActivity s = shadowOf(a);
        // The result code is checked before the ID is read, and a missing ID falls back to -1, so
        // an absent extra fails the caller's comparison with 0.
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        return s.getResultIntent().getIntExtra("ID", -1);
    }

    @Test
    public void loginThenFirstSetupAddsCar() throws Exception {
        car.caps.getJSONArray("settings").getJSONObject(0).put("main", true);   // notify_door, on
        // The "demo" argument set to true is passed in the same way in every fresh-login test
        // here.
        ContainerActivity a = host(ContainerActivity.class, LoginFragment.class, args("demo", true));
        type(a, R.id.login, "user");
        type(a, R.id.password, "secret");
        a.findViewById(R.id.button_auth).performClick();
        // The wait ends once login succeeds and the first-setup screen replaces the login screen
        // in the container.
        TestEnv.idleUntil(() -> screen(a) instanceof FirstSetupFragment);
        assertEquals(car.key, CarState.get(0).getKey());
        // The password typed on the screen must be the one carried by the "key" request.
        assertEquals("secret", server.last("key").getString("password"));

        // The first row of the settings list is expected to be the checkbox for the setting edited
        // above, so it starts checked.
        CheckBox notify = (CheckBox) ((ViewGroup) a.findViewById(R.id.list)).getChildAt(0);
        assertTrue(notify.isChecked());
        notify.setChecked(false);
        a.findViewById(R.id.done).performClick();
        TestEnv.idleUntil(a::isFinishing);
        // Unchecking the box must reach the server as notify_door false in the "set" request sent
        // when Done is clicked.
        assertFalse(server.last("set").getBoolean("notify_door"));
        assertEquals(0, resultId(a));
        assertTrue(SettingsStore.get().isOk(0));
    }

    @Test
    public void demoLoginReturnsCar() throws Exception {
        // The server needs a car with login and password "demo" before the demo button can log in.
        server.addCar("demo", "demo");
        ContainerActivity a = host(ContainerActivity.class, LoginFragment.class, args("demo", true));
        a.findViewById(R.id.btn_demo).performClick();
        TestEnv.idleUntil(a::isFinishing);
        // With no other cars stored, the demo car receives id 0.
        assertEquals(0, resultId(a));
        assertEquals("demo", CarState.get(0).getLogin());
        assertEquals("demo", CarState.get(0).getDisplayName());
    }

    @Test
    public void reloginKeepsCarAndFinishes() throws Exception {
        // The stored key is replaced with "expired" while login and deviceid keep the server's
        // values, so the screen can prefill the login.
        seedCar("key", "expired");
        ContainerActivity a = host(ContainerActivity.class, LoginFragment.class,
                args("ID", 0, "device", car.deviceid, "delete", true, "Back", true));
        // The login field is filled from car 0's stored login; only the password is typed.
        assertEquals("user", text(a, R.id.login));
        type(a, R.id.password, "secret");
        a.findViewById(R.id.button_auth).performClick();
        TestEnv.idleUntil(a::isFinishing);
        assertEquals(car.key, CarState.get(0).getKey());
    }

    @Test
    public void loginErrors() throws Exception {
        // wrong password: message, password cleared
        ContainerActivity a = host(ContainerActivity.class, LoginFragment.class, args("demo", true));
        type(a, R.id.login, "user");
        type(a, R.id.password, "wrong");
        a.findViewById(R.id.button_auth).performClick();
        TestEnv.idleUntil(() -> a.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.wrong_password), text(a, R.id.error));
        // After a wrong password the password field is expected to be empty.
        assertEquals("", text(a, R.id.password));

        // re-login of a car that now answers with another unit
        seedCar();
        // Passing the device "other" while the server answers with car.deviceid must give the
        // another_device message.
        ContainerActivity b = host(ContainerActivity.class, LoginFragment.class, args("ID", 0, "device", "other", "Back", true));
        type(b, R.id.password, "secret");
        b.findViewById(R.id.button_auth).performClick();
        TestEnv.idleUntil(() -> b.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(b.getString(R.string.another_device), text(b, R.id.error));

        // adding the car a second time
        ContainerActivity c = host(ContainerActivity.class, LoginFragment.class, args("ID", 1, "Back", true));
        type(c, R.id.login, "user");
        type(c, R.id.password, "secret");
        c.findViewById(R.id.button_auth).performClick();
        TestEnv.idleUntil(() -> c.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(c.getString(R.string.already_added), text(c, R.id.error));
        assertFalse(c.isFinishing());

        // also when a demo car comes first in the list
        ConfigStore.update(CarState.create(2), new JSONObject().put("login", "demo").put("deviceid", "demo"));
        SettingsStore.get().setIds(new int[]{2, 0});
        ContainerActivity d = host(ContainerActivity.class, LoginFragment.class, args("ID", 1, "Back", true));
        type(d, R.id.login, "user");
        type(d, R.id.password, "secret");
        d.findViewById(R.id.button_auth).performClick();
        // The wait ends on either outcome, so if the first-setup screen appears instead, the next
        // assertion is what fails.
        TestEnv.idleUntil(() -> screen(d) instanceof FirstSetupFragment || d.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(d.getString(R.string.already_added), text(d, R.id.error));
        // The demo car's deviceid must be left unchanged by the refused login.
        assertEquals("demo", CarState.get(2).getDeviceid());
    }

    @Test
    public void loginNeedsBothFields() throws Exception {
        ContainerActivity a = host(ContainerActivity.class, LoginFragment.class, args("demo", true));
        type(a, R.id.password, "secret");
        // With the login empty the button is disabled, but performClick still runs its click
        // handling, which must show the validation error and send no "key" request.
        ProgressButtonFlat button = a.findViewById(R.id.button_auth);
        assertFalse(button.isEnabled());
        button.performClick();
        TestEnv.idle();
        assertEquals(a.getString(R.string.validation_must_be_not_empty) + " login", error(a, R.id.login));
        assertNull(server.last("key"));
    }

    @Test
    public void termsAccepted() throws Exception {
        ContainerActivity a = host(ContainerActivity.class, TermFragment.class, null);
        a.findViewById(R.id.accept).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // isTerm is read after TestEnv.reset, so the assertion holds only if the accepted flag
        // outlives that reset.
        TestEnv.reset();
        assertTrue(SettingsStore.get().isTerm());
    }

    /** the lock as MainActivity.checkPattern shows it */
    @Test
    public void patternLockChecksStoredPattern() throws Exception {
        // Each pattern digit is a grid cell index plus one. Clicking cells 0 and 1 gives "12",
        // which is wrong, while cells 0, 1, 2 and 4 give "1235", which matches.
        SettingsStore.get().setPattern("1235");
        DialogActivity a = host(DialogActivity.class, PatternFragment.class, null);
        GridLayout grid = a.findViewById(R.id.grid);
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        a.findViewById(R.id.ok).performClick();
        assertEquals(a.getString(R.string.pattern_wrong), text(a, R.id.message));
        assertFalse(a.isFinishing());
        for (int i : new int[]{0, 1, 2, 4})
            grid.getChildAt(i).performClick();
        a.findViewById(R.id.ok).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void securitySetsPatternAndRoaming() throws Exception {
        ContainerActivity a = host(ContainerActivity.class, SecurityFragment.class, null);
        ((CheckBox) a.findViewById(R.id.roaming)).setChecked(true);
        ((CheckBox) a.findViewById(R.id.lock)).setChecked(true);
        TestEnv.idle();
        GridLayout grid = a.findViewById(R.id.grid);
        // A pattern of a single cell is refused with pattern_short.
        grid.getChildAt(0).performClick();
        a.findViewById(R.id.ok).performClick();
        assertEquals(a.getString(R.string.pattern_short), text(a, R.id.message));
        // The same pattern is entered twice before it is stored. Cells 6, 3, 0 and 1 map to digits
        // 7, 4, 1 and 2, which gives the expected "7412".
        for (int round = 0; round < 2; round++) {
            for (int i : new int[]{6, 3, 0, 1})
                grid.getChildAt(i).performClick();
            a.findViewById(R.id.ok).performClick();
        }
        TestEnv.idle();
        // After the pattern is set, the security screen is current again, with lock still checked.
        assertTrue(screen(a) instanceof SecurityFragment);
        assertTrue(((CheckBox) a.findViewById(R.id.lock)).isChecked());
        TestEnv.reset();
        assertEquals("7412", SettingsStore.get().getPattern());
        assertTrue(SettingsStore.get().isRoaming());
    }

    /** stands for the settings screen that asks for the unlock code */
    public static class Target extends Fragment {
        /**
         * Stays 0 until onActivityResult runs, so 0 after a wrong code means no result was
         * delivered.
         */
        int result;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            result = resultCode;
        }
    }

    @Test
    public void unlockNeedsTheCode() throws Exception {
        ContainerActivity a = host(ContainerActivity.class, Target.class, null);
        UnlockDialog dialog = new UnlockDialog();
        dialog.setArguments(args("ccode", "12345"));
        // Request code 1 is not checked here; only the result code is recorded.
        dialog.setTargetFragment(screen(a), 1);
        dialog.show(a.getSupportFragmentManager(), "unlock");
        TestEnv.idle();
        EditText code = dialog.getDialog().findViewById(R.id.captcha_text);
        // Three digits of the five-digit code leave the positive button disabled.
        code.setText("123");
        assertFalse(((com.afollestad.materialdialogs.MaterialDialog) dialog.getDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).isEnabled());
        // the keyboard's Done on a wrong code: the dialog stays for another try
        code.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        TestEnv.idle();
        assertTrue(dialog.isAdded() && dialog.getDialog().isShowing());
        assertEquals(0, ((Target) screen(a)).result);
        // Typing the full matching code is enough to close the dialog with RESULT_OK; no button
        // click follows.
        code.setText("12345");
        TestEnv.idle();
        assertEquals(Activity.RESULT_OK, ((Target) screen(a)).result);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void changeLoginAndPassword() throws Exception {
        seedCar();
        ContainerActivity a = host(ContainerActivity.class, ChangeAuthFragment.class, args("ID", 0));
        type(a, R.id.etLogin, "user2");
        type(a, R.id.etPassword, "new");
        type(a, R.id.etConfirm, "new");
        // The old password "secret" is the server car's current password and authorises the
        // change.
        type(a, R.id.etOld, "secret");
        a.findViewById(R.id.btnCreate).performClick();
        TestEnv.idleUntil(a::isFinishing);
        assertEquals("user2", CarState.get(0).getLogin());
        // The server now knows the car under the new login with the new password.
        assertEquals("new", server.car("user2").password);
    }

    @Test
    public void changeAuthNeedsMatchingPasswords() throws Exception {
        seedCar();
        ContainerActivity a = host(ContainerActivity.class, ChangeAuthFragment.class, args("ID", 0));
        type(a, R.id.etPassword, "new");
        type(a, R.id.etConfirm, "other");
        type(a, R.id.etOld, "secret");
        ProgressButtonFlat button = a.findViewById(R.id.btnCreate);
        // Mismatched passwords keep the button disabled, and a forced click must give
        // passwords_not_match with no "auth" request sent.
        assertFalse(button.isEnabled());
        button.performClick();
        TestEnv.idle();
        assertEquals(a.getString(R.string.passwords_not_match), error(a, R.id.etConfirm));
        assertNull(server.last("auth"));
    }

    @Test
    public void authorisedDevicesNewestFirst() throws Exception {
        seedCar();
        // Times 1000 and 2000 are chosen so that "New phone" is the newer device and must be
        // listed first even though it was added second.
        car.devices.put(new JSONObject().put("name", "Old phone").put("time", 1000L))
                .put(new JSONObject().put("name", "New phone").put("time", 2000L));
        ContainerActivity a = host(ContainerActivity.class, AuthDevicesFragment.class, args("ID", 0));
        TestEnv.idleUntil(() -> a.findViewById(R.id.device) != null);
        // The device list request must carry the car's skey.
        assertNotNull(server.last("reglist").optString("skey", null));
        // The RecyclerView is found two parents above the first row's device view, and text(a,
        // R.id.device) reads that first row.
        RecyclerView list = (RecyclerView) a.findViewById(R.id.device).getParent().getParent();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("New phone", text(a, R.id.device));
    }

    @Test
    public void supportRequestSent() throws Exception {
        SettingsStore.get().setEmail("me@example.com");
        ContainerActivity a = host(ContainerActivity.class, SupportFragment.class, args("login", "user"));
        // The email field is prefilled from the stored settings email.
        assertEquals("me@example.com", text(a, R.id.etEmail));
        type(a, R.id.etPhone, "+79001234567");
        type(a, R.id.etProblem, "No state");
        a.findViewById(R.id.btnSend).performClick();
        TestEnv.idleUntil(a::isFinishing);
        JSONObject sent = server.last("support");
        assertEquals("No state", sent.getString("problem"));
        // The login comes from the screen's "login" argument, and the request is expected to carry
        // no skey.
        assertEquals("user", sent.getString("login"));
        assertFalse(sent.has("skey"));
    }

    @Test
    public void supportNeedsValidEmail() throws Exception {
        SettingsStore.get().setEmail("me@example.com");
        ContainerActivity a = host(ContainerActivity.class, SupportFragment.class, args("login", "user"));
        // "me@" must be rejected as invalid_email, and nothing is sent to "support".
        type(a, R.id.etEmail, "me@");
        type(a, R.id.etProblem, "No state");
        a.findViewById(R.id.btnSend).performClick();
        TestEnv.idle();
        assertEquals(a.getString(R.string.invalid_email), error(a, R.id.etEmail));
        assertNull(server.last("support"));
    }

    @Test
    public void aboutOffersSmsHelperAndTerms() throws Exception {
        ContainerActivity a = host(ContainerActivity.class, AboutFragment.class, null);
        // With no app handling the SMS intent installed, the install button is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.install_sms).getVisibility());

        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "ru.lanmezo.sms";
        info.serviceInfo.name = "SmsService";
        // Registers a service for the "ru.lanmezo.sms.SMS" intent; a new screen is hosted because
        // the visibility is checked for a freshly created screen.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent("ru.lanmezo.sms.SMS"), info);
        ContainerActivity b = host(ContainerActivity.class, AboutFragment.class, null);
        assertEquals(View.GONE, b.findViewById(R.id.install_sms).getVisibility());

        b.findViewById(R.id.terms).performClick();
        TestEnv.idle();
        assertTrue(screen(b) instanceof TermFragment);
    }

    @Test
    public void switchServerUpgradesAndSwitches() throws Exception {
        // Adds the field v4 with the value 3 to car 0's config before the screen opens.
        seedCar("v4", 3);
        ContainerActivity a = host(ContainerActivity.class, SwitchServerFragment.class, args("ID", 0));
        a.findViewById(R.id.upgrade).performClick();
        TestEnv.idleUntil(() -> server.last("upgrade") != null);
        // The upgrade request must carry car 0's stored key as skey.
        assertEquals(car.key, server.last("upgrade").getString("skey"));

        a.findViewById(R.id.switch_server).performClick();
        // Switching sends an SMS through an ACTION_SENDTO activity, and the screen finishes with
        // RESULT_OK and ID 0.
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("SERVER v5.telematics.example", sms.getStringExtra("sms_body"));
        assertTrue(a.isFinishing());
        assertEquals(0, resultId(a));
    }
}
