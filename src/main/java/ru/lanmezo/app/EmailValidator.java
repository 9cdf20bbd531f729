/*
 * Checks a field for an e-mail address. It first returns the first error any added validator
 * reports, in the order added. It then matches the text against the platform e-mail pattern.
 */
package ru.lanmezo.app;

import android.text.Editable;
import android.util.Patterns;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * The field must hold an e-mail address; validators added first are asked first.
 */
public class EmailValidator extends TextWatcherBase {
    List<TextWatcherBase> validators = new ArrayList<>();

    EmailValidator(EditText editText) {
        super(editText);
    }

    void addValidator(TextWatcherBase validator) {
        validators.add(validator);
    }

    @Override
    String validate(Editable s) {
        for (TextWatcherBase v : validators) {
            // An error from an added validator wins over the address check.
            String error = v.getError();
            if (error != null)
                return error;
        }
        // matches() needs the whole text to be an address, so an empty field fails.
        if (!Patterns.EMAIL_ADDRESS.matcher(s).matches())
            return editText.getContext().getString(R.string.invalid_email);
        return null;
    }
}
