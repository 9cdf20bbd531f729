/*
 * Asks the user to type an expected code passed as "ccode". Once the text matches, it reports
 * RESULT_OK to the target fragment, attaching the optional "State" bundle under the same key.
 * ExpectedTextValidator checks etUnlock against unlock_code and notifies onStateChanged.
 * onStateChanged enables the OK button and submits and dismisses as soon as non-empty text is
 * valid. Arguments come from setArguments, or from saved state in onCreateDialog before the
 * validator is built. The keyboard is shown on resume and hidden on pause.
 */
package ru.lanmezo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class UnlockDialog extends DialogFragment implements TextView.OnEditorActionListener, MaterialDialog.SingleButtonCallback, FieldStateListener {
	EditText etUnlock;
	String unlock_code;
	TextWatcherBase unlockValidator;
	Bundle state;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// show the keyboard together with the dialog
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public void onClick(MaterialDialog dialog, DialogAction which) {
		if (which == DialogAction.NEGATIVE) {
			// Cancel delivers no result to the target fragment.
			onCancel(dialog);
			return;
		}
		// Invalid text sends nothing, so the target only ever receives RESULT_OK.
		if (unlockValidator.isValid(getActivity())) {
			Intent in = new Intent();
			if (state != null)
				in.putExtra("State", state);
			// A target fragment must have been set by the caller.
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, in);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Restoring here, before the validator is created, gives it the saved code after
		// recreation.
		if (savedInstanceState != null)
			setArgs(savedInstanceState);

		MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
		builder.title(R.string.title_dialog_disable_protecting);

		MaterialDialog dialog = builder.customView(R.layout.enter_captcha, true).negativeText(android.R.string.cancel).positiveText(android.R.string.ok).onPositive(this).onNegative(this).build();
		View rootView = dialog.getCustomView();

		etUnlock = (EditText) rootView.findViewById(R.id.captcha_text);
		etUnlock.setOnEditorActionListener(this);
		etUnlock.requestFocus();
		unlockValidator = new ExpectedTextValidator(etUnlock, unlock_code);
		unlockValidator.setListener(this);

		return dialog;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			// The Done key runs the same path as OK but dismisses only on valid text; otherwise
			// the key is still consumed and the dialog stays open.
			onClick((MaterialDialog) getDialog(), DialogAction.POSITIVE);
			if (unlockValidator.isValid(getActivity()))
				dismiss();
			return true;
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(etUnlock, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Uses the same keys that setArgs reads, so saved state restores through it.
		savedInstanceState.putString("ccode", unlock_code);
		if (state != null)
			savedInstanceState.putBundle("State", state);

	}

	@Override
	public void onStateChanged() {
		final MaterialDialog dialog = (MaterialDialog) getDialog();
		// No dialog exists before creation or after teardown, so there is nothing to update.
		if (dialog == null)
			return;
		dialog.getActionButton(DialogAction.POSITIVE).setEnabled(unlockValidator.isValid(getActivity()));
		// The length check keeps an empty field from ever auto-submitting.
		if (etUnlock.getText().length() > 0) if (unlockValidator.isValid(getActivity())) {
			onClick(dialog, DialogAction.POSITIVE);
			dismiss();
		}

	}

	@Override
	public void onValuedChanged(EditText view) {
	}

	void setArgs(Bundle args) {
		unlock_code = args.getString("ccode");
		state = args.getBundle("State");
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Null arguments leave the code and state unset.
		if (args != null)
			setArgs(args);

	}

}
