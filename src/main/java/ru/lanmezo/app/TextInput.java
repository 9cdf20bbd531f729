/*
 * An edit text whose getHint, on Meizu devices below Android P, reads TextView's private mHint
 * field by reflection instead of going through TextInputEditText. Any reflection failure falls
 * back to the normal getHint, as do all other devices.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.lang.reflect.Field;

public class TextInput extends TextInputEditText {

	public TextInput(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private CharSequence getSuperHintHack() throws IllegalAccessException, NoSuchFieldException {
		// Throws NoSuchFieldException when the platform lacks this field; getHint catches it.
		final Field hintResField = TextView.class.getDeclaredField("mHint");
		hintResField.setAccessible(true);
		return (CharSequence) hintResField.get(this);
	}

	@Override
	public CharSequence getHint() {

		if (Build.MANUFACTURER.toUpperCase().contains("MEIZU") && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			try {
				return getSuperHintHack();
			} catch (final Exception e) {
				return super.getHint();
			}
		}
		return super.getHint();
	}
}
