package ru.lanmezo.app;

import android.text.Editable;
import android.widget.EditText;

/**
 * The field must hold exactly the expected text (an unlock code).
 */
public class ExpectedTextValidator extends TextWatcherBase {
    String expected;

    ExpectedTextValidator(EditText editText, String expected) {
        super(editText);
        this.expected = expected;
    }

    @Override
    String validate(Editable s) {
        if (!s.toString().equals(expected))
            return editText.getContext().getString(R.string.wrong_code);
        return null;
    }
}
