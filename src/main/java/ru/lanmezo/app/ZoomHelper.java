/*
 * Feeds a view's touches to a GestureDetector and a ScaleGestureDetector and passes the results on
 * to one Listener. Two fields carry state between events: scaled marks that a pinch has happened
 * since the first finger went down and suppresses scroll and fling for the rest of that gesture;
 * twoFingerDown times a two-finger tap. handleTouch updates this state from the raw action first,
 * then passes the event to both detectors. When the gesture ends, applyTargetMatrix is called, and
 * notifyChanged asks the view to redraw.
 */
package ru.lanmezo.app;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Turns the touches on a view into pan, pinch-zoom, double-tap and two-finger-tap (zoom out) calls
 * of its Listener.
 */
public class ZoomHelper {
    /**
     * Mirrors the GestureDetector callbacks, but scroll arrives as whole pixel deltas and scale as
     * a focus point with a factor.
     */
    public interface Listener extends GestureDetector.OnDoubleTapListener {
        boolean onDown(MotionEvent e);

        void onShowPress(MotionEvent e);

        boolean onSingleTapUp(MotionEvent e);

        void onLongPress(MotionEvent e);

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

        void onScroll(int dx, int dy);

        void onScale(float cx, float cy, float scale);

        void zoomOut(float x, float y);

        /** a gesture ended: settle on the target state */
        void applyTargetMatrix();
    }

    private final View view;
    private final Listener listener;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    /**
     * Reset on every first finger down, so suppression lasts only for the current gesture.
     */
    private boolean scaled;
    /**
     * Event time at which a second finger went down, or 0 when no two-finger tap is pending.
     */
    private long twoFingerDown;

    public ZoomHelper(View view, final Listener listener) {
        this.view = view;
        this.listener = listener;
        gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return listener.onDown(e);
            }

            @Override
            public void onShowPress(MotionEvent e) {
                listener.onShowPress(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return listener.onSingleTapUp(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                listener.onLongPress(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // After a pinch, the fling at finger lift is ignored so the view doesn't jump
                // after zooming.
                return !scaled && listener.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scaled)
                    listener.onScroll((int) distanceX, (int) distanceY);
                // The scroll counts as handled even when a pinch suppressed it.
                return true;
            }
        });
        // Double-tap callbacks go straight to the listener, which already implements that
        // interface.
        gestures.setOnDoubleTapListener(listener);
        scaleGestures = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaled = true;
                listener.onScale(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
                return true;
            }
        });
    }

    public void handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scaled = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts the timer; a third finger sets it to 0 and cancels
                // the pending tap.
                twoFingerDown = event.getPointerCount() == 2 ? event.getEventTime() : 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // a short two-finger tap without a pinch zooms out
                if (twoFingerDown != 0 && !scaled && event.getEventTime() - twoFingerDown < 300)
                    listener.zoomOut((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                // Cleared after any finger lift, so lifting the other finger later can't trigger a
                // second zoom out.
                twoFingerDown = 0;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.applyTargetMatrix();
                break;
        }
        // The scale detector runs first so scaled is already set when the gesture detector reports
        // a scroll for the same event.
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
    }

    /** the listener changed its state: redraw */
    public void notifyChanged() {
        // postInvalidate can be called from any thread, unlike invalidate.
        view.postInvalidate();
    }
}
