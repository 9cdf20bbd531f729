/*
 * Form for changing a car's login and password, with fields for the new login, the new password
 * and its confirmation, and the old password. Each field has a validator that calls
 * onStateChanged, which runs validate to enable the button and move focus to the first invalid
 * field. The button, the Done key on the old-password field and the miDone menu item all go
 * through onClick. onClick sends an "auth" KeyedRequest for the car id, or cancels it when one is
 * already in progress. The result callbacks move to the UI thread; success updates the car's
 * config and closes the screen.
 */
package ru.lanmezo.app;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import androidx.fragment.app.Fragment;

import java.io.Serializable;

import org.json.JSONObject;

public class ChangeAuthFragment extends Fragment
		implements FieldStateListener, TextView.OnEditorActionListener, View.OnClickListener, WebSocketManager.RequestListener
{
	EditText etLogin;
	EditText etPassword;
	EditText etOld;
	EditText etConfirm;

	ProgressButtonFlat btnAuth;

	TextView tvError;

	FrameScrollView scrollView;

	TextWatcherBase loginValidator;
	TextWatcherBase passwordValidator;
	TextWatcherBase oldValidator;
	TextWatcherBase confirmValidator;

	android.os.Handler handler = new Handler();
	WebSocketManager.Request request;

	/**
	 * Car id, set only through setArguments or the saved instance state.
	 */
	int id;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Shows the soft keyboard when a text field already holds focus after the view is created.
		View focusedView = getView().findFocus();
		if (focusedView != null && focusedView instanceof EditText)
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public void onClick(View view)
	{
		// A disabled button still receives clicks; they clear focus and rerun validation with
		// errors shown, so the first invalid field is marked.
		if (!btnAuth.isEnabled())
		{
			View firstInvalid = scrollView.findFocus();
			if (firstInvalid != null)
				firstInvalid.clearFocus();
			validate(true);
			return;
		}
		// While progress is shown, a second click cancels the pending request and unlocks the
		// fields.
		if (btnAuth.isProgressShown())
		{
			if (request != null)
			{
				request.cancel();
				request = null;
			}
			btnAuth.hideProgress();
			etLogin.setEnabled(true);
			etPassword.setEnabled(true);
			etConfirm.setEnabled(true);
			etOld.setEnabled(true);
		}
		else
		{
			tvError.setVisibility(View.GONE);
			btnAuth.showProgress();
			etLogin.setEnabled(false);
			etPassword.setEnabled(false);
			etConfirm.setEnabled(false);
			etOld.setEnabled(false);
			// The confirmation text is not sent; it is only checked locally against the new
			// password by ConfirmTextWatcher.
			AuthBody body = new AuthBody();
			body.login = etLogin.getText().toString();
			body.password = etPassword.getText().toString();
			body.old_password = etOld.getText().toString();
			request = new WebSocketManager.KeyedRequest("auth", id, body);
			request.setListener(this);
			request.start();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.main, menu);
	}

	static class AuthBody
			implements Serializable
	{
		String login;
		String old_password;
		String password;
	}

	InputFilter filters[] = new InputFilter[]
			{
					new LoginInputFilter()
			};

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		scrollView = (FrameScrollView)inflater.inflate(R.layout.changeauth_layout, container, false);
		etLogin = (EditText)scrollView.findViewById(R.id.etLogin);
		etPassword = (EditText)scrollView.findViewById(R.id.etPassword);
		etConfirm = (EditText)scrollView.findViewById(R.id.etConfirm);
		etOld = (EditText)scrollView.findViewById(R.id.etOld);
		etOld.setOnEditorActionListener(this);
		etOld.setOnFocusChangeListener(scrollView);
		btnAuth = (ProgressButtonFlat)scrollView.findViewById(R.id.btnCreate);
		tvError = (TextView)scrollView.findViewById(R.id.tvError);
		loginValidator = new EmptyTextValidator(etLogin);
		loginValidator.setListener(this);
		passwordValidator = new EmptyTextValidator(etPassword);
		passwordValidator.setListener(this);
		oldValidator = new EmptyTextValidator(etOld);
		oldValidator.setListener(this);
		confirmValidator = new ConfirmTextWatcher(etConfirm, etPassword);
		confirmValidator.setListener(this);
		btnAuth.setOnClickListener(this);

		getActivity().setTitle(R.string.change_auth);
		getActivity().setTitle(R.string.change_auth);
		// After recreation the id comes from the saved state; only a fresh view prefills the login
		// from CarState.
		if (savedInstanceState != null)
		{
			setArgs(savedInstanceState);
		}
		else
		{
			CarState carState = CarState.get(id);
			String login = carState.getLogin();
			etLogin.setText(login);
		}

		etLogin.getText().setFilters(filters);
		// Sets the button state without showing field errors.
		validate(false);

		return scrollView;
	}

	@Override
	public void onDestroyView()
	{
		InputMethodManager imm = (InputMethodManager)(getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
		imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		super.onDestroyView();
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
	{
		switch (actionId)
		{
		// The Done action on the old-password field submits just like the button.
		case EditorInfo.IME_ACTION_DONE:
			onClick(null);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == R.id.miDone)
		{
			onClick(null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestError(WebSocketManager.Request request, final String error, int errorId)
	{
		// Callbacks can arrive after the fragment has detached, so the activity is checked here
		// and again inside the posted runnable.
		if (getActivity() == null)
			return;

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (getActivity() == null)
					return;
				etLogin.setEnabled(true);
				etPassword.setEnabled(true);
				etConfirm.setEnabled(true);
				etOld.setEnabled(true);

				// validate hides tvError, so it must run before the error text is made visible.
				validate(false);
				tvError.setText(error);
				btnAuth.hideProgress();
				tvError.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onRequestResult(WebSocketManager.Request request, final JSONObject response)
	{
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (getActivity() == null)
						return;
					// Applies the response to the car's stored config before leaving the screen.
					ConfigStore.update(CarState.get(id), response);

					// Opened without a target fragment, it closes the whole activity. Otherwise
					// the target gets RESULT_OK, this fragment is popped, and CAR_UPDATED is
					// broadcast without an ID extra.
					if (getTargetFragment() == null)
					{
						getActivity().finish();
					}
					else
					{
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
						getFragmentManager().popBackStack();
						LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
								new Intent(BroadcastActions.CAR_UPDATED));
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Errors are shown on resume, so an invalid field gets focus along with its message when
		// the screen returns.
		validate(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Needed because setArguments does not pass the bundle to the base Fragment, so the id
		// survives recreation only through this entry.
		outState.putInt("ID", id);
	}

	@Override
	public void onStateChanged()
	{
		validate(false);
	}

	@Override
	public void onValuedChanged(EditText editText)
	{
	}

	void setArgs(Bundle arguments)
	{
		if (arguments == null)
			return;

		// A bundle without "ID" yields 0.
		id = arguments.getInt("ID", 0);
	}

	@Override
	public void setArguments(Bundle args)
	{
		setArgs(args);
	}

	public void validate(boolean showError)
	{
		// Checks run in the order login, new password, confirmation, old password; the first
		// failure disables the button and takes focus, and the later fields are not checked.
		if (!loginValidator.isValid(getActivity()))
		{
			btnAuth.setEnabled(false);
			scrollView.focusAndScroll(etLogin, showError);
		}
		else if (!passwordValidator.isValid(getActivity()))
		{
			btnAuth.setEnabled(false);
			scrollView.focusAndScroll(etPassword, showError);
		}
		else if (!confirmValidator.isValid(getActivity()))
		{
			btnAuth.setEnabled(false);
			scrollView.focusAndScroll(etConfirm, showError);
		}
		else if (!oldValidator.isValid(getActivity()))
		{
			btnAuth.setEnabled(false);
			scrollView.focusAndScroll(etOld, showError);
		}
		else
		{
			btnAuth.setEnabled(true);
		}
		// Every validation hides a server error that is currently shown.
		if (tvError.getVisibility() == View.VISIBLE)
			tvError.setVisibility(View.GONE);
	}

}
