package app.eraser;

import android.view.MotionEvent;
import android.view.View;

import app.overlay.OverlayUtils;

/**
 * Pans the view it is set on with one finger and pinch-scales it with two, through its
 * translation and scale.
 */
public class ZoomTouchListener implements View.OnTouchListener {
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 8f;

    private float lastX;
    private float lastY;
    private float startSpan;
    private float startScale;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // Event coordinates are the view's own, which scale with it: the span on
                    // screen is the span times the view's scale.
                    startScale = view.getScaleX();
                    startSpan = (float) OverlayUtils.pointerDistance(event) * startScale;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2 && startSpan > 0) {
                    float scale = OverlayUtils.clamp(startScale * (float) OverlayUtils.pointerDistance(event) * view.getScaleX() / startSpan,
                            MIN_SCALE, MAX_SCALE);
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                } else if (event.getPointerCount() == 1) {
                    view.setTranslationX(view.getTranslationX() + event.getRawX() - lastX);
                    view.setTranslationY(view.getTranslationY() + event.getRawY() - lastY);
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                startSpan = 0;
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
            default:
                break;
        }
        return true;
    }
}
