/*
 * Builds, once, an error message from a localized prefix and the layout hint, and returns it only
 * while the text is empty.
 */
package ru.lanmezo.app;

import android.text.Editable;
import android.widget.EditText;

public class EmptyTextValidator extends TextWatcherBase {
	String emptyMessage;

	EmptyTextValidator(EditText editText) {
		super(editText);
		if (layout == null || layout.getHint() == null) {
			return;
		}
		String hint = layout.getHint().toString();
		// Only the hint's first character is lowercased: "First Name" becomes "first Name".
		emptyMessage = editText.getContext().getString(R.string.validation_must_be_not_empty) + " " + hint.substring(0, 1).toLowerCase() + hint.substring(1);
	}

	@Override
	String getEmptyError(Editable s) {
		if (s.length() == 0) {
			return emptyMessage;
		}
		return null;
	}
}
