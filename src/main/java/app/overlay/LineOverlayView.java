/*
 * Draws two thin translucent white lines, rotated about a center point, into an offscreen bitmap
 * and shows that bitmap as the view's image. The four-argument constructor sizes the buffer to the
 * given width and height and creates the paints. Each drawLines call clears and redraws the whole
 * buffer, dividing incoming screen coordinates by scale to get buffer pixels.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class LineOverlayView extends AppCompatImageView {
    private Bitmap buffer;
    private Canvas canvas;
    private Paint clearPaint;
    private Paint linePaint;
    private double scale;
    private int size;

    /**
     * Allocation failures, OutOfMemoryError included, are caught; the canvas and paints then stay
     * null and drawLines skips drawing.
     */
    public LineOverlayView(Context context, int width, int height, double scale) {
        this(context, null);
        this.scale = scale;
        this.size = height;

        try {
            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }

        if (buffer != null) {
            canvas = new Canvas(buffer);
            initPaints();
        }
    }

    public LineOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initPaints() {
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        linePaint = new Paint();
        // Alpha 178 of 255 makes the lines about 70% opaque white.
        linePaint.setARGB(178, 255, 255, 255);
        linePaint.setStrokeWidth(3.0f);
        linePaint.setAntiAlias(true);
    }

    public void drawLines(float x, float y, float angle, float thickness) {
        try {
            if (canvas != null) {
                // The CLEAR paint wipes the previous pair, so only the current two lines remain.
                canvas.drawPaint(clearPaint);
                float y1 = (float) (y / scale);
                float scaledThickness = (float) (thickness / scale);
                float halfThickness = scaledThickness / 2.0f;
                float top = OverlayUtils.clamp(y1 - halfThickness, 0.0f, size);
                float bottom = OverlayUtils.clamp(y1 + halfThickness, 0.0f, size);
                float x1 = (float) (x / scale);

                canvas.save();
                canvas.rotate(angle, x1, y1);
                // Lines run from -size to 2*size across so they still reach the edges after
                // rotation; e.g. y=500, thickness=200, scale=1 puts them at 400 and 600.
                canvas.drawLine(-size, top, size * 2, top, linePaint);
                canvas.drawLine(-size, bottom, size * 2, bottom, linePaint);
                canvas.restore();
            }

            setImageBitmap(buffer);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }
}
