package app.eraser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The eraser's magnifier: a circle in a top corner showing, enlarged, the area under the finger,
 * with the brush outline at its centre.
 */
public class ShaderOverlayView extends View {
    private static final int MAGNIFIER_DP = 75;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint shaderPaint;
    private int cursorRadius;
    private boolean visible;
    private boolean left = true;
    private boolean square;

    public ShaderOverlayView(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(DimensionUtils.dpToPx(context, 3));
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setColor(Color.RED);
        cursorPaint.setStrokeWidth(DimensionUtils.dpToPx(context, 1));
    }

    /**
     * Shows the magnifier filled with the paint's shader, or hides it when show is false.
     *
     * @param radius the brush outline's radius in the magnifier
     * @param left   whether the magnifier sits at the top left rather than the top right
     * @param square whether the magnifier is a square rather than a circle
     */
    public void updateMagnifier(Paint paint, int radius, boolean show, boolean left, boolean square) {
        this.shaderPaint = paint;
        this.cursorRadius = radius;
        this.visible = show;
        this.left = left;
        this.square = square;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!visible || shaderPaint == null) {
            return;
        }
        float size = DimensionUtils.dpToPx(getContext(), MAGNIFIER_DP);
        float centreX = left ? size : getWidth() - size;
        float centreY = size;
        if (square) {
            canvas.drawRect(centreX - size, centreY - size, centreX + size, centreY + size, shaderPaint);
            canvas.drawRect(centreX - size, centreY - size, centreX + size, centreY + size, borderPaint);
        } else {
            canvas.drawCircle(centreX, centreY, size, shaderPaint);
            canvas.drawCircle(centreX, centreY, size, borderPaint);
        }
        canvas.drawCircle(centreX, centreY, cursorRadius, cursorPaint);
    }
}
