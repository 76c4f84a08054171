/*
 * Renders a bitmap with a straight band cut out of it. The chosen bitmap is scaled into an
 * offscreen buffer, then a rotated vertical gradient drawn with DST_IN keeps the pixels outside
 * the band and clears those inside. Position and thickness arrive in screen units and are divided
 * by scale. Each drawLinearGradient call redraws the whole buffer and sets it as the view's image;
 * mode selects both the bitmap and how soft the band's edges are.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.eraser.DimensionUtils;

public class LinearGradientView extends AppCompatImageView {
    private Bitmap buffer;
    private Canvas canvas;
    private Paint gradientPaint;
    private double scale;
    private int width;
    private int height;

    public LinearGradientView(Context context, int width, int height, double scale) {
        this(context, null);
        this.width = width;
        this.scale = scale;
        this.height = height;

        try {
            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }

        try {
            canvas = new Canvas(buffer);
            gradientPaint = new Paint();
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
    }

    public LinearGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws a copy resized to the view's width and height at the origin; a null or recycled bitmap
     * leaves the cleared buffer empty, and the mask then has nothing to keep.
     */
    private void drawScaledBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            Bitmap scaled = DimensionUtils.scaleBitmap(bitmap, width, height);
            if (scaled != null && !scaled.isRecycled()) {
                canvas.drawBitmap(scaled, 0.0f, 0.0f, null);
            }
        }
    }

    public void drawLinearGradient(int mode, float x, float y, float angle, float thickness, Bitmap bitmap, Bitmap maskBitmap) {
        try {
            float x1 = (float) (x / scale);
            float y1 = (float) (y / scale);
            float scaledThickness = (float) (thickness / scale);

            // Mode 0 draws bitmap; any other mode draws maskBitmap.
            Bitmap bitmapToDraw = mode == 0 ? bitmap : maskBitmap;
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawScaledBitmap(bitmapToDraw);

            // Opaque white outside the band, transparent white inside. With DST_IN the scaled bitmap
            // is kept outside the band and cleared inside it.
            int[] colors = {Color.WHITE, Color.WHITE, 0x00FFFFFF, 0x00FFFFFF, Color.WHITE, Color.WHITE};
            float start = OverlayUtils.clamp(y1 - scaledThickness / 2.0f, 0.0f, height);
            float midStart;
            float midEnd;

            // Mode 0 fades over 3 pixels at each edge: y1=500, thickness 200, height 1000 give
            // stops 0, .4, .403, .597, .6, 1. Other modes fade across the outer quarter on each
            // side, giving midStart 450 and midEnd 550 and stops 0, .4, .45, .55, .6, 1.
            if (mode == 0) {
                midStart = OverlayUtils.clamp(y1 - (scaledThickness / 2.0f) + 3.0f, 0.0f, height);
                midEnd = OverlayUtils.clamp(y1 + (scaledThickness / 2.0f) - 3.0f, 0.0f, height);
            } else {
                float offset = scaledThickness / 4.0f;
                midStart = OverlayUtils.clamp(y1 - offset, 0.0f, height);
                midEnd = OverlayUtils.clamp(y1 + offset, 0.0f, height);
            }

            float end = OverlayUtils.clamp(y1 + (scaledThickness / 2.0f), 0.0f, height);
            gradientPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, height, colors, new float[]{0.0f, start / height, midStart / height, midEnd / height, end / height, 1.0f}, Shader.TileMode.CLAMP));
            gradientPaint.setAntiAlias(true);
            gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            canvas.save();
            canvas.rotate(angle, x1, y1);
            // The shader is laid out in the rotated coordinate space, so the band turns with the
            // canvas about (x1, y1); the rectangle spans -height to 2*height so it still covers
            // the whole buffer after rotation.
            canvas.drawRect(-height, -height, height * 2, height * 2, gradientPaint);
            canvas.restore();
            setImageBitmap(buffer);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }
}
