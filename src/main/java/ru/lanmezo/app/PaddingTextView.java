package ru.lanmezo.app;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView of the address line on the car card.
 */
public class PaddingTextView extends AppCompatTextView {
    public PaddingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
