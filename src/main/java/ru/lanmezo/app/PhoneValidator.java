package ru.lanmezo.app;

import android.text.Editable;
import android.widget.EditText;

/**
 * The field must hold a phone number: an optional + and 5 to 15 digits (empty allowed when allowEmpty).
 */
public class PhoneValidator extends TextWatcherBase {
    boolean allowEmpty;

    PhoneValidator(EditText editText) {
        super(editText);
    }

    @Override
    String validate(Editable s) {
        if (s.length() == 0 && allowEmpty)
            return null;
        if (!s.toString().matches("\\+?[0-9]{5,15}"))
            return editText.getContext().getString(R.string.invalid_phone);
        return null;
    }
}
