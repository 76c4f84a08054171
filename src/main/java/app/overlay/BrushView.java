/*
 * Keeps a transparent ARGB bitmap, sized at construction, and on each drawBrush call wipes it and
 * draws one semi-transparent white ring into it before handing it to the image view to show.
 * Callers pass positions in screen units, and they are divided by the scale given at construction
 * to land on bitmap pixels.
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

/**
 * Draws the outline of the sharp circle into its own bitmap, which is shown as the image.
 */
public class BrushView extends AppCompatImageView {
    private Bitmap buffer;
    private Canvas canvas;
    private Paint clearPaint;
    private Paint circlePaint;
    private double scale;

    public BrushView(Context context, int width, int height, double scale) {
        this(context, null);
        this.scale = scale;
        try {
            // If this throws, buffer stays null, no canvas or paints are made, and drawBrush only
            // ever sets a null image.
            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (buffer != null) {
            canvas = new Canvas(buffer);
            clearPaint = new Paint();
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            circlePaint = new Paint();
            // An alpha of 178 of 255 makes the ring about 70% opaque, so the picture under it
            // still shows through.
            circlePaint.setARGB(178, 255, 255, 255);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeWidth(3.0f);
            circlePaint.setAntiAlias(true);
        }
    }

    public BrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the previous outline with a circle of the radius around (x, y), in screen units.
     */
    public void drawBrush(float x, float y, float radius) {
        try {
            if (canvas != null) {
                // The CLEAR mode wipes every pixel to transparent first, so only the newest ring
                // is left in the bitmap.
                canvas.drawPaint(clearPaint);
                // For example, with scale 2 a touch at (100, 60) with radius 30 becomes a ring at
                // (50, 30) with radius 15 in the bitmap.
                canvas.drawCircle((float) (x / scale), (float) (y / scale), (float) (radius / scale), circlePaint);
            }
            setImageBitmap(buffer);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }
}
