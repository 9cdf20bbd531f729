/*
 * Login screen that checks that both fields are filled, sends the credentials through a
 * WebSocketManager request, and turns the reply into a stored CarState. On success it takes one of
 * three paths: a re-login for a known device returns to the caller, a demo login finishes the
 * activity with the slot ID, and any other login opens FirstSetupFragment. Arguments reach the
 * fields through setArguments or a saved instance state, both going through setArgs. Request
 * callbacks are moved onto the UI thread and dropped if the fragment has lost its activity. A
 * receiver registered in onCreateView and unregistered in onDestroyView absorbs device
 * notifications while the screen is resumed.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import org.apache.commons.lang3.ArrayUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

// This is where RequestListener is implemented
public class LoginFragment extends Fragment implements FieldStateListener, View.OnClickListener, TextView.OnEditorActionListener, WebSocketManager.RequestListener {

    /**
     * Starts a login: hides any old error, locks both fields, shows the button's progress state
     * and replaces any request still running, so that only one reply can reach this fragment at a
     * time.
     */
    public void login(String login, String password) {
        tvError.setVisibility(View.GONE);
        btnAuth.showProgress();
        etLogin.setEnabled(false);
        etPassword.setEnabled(false);

        LoginParams pars = new LoginParams();
        pars.login = login;
        pars.password = password;
        pars.lang = Locale.getDefault().getLanguage();
        TimeZone tz = Calendar.getInstance().getTimeZone();
        pars.timezone = tz.getID();

        // The submitted login is kept because onRequestResult stores it in the config and checks
        // it for the demo account.
        this.login = login;

        if (request != null)
            request.cancel();
        // the result of the request comes back to this fragment as its listener
        request = new WebSocketManager.Request("key", pars);              
        
        request.setListener(this);  
        request.start();
    }

    /**
     * Serializable parameter object sent with the request; language and timezone come from the
     * device defaults at the moment login() is called.
     */
    static class LoginParams implements Serializable {
        int app = 8;
        String login;
        String password;
        String lang;
        String timezone;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // If onCreateView already gave a field focus, for example the password when a login was
        // prefilled, the window is asked to show the keyboard.
        super.onActivityCreated(savedInstanceState);
        if (getView().findFocus() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v != null && v.getId() == R.id.problem) {
            SupportFragment sf = new SupportFragment();
            Bundle args = new Bundle();
            args.putString("login", etLogin.getText().toString());
            sf.setArguments(args);
            ((ContainerActivity) getActivity()).replaceFragment(sf);
            return;
        }
        // A disabled button means a field is still empty; this branch is reached mainly through
        // the keyboard's Done action, and validate(true) moves focus to the first empty field.
        if (!btnAuth.isEnabled()) {
            View focus = scrollView.findFocus();
            if ((focus) != null)
                focus.clearFocus();
            validate(true);
            return;
        } else if (btnAuth.isProgressShown()) {
            if (request != null) {
                request.cancel();
                request = null;
            }
            etLogin.setEnabled(true);
            etPassword.setEnabled(true);
            btnAuth.hideProgress();
            return;
        }
        login(etLogin.getText().toString(), etPassword.getText().toString());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The delete menu is only added when the fragment was opened with the delete flag.
        if (bDelete) inflater.inflate(R.menu.device, menu);
    }

    EditText etLogin, etPassword;
    ProgressButtonFlat btnAuth;
    TextView tvError;
    View vProblem;
    FrameScrollView scrollView;

    /**
     * Slot index into CarState and SettingsStore ids; onRequestResult may change it when a new
     * device takes a free slot.
     */
    int id;
    boolean bDemo, bDelete, bBack;
    TextWatcherBase loginValidator, passwordValidator;
    /**
     * Server device ID expected on re-login; null means a new device is being added.
     */
    String deviceId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is the FrameScrollView; it also listens to the password's focus changes
        // and does focusAndScroll for validation.
        scrollView = (FrameScrollView) inflater.inflate(R.layout.fragment_login, container, false);
        etLogin = (EditText) scrollView.findViewById(R.id.login);
        etPassword = (EditText) scrollView.findViewById(R.id.password);
        etPassword.setOnEditorActionListener(this);
        etPassword.setOnFocusChangeListener(scrollView);
        btnAuth = (ProgressButtonFlat) scrollView.findViewById(R.id.button_auth);
        tvError = (TextView) scrollView.findViewById(R.id.error);
        loginValidator = new EmptyTextValidator(etLogin);
        loginValidator.setListener(this);
        passwordValidator = new EmptyTextValidator(etPassword);
        passwordValidator.setListener(this);
        btnAuth.setOnClickListener(this);
        vProblem = scrollView.findViewById(R.id.problem);
        vProblem.setOnClickListener(this);

        getActivity().setTitle(R.string.login_title);
        // A saved state overrides the arguments; only a fresh creation prefills the login from the
        // stored config.
        if (savedInstanceState != null)
            setArgs(savedInstanceState);
        else {
            CarState config = CarState.get(id);
            String login = config.getLogin();

            // The demo account's login is not shown, so the user starts from an empty field.
            if (login.equals("demo"))
                login = "";
            etLogin.setText(login);
            // With a prefilled login the cursor goes straight to the password.
            if (login.length() > 0) etPassword.requestFocus();
        }
        // The demo button appears only when the demo flag was passed, and it logs in with fixed
        // demo credentials.
        if (bDemo) {
            View btnDemo = scrollView.findViewById(R.id.btn_demo);
            btnDemo.setVisibility(View.VISIBLE);
            btnDemo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login("demo", "demo");
                }
            });
        }
        // Sets the initial button state; the update flag is false here, whereas onResume passes
        // true.
        validate(false);

        Notification.clear(getContext(), id, R.string.login_title);      // clear the login notification of this device

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(bBack);
        activity.getSupportActionBar().setHomeButtonEnabled(bBack);

        // swallow the ordered broadcast for this device while the login screen is in front
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Only the DEVICE_NOTIFY broadcast whose ID extra matches this slot is absorbed,
                // and only while the fragment is resumed; an intent without the extra gets -1 and
                // is left alone.
                if (bForeground && BroadcastActions.DEVICE_NOTIFY.equals(action) && intent.getIntExtra("ID", -1) == id) {
                    // Aborting the ordered broadcast stops lower-priority receivers from handling
                    // it, and the cancelled result code tells the sender it was consumed.
                    abortBroadcast();
                    setResultCode(Activity.RESULT_CANCELED);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(BroadcastActions.DEVICE_NOTIFY);
        // From API 33 the overload with an export flag is used, declaring the receiver exported;
        // older versions use the flagless overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requireContext().registerReceiver(br, intentFilter, Context.RECEIVER_EXPORTED);
        else
            requireContext().registerReceiver(br, intentFilter);

        // The filters are applied to the login field's editable text.
        etLogin .getText().setFilters(filters);

        Notification.clear(getContext(), id, R.string.login_title);
        return scrollView;
    }

    BroadcastReceiver br;

    @Override
    public void onDestroyView() {
        // The keyboard is hidden while the view still has a window token to pass.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // Pairs with the registration in onCreateView, so each created view registers exactly once
        // and unregisters exactly once.
        getContext().unregisterReceiver(br);
        super.onDestroyView();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onClick(null);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.delete) {
            // Deletion is refused silently when at most one device is configured, so the last
            // device cannot be removed.
            if (SettingsStore.get().getIds().length <= 1)
                return true;

            CarState config = CarState.get(id);
            String q = getString(R.string.delete) + " '" + config.getDisplayName() + "'?";
            new MaterialDialog.Builder(getContext())
                    .content(q)
                    .positiveText(R.string.delete)
                    .negativeText(android.R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            removeDevice();
                        }
                    })
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        bForeground = false;
    }

    /**
     * Error text that the request reports for bad credentials; it is swapped for the localized
     * wrong-password message.
     */
    static final String AUTH_ERROR = "Auth error";
    WebSocketManager.Request request;
    Handler handler = new Handler();
    /**
     * Failed attempts in this fragment instance: the first failure makes it 1, so the problem link
     * appears on the third failure (3 > 2).
     */
    int counter;

    @Override
    public void onRequestError(WebSocketManager.Request req, final String error, int code) {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable because the fragment may detach between
                // posting and running.
                if (getActivity() == null)
                    return;
                etLogin.setEnabled(true);
                etPassword.setEnabled(true);
                String txt = error;
                // validate() hides the error view, so it must run before the error is made visible
                // below, or the message would vanish straight away.
                validate(false);
                if (AUTH_ERROR.equals(error)) txt = getString(R.string.wrong_password);
                if (++counter > 2) vProblem.setVisibility(View.VISIBLE);
                if (AUTH_ERROR.equals(error)) {
                    // On a wrong password the field is cleared and focused for a retry.
                    etPassword.setText("");
                    scrollView.focusAndScroll(etPassword, true);
                }
                tvError.setText(txt);
                btnAuth.hideProgress();
                tvError.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onRequestResult(final WebSocketManager.Request req, final JSONObject json) {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                    return;
                try {
                    etLogin.setEnabled(true);
                    etPassword.setEnabled(true);
                    CarState config = null;
                    // On re-login the reply must name the same device; otherwise the user is told
                    // it is another device and nothing is saved.
                    if (deviceId != null) {
                        if (!deviceId.equals(json.getString("deviceid"))) {
                            onRequestError(req, getString(R.string.another_device), 0);
                            return;
                        }
                        config = CarState.get(id);
                    } else {
                        // For a new device the stored slots are scanned. The first slot whose
                        // deviceid is empty or "demo" is taken over, and its ID replaces id. If
                        // any other slot already holds the returned deviceid, the fields are
                        // cleared and an already-added error is shown.
                        String device = json.getString("deviceid");
                        int[] ids = SettingsStore.get().getIds();
                        if (ids != null) {
                            for (int i : ids) {
                                CarState c = CarState.get(i);
                                // The null check makes only the first free slot win; later free
                                // slots are skipped by continue without being compared to the new
                                // device.
                                if (config == null && "".equals(c.getDeviceid())) {
                                    id = i;
                                    config = CarState.get(i);
                                    continue;
                                }
                                if (config == null && "demo".equals(c.getDeviceid())) {
                                    id = i;
                                    config = CarState.get(i);
                                    continue;
                                }
                                if (device.equals(c.getDeviceid())) {
                                    etLogin.setText("");
                                    etPassword.setText("");
                                    etLogin.requestFocus();
                                    onRequestError(req, getString(R.string.already_added), 0);
                                    return;
                                }
                            }
                        }
                        // With no free slot a new config is created at the current id.
                        if (config == null)
                            config = CarState.create(id);
                    }
                    config.setLogin(login);
                    // The reply is applied in layers: the top-level object, then "state", then
                    // "caps" and a nested "caps" inside it, each only if present, before one save.
                    ConfigStore.update(config, json);
                    if (json.has("state"))
                        ConfigStore.update(config, json.getJSONObject("state"));
                    if (json.has("caps")) {
                        JSONObject caps = json.getJSONObject("caps");
                        ConfigStore.update(config, caps);
                        if (caps.has("caps"))
                            ConfigStore.update(config, caps.getJSONObject("caps"));
                    }
                    CarState.save();
                    Notification.clear(getContext(), id, R.string.login_title);              // when successful login notification is cleared
                    // Re-login ends here. With no target fragment the whole activity closes;
                    // otherwise the target receives RESULT_OK and this fragment is popped off the
                    // back stack.
                    if (deviceId != null) {
                        if (getTargetFragment() == null) {
                            getActivity().finish();
                        } else {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                            getFragmentManager().popBackStack();
                        }
                        return;
                    }
                    if (login.equals("demo")) {
                        config.setName("demo");
                        // When the login did not come from the demo button, the slot ID is added
                        // to the settings list if absent and both stores are saved.
                        if (!bDemo) {
                            SettingsStore settings = SettingsStore.get();
                            if (!ArrayUtils.contains(settings.getIds(), id))
                                settings.setIds(ArrayUtils.add(settings.getIds(), id));
                            CarState.save();
                            SettingsStore.save();
                        }
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(BroadcastActions.DEVICES_CHANGED));      // tell the rest of the app that the device list changed
                        ContainerActivity containerActivity = (ContainerActivity) getActivity();
                        Intent intent = new Intent();
                        intent.putExtra("ID", id);
                        // The caller gets the slot ID of the demo device.
                        containerActivity.finishWithResult(intent);

                    } else {
                        FirstSetupFragment fragment = new FirstSetupFragment();
                        Bundle args = new Bundle();
                        args.putInt("ID", id);
                        // Builds the "State" bundle for first setup from the reply's "set" object.
                        // Each main setting is read as an int when it has a values list and as a
                        // boolean otherwise; an entry that is missing or of the wrong type is
                        // logged and skipped.
                        CarState.SettingEntry[] settings = config.getSettings();
                        if (settings != null) {
                            Bundle bundle = new Bundle();
                            if (json.has("set")) {
                                JSONObject mirror = json.getJSONObject("set");
                                for (CarState.SettingEntry setting : settings) {
                                    if (setting.main)
                                        try {
                                            if (setting.values != null)
                                                bundle.putInt(setting.id, mirror.getInt(setting.id));
                                            else
                                                bundle.putBoolean(setting.id, mirror.getBoolean(setting.id));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                }
                            }
                            // When the config has settings but the reply has no "set", an empty
                            // bundle is still passed; with no settings at all, "State" is omitted.
                            args.putBundle("State", bundle);
                        }
                        fragment.setArguments(args);
                        ContainerActivity containerActivity = (ContainerActivity) getActivity();
                        containerActivity.replaceFragment(fragment);
                        containerActivity.updateMenu();
                    }
                } catch (Exception e) {
                    onRequestError(req, e.getMessage(), 0);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Revalidates with the update flag and re-arms the broadcast filter.
        validate(true);
        bForeground = true;
    }

    InputFilter[] filters = { new LoginInputFilter() };


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ID", id);
        outState.putBoolean("demo", bDemo);
        outState.putBoolean("delete", bDelete);
        outState.putBoolean("Back", bBack);
        outState.putString("device", deviceId);
    }

    @Override
    public void onStateChanged() {
        validate(false);
    }

    @Override
    public void onValuedChanged(EditText view) {

    }

    String login;

    /**
     * Clears the slot with a fresh config, removes its ID from the device list and resets the
     * stored GCM time to 0, then saves both stores and announces the change. If the ID is not
     * listed, nothing is changed, but the activity still finishes with a null result.
     */
    void removeDevice() {
        SettingsStore store = SettingsStore.get();
        int i = ArrayUtils.indexOf(store.getIds(), id);
        if (i >= 0) {
            CarState.create(id);
            store.setIds(ArrayUtils.remove(store.getIds(), i));
            store.setGcm_time(0L);
            SettingsStore.save();
            CarState.save();
            Intent intent = new Intent(BroadcastActions.DEVICES_CHANGED);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
        ((ContainerActivity) getActivity()).finishWithResult(null);
    }

    void setArgs(Bundle args) {
        // A missing ID defaults to slot 0, missing flags to false, and a missing device to null,
        // which selects the new-device path.
        id = args.getInt("ID", 0);
        bDemo = args.getBoolean("demo");
        bDelete = args.getBoolean("delete");
        bBack = args.getBoolean("Back");
        deviceId = args.getString("device");
    }

    @Override
    public void setArguments(Bundle args) {
        if (args != null)
            setArgs(args);
    }

    /**
     * True between onResume and onPause; gates the broadcast receiver.
     */
    boolean bForeground;

    /**
     * The login field is checked first, so when both are empty the focus goes to the login. The
     * button is enabled only when both fields are valid, and any shown error is hidden.
     */
    public void validate(boolean bUpdate) {
        if (!loginValidator.isValid(getActivity())) {
            btnAuth.setEnabled(false);
            scrollView.focusAndScroll(etLogin, bUpdate);
        } else if (!passwordValidator.isValid(getActivity())) {
            btnAuth.setEnabled(false);
            scrollView.focusAndScroll(etPassword, bUpdate);
        } else
            btnAuth.setEnabled(true);
        if (tvError.getVisibility() == View.VISIBLE)
            tvError.setVisibility(View.GONE);
    }
}
