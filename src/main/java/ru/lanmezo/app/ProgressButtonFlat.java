package ru.lanmezo.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Flat button that shows a progress circle in place of its text while a request runs.
 * Disabled it looks dimmed but still reports taps (the form then shows what is missing).
 */
public class ProgressButtonFlat extends ButtonFlat {
    ProgressBar progress;
    boolean enabled = true;

    public ProgressButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void showProgress() {
        if (progress == null) {
            progress = new ProgressBar(getContext());
            addView(progress, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        progress.setVisibility(View.VISIBLE);
        TextView text = findText(this);
        if (text != null)
            text.setVisibility(View.INVISIBLE);
    }

    public void hideProgress() {
        if (progress != null)
            progress.setVisibility(View.GONE);
        TextView text = findText(this);
        if (text != null)
            text.setVisibility(View.VISIBLE);
    }

    public boolean isProgressShown() {
        return progress != null && progress.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
