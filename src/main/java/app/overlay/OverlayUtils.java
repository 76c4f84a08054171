package app.overlay;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Small helpers the focus overlays share.
 */
public final class OverlayUtils {

    private OverlayUtils() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The distance between the first two pointers of the event.
     */
    public static double pointerDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return Math.sqrt(dx * dx + dy * dy);
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
