/*
 * Checks that the text of an EditText is an integer inside an inclusive range, returning null when
 * the text is acceptable and a localized error message otherwise.
 */
package ru.lanmezo.app;

import android.text.Editable;
import android.widget.EditText;

public class IntRangeValidator extends TextWatcherBase {

    boolean allowEmpty;
    int minValue;
    int maxValue;

    IntRangeValidator(EditText view, int min, int max, boolean allowEmpty) {
        super(view);
        minValue = min;
        maxValue = max;
        this.allowEmpty = allowEmpty;
    }

    @Override
    String validate(Editable s) {
        String str = s.toString();
        // Empty text is accepted only when allowEmpty is set; otherwise it reaches parseInt and
        // gets the bad-input message.
        if (str.length() == 0 && allowEmpty)
            return null;
        try {
            // Non-numeric text, or a number beyond int range such as "3000000000", makes parseInt
            // throw and yields the bad-input message rather than the range message.
            int value = Integer.parseInt(str);
            if (value >= minValue && value <= maxValue)
                return null;
            return String.format(editText.getContext().getString(R.string.msg_enter_int), minValue, maxValue);
        } catch (Exception ex) {
            return editText.getContext().getString(R.string.msg_enter_int_bad);
        }
    }

}
