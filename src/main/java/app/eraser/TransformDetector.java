package app.eraser;

import android.view.MotionEvent;
import android.view.View;

import com.callavex.body.builder.photo.suit.editor.editor.Vector2D;

/**
 * Follows a two-finger gesture: its focus point, how far the fingers spread and the vector between
 * them. The listener decides after each update whether the next one is measured from there or
 * still from the start.
 */
public class TransformDetector {
    private final TransformListener listener;
    private boolean inProgress;
    private float previousSpan;
    private float currentSpan;
    private float focusX;
    private float focusY;
    private final Vector2D currentSpanVector = new Vector2D();

    public TransformDetector(TransformListener listener) {
        this.listener = listener;
    }

    /**
     * Feeds one touch event of the view.
     */
    public boolean onTouchEvent(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    measure(event);
                    previousSpan = currentSpan;
                    inProgress = previousSpan > 0 && listener.onGestureBegin(view, this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress && event.getPointerCount() >= 2) {
                    measure(event);
                    if (listener.onGestureUpdate(view, this)) {
                        previousSpan = currentSpan;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    listener.onGestureEnd(view, this);
                    inProgress = false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void measure(MotionEvent event) {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        focusX = (x0 + x1) / 2f;
        focusY = (y0 + y1) / 2f;
        currentSpanVector.set(x1 - x0, y1 - y0);
        currentSpan = (float) Math.hypot(x1 - x0, y1 - y0);
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    /**
     * The spread now over the spread the last time the listener took an update.
     */
    public float getScaleFactor() {
        return previousSpan > 0 ? currentSpan / previousSpan : 1f;
    }

    /**
     * A copy of the vector from the first finger to the second.
     */
    public Vector2D getCurrentSpanVector() {
        Vector2D copy = new Vector2D();
        copy.set(currentSpanVector.x, currentSpanVector.y);
        return copy;
    }

    /**
     * Told when a two-finger gesture begins, moves and ends.
     */
    public static class TransformListener {
        /**
         * Returns whether to follow the gesture.
         */
        public boolean onGestureBegin(View view, TransformDetector detector) {
            return true;
        }

        /**
         * Returns true when the next update is to be measured from this one.
         */
        public boolean onGestureUpdate(View view, TransformDetector detector) {
            return true;
        }

        public void onGestureEnd(View view, TransformDetector detector) {
        }
    }
}
