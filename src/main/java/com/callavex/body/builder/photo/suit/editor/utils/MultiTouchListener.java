package com.callavex.body.builder.photo.suit.editor.utils;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Sets up interactive touch listener for multi-touch image views
 */
public class MultiTouchListener implements View.OnTouchListener {

    // list of pointer start coordinates
    // first 2 values are x1 and x2, last 2 are y1 and y2
    private float[] startPointers = null;
    /**
     * Angle of the finger pair, from atan2, in degrees within -180..180, taken when the second
     * finger goes down.
     */
    private float startAngle = 0;
    // used to keep track of executed actions
    private int mode = 0;
    // point variable for holding start positions
    // computing gesture positions
    private final PointF downPoint = new PointF();
    private final PointF midPoint = new PointF();
    // start distance between fingers on multi-touch
    private float startSpacing = 1f;
    // X-Y offset between image and touch points
    private float dragOffsetX, dragOffsetY;
    // blocks moves once the gesture has ended
    private boolean locked;

    /**
     * Computes midpoint x and y points between fingers on multi-touch and stores it in a point
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Computes angle in degrees from two touch points on multi touch
     */
    private float angleBetween(MotionEvent event) {
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        return (float) Math.toDegrees(Math.atan2(y, x));
    }

    /**
     * Computes distance between fingers on multi-touch
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // The distance is cut to whole pixels before being returned as a float, e.g. offsets 3 and
        // 4 give 5 and offsets 1 and 1 give 1.
        return (int) Math.sqrt(x * x + y * y);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // handle touch events here
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                float x = view.getX();
                float y = view.getY();
                // Offset between the view's position and the raw screen touch, so a MOVE places
                // the view at raw + offset and the grabbed spot stays under the finger. E.g. view
                // x 200, raw x 250 gives -50; finger at 300 puts the view at 250.
                dragOffsetX = x - event.getRawX();
                dragOffsetY = y - event.getRawY();

                downPoint.set(event.getX(), event.getY());
                // we are now unlocked
                locked = false;
                // dragging single touch
                mode = 1;
                startPointers = null;
                break;

            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                // we are now locked
                locked = true;
                // reset dragging
                mode = 0;
                // reset multi-touch
                startPointers = null;
                break;

            // Lifting one of two fingers stops both drag and pinch without locking; the remaining
            // finger does nothing until a new ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                // reset dragging
                mode = 0;
                // reset multi-touch
                startPointers = null;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                startSpacing = spacing(event);
                // drag between fingers is minimum 10
                // multi-touch
                if (startSpacing > 10f) {
                    // computes midpoint on 2 fingers
                    computeMidPoint(midPoint, event);
                    // With fingers 10px apart or less, mode keeps its earlier value (1 after a
                    // DOWN), so a close second finger leaves single-finger dragging active.
                    mode = 2;
                }
                startPointers = new float[4];
                // saves the touch point coordinates of image
                startPointers[0] = event.getX(0);
                startPointers[1] = event.getX(1);
                startPointers[2] = event.getY(0);
                startPointers[3] = event.getY(1);
                startAngle = angleBetween(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!locked) {
                    if (mode == 1) {
                        // dragging (single touch)
                        view.animate().x(event.getRawX() + dragOffsetX)
                                .y(event.getRawY() + dragOffsetY)
                                .setDuration(0).start();
                    }

                    // Scaling and rotating need exactly two pointers; with a third finger down,
                    // moves are ignored.
                    if (mode == 2 && event.getPointerCount() == 2) {
                        // multi-touch
                        float newDist = spacing(event);
                        if (newDist > 10f) {
                            // zoom calculated by our newly calculated
                            // distance between fingers to our initial
                            // minimum distance. Then use current scale
                            // this is needed so that our image doesn't
                            // snap to it's first scale after we zoom
                            float zoomDelta = (newDist / startSpacing);
                            // The ratio to the spacing at POINTER_DOWN multiplies the current
                            // scale, e.g. start 100, now 150, scale 1.2 gives 1.8.
                            float newScale = view.getScaleX() * zoomDelta;
                            view.setScaleX(newScale);
                            view.setScaleY(newScale);
                        }

                        // Only true after a POINTER_DOWN, since DOWN, UP and POINTER_UP all clear
                        // it.
                        if (startPointers != null) {
                            // now we need to get our new angle
                            float newAngle = angleBetween(event);
                            // and modify our object to spin with our fingers
                            // current rotation + the change in angle
                            view.setRotation(view.getRotation() + (newAngle - startAngle));
                        }

                    }
                    break;
                }
        }
        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }
}
