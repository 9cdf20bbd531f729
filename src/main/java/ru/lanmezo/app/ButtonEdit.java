package ru.lanmezo.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text field with an icon at its end (the setting's icon).
 */
public class ButtonEdit extends AppCompatEditText {

    public ButtonEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawable(Drawable drawable) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
    }
}
