/*
 * Renders a bitmap with a circular hole. The chosen bitmap is scaled into an offscreen buffer,
 * then a radial gradient drawn with DST_IN clears the pixels inside the circle and keeps those
 * outside. Each drawRadialGradient call redraws the whole buffer and sets it as the image; mode
 * selects the bitmap and how soft the rim is.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.eraser.DimensionUtils;

public class RadialGradientView extends AppCompatImageView {
    private Bitmap buffer;
    private Canvas canvas;
    private Paint gradientPaint;
    private double scale;
    private int height;
    private int width;

    public RadialGradientView(Context context, int width, int height, double scale) {
        this(context, null);
        this.height = height;
        this.width = width;
        this.scale = scale;

        // Failures here, OutOfMemoryError included, are caught and printed, which can leave the
        // canvas and the paint null.
        try {
            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(buffer);
            gradientPaint = new Paint();
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    public RadialGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawScaledBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            Bitmap scaled = DimensionUtils.scaleBitmap(bitmap, width, height);
            if (scaled != null && !scaled.isRecycled()) {
                canvas.drawBitmap(scaled, 0.0f, 0.0f, null);
            }
        }
    }

    public void drawRadialGradient(int mode, float x, float y, float radius, Bitmap bitmap, Bitmap maskBitmap) {
        float halfRadius = radius / 2.0f;
        try {
            // Mode 0 draws bitmap; any other mode draws maskBitmap.
            Bitmap bitmapToDraw = mode == 0 ? bitmap : maskBitmap;
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawScaledBitmap(bitmapToDraw);

            // Transparent white inside, opaque white outside. With DST_IN the circle's interior is
            // cleared and the outside is kept.
            int[] colors = {0x00FFFFFF, 0x00FFFFFF, Color.WHITE, Color.WHITE};
            // Stops are fractions of radius: with radius 200, mode 0 gives 0, .985, 1, 1, a
            // 3-pixel fade at the rim, while other modes start the fade at half the radius, giving
            // 0, .5, 1, 1.
            float innerStart = Math.max(Math.min(radius - (mode == 0 ? 3.0f : halfRadius), height), 0.0f);
            float innerEnd = Math.max(Math.min(radius, height), 0.0f);

            RadialGradient radialGradient = new RadialGradient((float) (x / scale), (float) (y / scale), (float) (radius / scale), colors, new float[]{0.0f, innerStart / radius, innerEnd / radius, 1.0f}, Shader.TileMode.CLAMP);
            if (gradientPaint != null) {
                gradientPaint.setShader(radialGradient);
                gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                // Filling the whole buffer applies the mask everywhere; CLAMP carries the opaque
                // white beyond the radius, so everything outside the circle is kept.
                canvas.drawRect(0.0f, 0.0f, width, height, gradientPaint);
                setImageBitmap(buffer);
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }
}
