/* Stand-in for the Zoomy library (not served by any registry here): pinch-zoom and double taps on a view; see README. */
package com.ablanco.zoomy;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Lets a view be pinch-zoomed in place (it springs back when the fingers lift) and reports
 * double taps; a single tap still clicks the view.
 */
public class Zoomy {

    public static class Builder {
        private final Activity activity;
        private View target;
        private DoubleTapListener doubleTapListener;
        private boolean animateZooming = true;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder target(View target) {
            this.target = target;
            return this;
        }

        /** The stand-in zooms inside the layout and never hides the system bars. */
        public Builder enableImmersiveMode(boolean enable) {
            return this;
        }

        public Builder doubleTapListener(DoubleTapListener listener) {
            this.doubleTapListener = listener;
            return this;
        }

        public Builder animateZooming(boolean animate) {
            this.animateZooming = animate;
            return this;
        }

        public void register() {
            View view = target;
            GestureDetector taps = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return view.performClick();
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (doubleTapListener != null) {
                        doubleTapListener.onDoubleTap(view);
                    }
                    return true;
                }
            });
            ScaleGestureDetector pinch = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    float scale = Math.max(1f, Math.min(5f, view.getScaleX() * detector.getScaleFactor()));
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                    return true;
                }
            });
            view.setOnTouchListener((v, event) -> {
                pinch.onTouchEvent(event);
                taps.onTouchEvent(event);
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (animateZooming) {
                        v.animate().scaleX(1f).scaleY(1f).start();
                    } else {
                        v.setScaleX(1f);
                        v.setScaleY(1f);
                    }
                }
                return true;
            });
        }
    }
}
