/*
 * Base of the field validators. The constructor finds the TextInputLayout around the EditText and
 * registers itself as the field's TextWatcher. After every edit, afterTextChanged recomputes the
 * error and shows it on the layout, or on the EditText when there is no layout. It then tells the
 * listener, if one is set, that the value and the state changed. Subclasses override the three
 * checks, where null means the field passes.
 */
package ru.lanmezo.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewParent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Base of the field validators: watches an EditText, shows the first error of
 * getEmptyError / validateMatch / validate (null = valid) on its TextInputLayout.
 */
public abstract class TextWatcherBase implements TextWatcher {
    EditText editText;
    TextInputLayout layout;
    FieldStateListener listener;

    TextWatcherBase(EditText editText) {
        this.editText = editText;
        // Walks up the parents to the nearest TextInputLayout. The EditText must already be
        // attached to its layout, or the error falls back to EditText.setError.
        for (ViewParent p = editText.getParent(); p != null; p = p.getParent()) {
            if (p instanceof TextInputLayout) {
                layout = (TextInputLayout) p;
                break;
            }
        }
        editText.addTextChangedListener(this);
    }

    String validate(Editable s) {
        return null;
    }

    String getEmptyError(Editable s) {
        return null;
    }

    String validateMatch(Editable s) {
        return null;
    }

    /**
     * The checks run in a fixed order (empty, then match, then validate), and the first non-null
     * error wins.
     */
    String getError() {
        Editable s = editText.getText();
        String error = getEmptyError(s);
        if (error == null)
            error = validateMatch(s);
        if (error == null)
            error = validate(s);
        return error;
    }

    void showError(String error) {
        // A null error clears the error shown.
        if (layout != null)
            layout.setError(error);
        else
            editText.setError(error);
    }

    /** Shows the field's error, if any (the form moves the focus itself). */
    public boolean isValid(FragmentActivity activity) {
        String error = getError();
        showError(error);
        return error == null;
    }

    public void setListener(FieldStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The field is revalidated on every change; then the listener hears first of the value and
        // then of the state.
        showError(getError());
        if (listener != null) {
            listener.onValuedChanged(editText);
            listener.onStateChanged();
        }
    }
}
