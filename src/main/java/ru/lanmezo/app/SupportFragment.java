/*
 * A support request form with email, phone and problem fields, each watched by a validator that
 * reports back through onStateChanged. validate enables the send button only when all three pass.
 * onClick then either reveals the errors, cancels a request in flight, or sends a "support"
 * request through WebSocketManager with the form values and device details. A successful result
 * finishes the host ContainerActivity; an error unlocks the fields and shows the message. The form
 * can also place a phone call and pre-fill the phone from the telephony service and the email from
 * settings or a Google account picker.
 */
package ru.lanmezo.app;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.AccountPicker;

import java.io.Serializable;

import org.json.JSONObject;

public class SupportFragment extends Fragment implements View.OnClickListener, FieldStateListener, WebSocketManager.RequestListener {

    /**
     * Request codes used to recognize the account picker result and the call permission result.
     */
    static final int REQUEST_CODE_EMAIL=1;
    static final int DO_PERMISSION = 11;
    EditText phone;
    EditText email;
    EditText problem;
    EmailValidator emailVliadator;
    PhoneValidator phoneValidator;
    EmptyTextValidator emptyTextValidator;
    ProgressButtonFlat btnSend;
    FrameScrollView scrollView;
    TextView tvError;
    Handler handler=new Handler();

    /**
     * Login from the fragment arguments or saved state, copied into each request unchanged and
     * null when absent.
     */
    String login;
    /**
     * The request currently in flight, kept so a second tap can cancel it.
     */
    WebSocketManager.Request r;

    public SupportFragment() {
        super();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Resize mode lets the keyboard shrink the layout so the focused field can stay visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_options_send_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scrollView = (FrameScrollView) inflater.inflate(R.layout.fragment_support, container, false);
        email = (EditText) scrollView.findViewById(R.id.etEmail);
        emailVliadator = new EmailValidator(email);
        emailVliadator.setListener(this);
        // The email must be non-empty as well as well-formed.
        emailVliadator.addValidator(new EmptyTextValidator(email));
        emailVliadator.setListener(this);
        phone = (EditText)scrollView.findViewById(R.id.etPhone);
        phoneValidator = new PhoneValidator(phone);
        phoneValidator.setListener(this);
        // A blank phone number is accepted.
        phoneValidator.allowEmpty = true;
        problem = (EditText)scrollView.findViewById(R.id.etProblem);
        emptyTextValidator = new EmptyTextValidator(problem);
        emptyTextValidator.setListener(this);
        btnSend = (ProgressButtonFlat) scrollView.findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);
        tvError = (TextView) scrollView.findViewById(R.id.tvError);
        // The scroll view receives focus changes of the problem field.
        problem.setOnFocusChangeListener(scrollView);

        View vCall = scrollView.findViewById(R.id.vCall);
        // When calls are disabled the call row is hidden and gets no listener.
        if (Utils.isPhoneCallEnabled()) {
            vCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    call();
                }
            });
        }
        else vCall.setVisibility(View.GONE);

        // Pre-filling happens only on first creation; on recreation just the login is read back,
        // and field contents are left to view state restoration.
        if (savedInstanceState == null) {
            try {
                // Reading the device's number can throw, for example without permission; the
                // exception is printed and the phone field keeps its current text.
                TelephonyManager tMgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                String phoneNumber = tMgr.getLine1Number();
                phone.setText(phoneNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SettingsStore settings = SettingsStore.get();
            String ss = settings.getEmail();
            // With no stored email the account picker opens, limited to Google accounts; if no
            // activity can handle it, the field stays empty.
            if (ss.equals("")) {
                try {
                    Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null,null);
                    startActivityForResult(intent, REQUEST_CODE_EMAIL);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            else email.setText(ss);
        }
        else setArgs(savedInstanceState);

        getActivity().setTitle(getString(R.string.support_title));
        return scrollView;
    }


    /**
     * Without CALL_PHONE the permission is requested instead, and onRequestPermissionsResult calls
     * this again once it is granted.
     */
    void call() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, DO_PERMISSION);
            return;
        }
        else {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getString(R.string.config_sos_number)));
            startActivity(callIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked because exactly one permission is requested.
        if (requestCode==DO_PERMISSION && grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
            call();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chosen account name is stored, so the picker does not open on later visits.
        if (requestCode==REQUEST_CODE_EMAIL && resultCode== Activity.RESULT_OK) {
            String ss = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            email.setText(ss);
            SettingsStore settings = SettingsStore.get();
            settings.setEmail(ss);
        }
    }

    void setArgs(Bundle args) {
        login = args.getString("login");
    }

    /**
     * Overridden so login is set as soon as arguments are assigned, before any view exists.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null)
            setArgs(args);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("login", login);
    }


    /**
     * Checks email, phone and problem in that order, stopping at the first failure, which gets
     * focus and disables the button. With a valid email and a bad phone, the phone field is
     * focused and the problem field is not checked. showError is passed through to focusAndScroll.
     */
    public void validate(boolean showError) {
        if (!emailVliadator.isValid(getActivity())) {
            scrollView.focusAndScroll(email, showError);
            btnSend.setEnabled(false);
        } else if (!phoneValidator.isValid(getActivity())) {
            scrollView.focusAndScroll(phone, showError);
            btnSend.setEnabled(false);
        } else if (!emptyTextValidator.isValid(getActivity())) {
            scrollView.focusAndScroll(problem, showError);
            btnSend.setEnabled(false);
        } else
            btnSend.setEnabled(true);
    }

    /**
     * Validator changes re-validate silently, so the button tracks the fields without popping
     * errors while the user types.
     */
    @Override
    public void onStateChanged() {
        validate(false);
    }

    /**
     * No reaction to value changes; onStateChanged drives validation.
     */
    @Override
    public void onValuedChanged(EditText editText) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu send item goes through onClick, so it follows the same disabled, cancel and
        // send paths as the button.
        if (item.getItemId() == R.id.btnSend) {
            onClick(btnSend);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // A disabled button can still arrive here from the menu. Focus is cleared first, then
        // validation runs with errors shown.
        if (!btnSend.isEnabled()) {
            View v = scrollView.findFocus();
            if (v != null)
                v.clearFocus();
            validate(true);
        } else {
            // A visible progress indicator means a request is in flight, so this tap cancels it
            // and unlocks the fields.
            if (btnSend.isProgressShown()) {
                r.cancel();
                btnSend.hideProgress();
                email.setEnabled(true);
                phone.setEnabled(true);
                problem.setEnabled(true);
            } else {
                // Clears the previous error and locks the fields while the request runs.
                tvError.setVisibility(View.GONE);
                btnSend.showProgress();
                email.setEnabled(false);
                phone.setEnabled(false);
                problem.setEnabled(false);

                SupportRequest request = new SupportRequest();
                request.login = login;
                request.mail = email.getText().toString();
                request.phone = phone.getText().toString();
                request.problem = problem.getText().toString();
                request.device = DeviceInfo.getDeviceName();
                request.version = Utils.getAppVersion(getContext());
                // Release and SDK level joined by a space, such as "13 33".
                request.os = Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT;

                // Results and errors come back through this fragment's listener methods, which
                // post their UI work with runOnUiThread.
                r = new WebSocketManager.Request("support", request);
                r.setListener(this);
                r.start();
            }
        }
    }

    @Override
    public void onRequestResult(WebSocketManager.Request request, JSONObject result) {
        // Skipped when the fragment is detached; the activity is checked again inside the task
        // because it can go away before the task runs.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContainerActivity a = (ContainerActivity) getActivity();
                if (a != null)
                    a.finishWithResult(null);
            }
        });
    }

    @Override
    public void onRequestError(WebSocketManager.Request request, final String error, int code) {
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Re-checked because the fragment may have detached between posting and running.
                // validate runs after the fields are unlocked so the button state matches their
                // contents.
                if (getActivity() == null) {
                    return;
                }
                email.setEnabled(true);
                phone.setEnabled(true);
                problem.setEnabled(true);
                validate(false);
                tvError.setText(error);
                tvError.setVisibility(View.VISIBLE);
                btnSend.hideProgress();
            }
        });
    }

    /**
     * Validates with errors shown every time the screen resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        validate(true);

    }

    /**
     * Holds the form values and device details sent as the payload of the "support" request.
     */
    static class SupportRequest implements Serializable {
        String version;
        String phone;
        String problem;
        String mail;
        String os;
        String device;
        String login;
    }

}
