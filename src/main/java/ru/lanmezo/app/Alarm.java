/*
 * Provides an alarm overlay view that the user dismisses by tapping its close button or by swiping
 * it sideways. A ViewDragHelper with SwipeCallback drives the drag: touch events feed it,
 * computeScroll advances the settle animation, and on release the view either slides off past half
 * its width or snaps back to zero. Both paths send ACTION_STOP_ALARM with alarmId to
 * NotificationService. alarmId must be set before setText, because setText reads the car state for
 * that id.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sothree.slidinguppanel.ViewDragHelper;

import java.io.Serializable;

public class Alarm extends FrameLayout implements View.OnClickListener {
    private ViewDragHelper dragHelper;
    int alarmId;
    String text;

    static class AlarmState implements Serializable {
        int alarm = 0;
    }

    public Alarm(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // A sensitivity of 0.5f makes capture less eager than the helper's default. The minimum
        // fling velocity is 400 dp per second, converted to pixels with the screen density.
        dragHelper = ViewDragHelper.create(this, 0.5f, null, new SwipeCallback());
        dragHelper.setMinVelocity(context.getResources().getDisplayMetrics().density*400.f);
    }

    static ViewDragHelper getDragHelper(Alarm alarm) {
        return alarm.dragHelper;
    }

    void dismiss() {
        Intent intent = new Intent(getContext(), NotificationService.class);
        intent.setAction(NotificationService.ACTION_STOP_ALARM);
        intent.putExtra("ID", alarmId);
        getContext().startService(intent);
    }

    @Override
    public void computeScroll() {
        // Each call moves the settling view one frame. If the view is disabled meanwhile, the
        // animation is aborted instead of being rescheduled.
        if (dragHelper != null && dragHelper.continueSettling(true)) {
            if (!isEnabled()) {
                dragHelper.abort();
                return;
            }

            androidx.core.view.ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // An exception thrown by the helper is printed and the event is reported as unhandled,
            // rather than crashing the overlay.
            dragHelper.processTouchEvent(event);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onViewAdded(View view) {
        super.onViewAdded(view);
        // The close button is looked up again each time a child is added, so its listener is set
        // as soon as the inflated layout contains it.
        findViewById(R.id.action_close).setOnClickListener(this);
    }

    void setText(String message) {
        text = message;
        // CarState is keyed by alarmId, so the caller must assign the id before calling this
        // method.
        CarState carState = CarState.get(alarmId);
        TextView textView = findViewById(R.id.area_name);
        textView.setText(carState.getDisplayName());

        textView = findViewById(R.id.message);
        textView.setText(message);

        Drawable drawable = Utils.tintDrawableRes(getContext(), R.drawable.ic_launcher_alarm, android.R.color.white);
        ImageView imageView = findViewById(R.id.mark);
        imageView.setImageDrawable(drawable);
    }

    private class SwipeCallback extends ViewDragHelper.Callback {
        int left;

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return left;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // A dismiss happens only once the drag has fully settled and the view ended away from
            // zero. A snap back to zero does nothing.
            if (getDragHelper(Alarm.this).getViewDragState() != ViewDragHelper.STATE_IDLE)
                return;

            if (left == 0)
                return;

            dismiss();
        }

        @Override
        public void onViewPositionChanged(View view, int left, int top, int dx, int dy) {
            this.left = left;
            super.onViewPositionChanged(view, left, top, dx, dy);
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Example: with a width of 1000 and left at -600, l is 600, which is more than 500, so
            // the view settles at -1000 and leaves to the left. With left at 300 it settles back
            // at 0.
            int l = left;
            if (l < 0)
                l = -l;

            // swiped past half the width: slide out in the swipe direction, otherwise snap back
            int l2;
            if (l > (releasedChild.getWidth()/2) )
                l2 = left > 0 ? releasedChild.getWidth() : -releasedChild.getWidth();
            else
                l2 = 0;

            Alarm.getDragHelper(Alarm.this).settleCapturedViewAt(l2, releasedChild.getTop());
            invalidate();
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // The close button cannot be dragged, so a tap on it stays a click.
            return child.getId() != R.id.action_close;
        }
    }
}
