/*
 * Recognises a two-finger rotation from raw touch events. handleTouch starts a gesture when a
 * second finger goes down, if the listener's onGestureBegin accepts it. Each later move reports
 * the angle change between the two pointers and their midpoint. Lifting any finger or cancelling
 * ends the gesture once.
 */
package ru.lanmezo.app;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Touch gesture detectors.
 */
public class TouchGestures {
    /** Two-finger rotation: the focus point and the rotation since the last move. */
    public static class ScaleRotateDetector {
        /**
         * onGestureBegin's return value decides whether the gesture becomes active; onRotate's
         * return value is ignored.
         */
        public interface Listener {
            boolean onGestureBegin(ScaleRotateDetector detector);

            boolean onRotate(ScaleRotateDetector detector);

            void onGestureEnd(ScaleRotateDetector detector);
        }

        private final Listener listener;
        private final PointF focus = new PointF();
        private boolean active;
        private float angle;
        private float rotationDelta;

        public ScaleRotateDetector(Context context, Listener listener) {
            this.listener = listener;
        }

        public void handleTouch(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the arrival of the second finger starts a gesture, and it resets the
                    // stored angle and delta.
                    if (event.getPointerCount() == 2) {
                        angle = angleOf(event);
                        rotationDelta = 0;
                        active = listener.onGestureBegin(this);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (active && event.getPointerCount() >= 2) {
                        float a = angleOf(event);
                        // The delta is previous minus current and is folded into (-180, 180];
                        // going from 170 to -170 gives 340, which becomes -20.
                        rotationDelta = angle - a;
                        if (rotationDelta > 180)
                            rotationDelta -= 360;
                        else if (rotationDelta < -180)
                            rotationDelta += 360;
                        angle = a;
                        // The focus is the midpoint of pointers 0 and 1; further fingers are
                        // ignored.
                        focus.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                        listener.onRotate(this);
                    }
                    break;
                // Lifting any finger ends the gesture, even if two are still down; active makes
                // onGestureEnd fire once.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (active) {
                        active = false;
                        listener.onGestureEnd(this);
                    }
                    break;
            }
        }

        private static float angleOf(MotionEvent event) {
            // The angle of the line from pointer 0 to pointer 1, in degrees, ranging from -180 to
            // 180.
            return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
        }

        public PointF getFocusPoint() {
            return focus;
        }

        /** degrees turned since the last move */
        public float getRotationDelta() {
            return rotationDelta;
        }
    }
}
