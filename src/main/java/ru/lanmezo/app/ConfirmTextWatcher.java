/*
 * Checks that a password and its confirmation match. The constructor also listens on the
 * confirmation field, and validateMatch compares both texts exactly, case included.
 */
package ru.lanmezo.app;

import android.text.Editable;
import android.widget.EditText;

public class ConfirmTextWatcher extends TextWatcherBase {
	EditText confirmField;
	ConfirmTextWatcher(EditText password, EditText password_confirm)
	{
		super(password);
		confirmField = password_confirm;
		confirmField.addTextChangedListener(this);
	}

	// error text when both fields differ, null when they match
	@Override
	String validateMatch(Editable s)
	{
		if (!editText.getText().toString().equals(confirmField.getText().toString())) {
			return confirmField.getContext().getString(R.string.passwords_not_match);
		}
		return null;
	}
}
