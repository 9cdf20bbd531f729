/*
 * Passes a view's touch events through a scale detector and then a gesture detector, and forwards
 * what they recognise to one GestureListener. handleTouch must receive every event. Scroll and
 * fling handlers check whether a pinch is in progress and hold back while it is. During a pinch,
 * each movement of the focal point between scale steps is reported as a pan alongside the scale
 * factor. focusX, focusY and focusSet carry that focal point from one step to the next; they are
 * cleared when a pinch ends or refresh is called.
 */
package ru.lanmezo.app;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

// touch handling of the map: scroll, fling, taps and pinch zoom
public class GestureHelper {

    public interface GestureListener {
        void onPan(float distanceX, float distanceY);

        void onUserScroll(int x, int y);

        void onScale(float detectorX, float detectorY, float scaleFactor);

        void finishScale();

        boolean onDown(MotionEvent e);

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

        void onLongPress(MotionEvent e);

        void onShowPress(MotionEvent e);

        boolean onSingleTapUp(MotionEvent e);

        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onDoubleTap(MotionEvent e);

        boolean onDoubleTapEvent(MotionEvent e);
    }

    private final GestureListener listener;
    private final GestureDetector detector;
    private final ScaleGestureDetector scaleDetector;
    private float focusX, focusY;
    private boolean focusSet;

    public GestureHelper(View view, final GestureListener listener) {
        this.listener = listener;
        GestureDetector.SimpleOnGestureListener gestures = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return listener.onDown(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // While a pinch is in progress, scroll events are dropped because the pinch
                // reports its own movement through onPan. Distances are truncated to int; for
                // example, 3.7 becomes 3.
                if (!scaleDetector.isInProgress())
                    listener.onUserScroll((int) distanceX, (int) distanceY);
                // Returns true even when the scroll was dropped, so the event counts as handled.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling while a pinch is in progress is ignored and reported as unhandled.
                return !scaleDetector.isInProgress() && listener.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                listener.onLongPress(e);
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
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return listener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener.onDoubleTap(e);
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return listener.onDoubleTapEvent(e);
            }
        };
        detector = new GestureDetector(view.getContext(), gestures);
        detector.setOnDoubleTapListener(gestures);
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // moving the fingers together pans the map
                if (focusSet && (d.getFocusX() != focusX || d.getFocusY() != focusY))
                    listener.onPan(focusX - d.getFocusX(), focusY - d.getFocusY());
                // Stores this step's focal point for the next step; the pan above used the
                // previous one. For example, a focus moving from (100, 50) to (120, 50) gave
                // onPan(-20, 0). The first step after a start or a refresh only records the focus.
                focusX = d.getFocusX();
                focusY = d.getFocusY();
                focusSet = true;
                // The scale factor is relative to the previous step, so 1.05 means a slight spread
                // since the last event.
                listener.onScale(d.getFocusX(), d.getFocusY(), d.getScaleFactor());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                // Clearing the flag keeps the next pinch from reporting a pan that jumps from
                // where the last pinch ended.
                focusSet = false;
                listener.finishScale();
            }
        });
    }

    public void handleTouch(MotionEvent event) {
        // The scale detector must see the event first, because its isInProgress state is what
        // onScroll and onFling check.
        scaleDetector.onTouchEvent(event);
        detector.onTouchEvent(event);
    }

    // the map moved by itself: the next pinch step starts from the current focus
    public void refresh() {
        focusSet = false;
    }
}
