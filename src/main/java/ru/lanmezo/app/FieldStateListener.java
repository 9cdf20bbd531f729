package ru.lanmezo.app;

import android.widget.EditText;

/**
 * Told by a TextWatcherBase when its field changes.
 */
public interface FieldStateListener {
    void onStateChanged();

    void onValuedChanged(EditText view);
}
