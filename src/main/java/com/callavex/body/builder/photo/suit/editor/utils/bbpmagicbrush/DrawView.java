/*
 * A transparent full-view layer that PAINT touches fill with clusters of brush bitmaps, each
 * chosen at random, sized at random and turned at random, and that ERASE touches clear along a
 * path with a CLEAR transfer mode. onTouchEvent chooses when to stamp. stampBrush builds a cluster
 * from penBrushSize and the view width. drawRandomBrush places each bitmap. The brush list must be
 * supplied through setBitmap before painting, and the layer is created lazily on the first stamp
 * or by clearLayer. Touches also toggle the activity's tool panels and read its eraser seek bar,
 * and the static erasing flag shows the cursor circle.
 */
package com.callavex.body.builder.photo.suit.editor.utils.bbpmagicbrush;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.callavex.body.builder.photo.suit.editor.bbpactivities.BbpMagicBrushActivity;

import java.util.ArrayList;
import java.util.Random;

import app.eraser.DimensionUtils;

public class DrawView extends View
{
    /**
     * Static, so its value is shared by every instance. It is true only between an ERASE press and
     * its lift, while onDraw shows the cursor circle.
     */
    public static boolean erasing = false;
    private final Paint bitmapPaint;
    private final Paint erasePaint;
    private final Paint cursorPaint;
    private final Canvas layerCanvas;
    private ArrayList<Bitmap> brushBitmaps = new ArrayList<>();
    public BrushMode mode = BrushMode.PAINT;
    private int eraserSize = 25;
    private int penBrushSize = 5;
    private int brushSpacing = 0;
    private final Random random = new Random();
    float cursorX;
    private Bitmap layerBitmap;
    private Path erasePath = new Path();
    /**
     * Reset to brushSpacing on every stamp and used as the upper bound for random stamp sizes.
     */
    double brushRadius = 50;
    float cursorY;

    public DrawView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        layerCanvas = new Canvas();

        bitmapPaint = new Paint();
        bitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bitmapPaint.setColor(Color.WHITE);
        bitmapPaint.setAntiAlias(true);

        erasePaint = new Paint();
        erasePaint.setAlpha(0);
        erasePaint.setColor(Color.TRANSPARENT);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setAntiAlias(true);
        erasePaint.setStrokeWidth(DimensionUtils.dpToPx(getContext(), eraserSize));

        cursorPaint = new Paint();
        cursorPaint.setColor(Color.BLUE);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(DimensionUtils.dpToPx(getContext(), 1));
    }

    private void drawPathOnLayer(Path path, Paint paint) {
        layerCanvas.drawPath(path, paint);
        postInvalidate();
    }

    /**
     * Fits the bitmap into the width×height box at left,top, keeping its aspect ratio and centring
     * it, then turns it by a random whole number of degrees around the box centre. For example, a
     * 200×100 brush in a 50×50 box is scaled by 0.25 to 50×25 and offset 12.5 px down. An empty
     * list makes nextInt(0) throw, and the catch block swallows it.
     */
    public void drawRandomBrush(int height, int width, int left, int top, Canvas parentCanvas) {
        try {
            Bitmap sourceBitmap;
            if (brushBitmaps.size() == 1)
                sourceBitmap = brushBitmaps.get(0);
            else
                sourceBitmap = brushBitmaps.get(new Random().nextInt(brushBitmaps.size()));
            Matrix matrix = new Matrix();
            matrix.reset();

            RectF source = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            RectF destination = new RectF(0, 0, width, height);
            matrix.setRectToRect(source, destination, Matrix.ScaleToFit.CENTER);
            matrix.postTranslate(left, top);

            int rotation = new Random().nextInt(360);
            matrix.postRotate(rotation, (float) (width / 2) + left, (float) (height / 2) + top);

            parentCanvas.drawBitmap(sourceBitmap, matrix, bitmapPaint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearLayer() {
        // The view must already have a nonzero size, because createBitmap rejects a width or
        // height of zero.
        layerBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        layerCanvas.setBitmap(layerBitmap);
        postInvalidate();
    }

    // Stamps one brush at the touch point, then an inner ring of 3 and an outer ring of 6 around it.
    public void stampBrush(final float x, final float y) {
        try {
            int layerHeight = getHeight();
            int layerWidth = getWidth();
            // For example, a 1000 px wide view with size 5 gives a spacing of 200: the inner ring
            // sits 100 px from the touch, the outer ring 200 px away, and each stamp is 0–199 px
            // square. A size of 0 throws ArithmeticException, which the catch block handles.
            brushSpacing = layerWidth / penBrushSize;
            brushRadius = brushSpacing;

            if (layerBitmap == null)
                layerBitmap = Bitmap.createBitmap(layerWidth, layerHeight, Bitmap.Config.ARGB_8888);

            layerCanvas.setBitmap(layerBitmap);

            int stampSize = (int) (brushRadius * random.nextFloat());
            drawRandomBrush(stampSize, stampSize, (int) x - (stampSize / 2), (int) y - (stampSize / 2), layerCanvas);
            int randomAngle = new Random().nextInt(360);
            for (int i = 0; i < 3; i++) {
                stampSize = (int) (brushRadius * random.nextFloat());

                // The ring radius is half the spacing, and the angle steps by 120 degrees so the
                // three stamps are spread evenly from a random start.
                int tempX = (int) ((float) (brushSpacing / 2) * (float) Math.cos(Math.toRadians(randomAngle)) + x);
                int tempY = (int) ((float) (brushSpacing / 2) * (float) Math.sin(Math.toRadians(randomAngle)) + y);

                drawRandomBrush(stampSize, stampSize, tempX - (stampSize / 2), tempY - (stampSize / 2), layerCanvas);
                randomAngle += 120;
            }

            randomAngle = new Random().nextInt(360);
            for (int i = 0; i < 6; i++) {
                stampSize = (int) (brushRadius * random.nextFloat());

                int tempX = (int) ((float) (brushSpacing) * (float) Math.cos(Math.toRadians(randomAngle)) + x);
                int tempY = (int) ((float) (brushSpacing) * (float) Math.sin(Math.toRadians(randomAngle)) + y);

                drawRandomBrush(stampSize, stampSize, tempX - (stampSize / 2), tempY - (stampSize / 2), layerCanvas);
                randomAngle += 60;
            }

            postInvalidate();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    @Override
    public void onDraw(Canvas parentCanvas) {

        if (layerBitmap != null) {
            parentCanvas.drawBitmap(layerBitmap, 0, 0, bitmapPaint);
            if (erasing)
                parentCanvas.drawCircle(cursorX, cursorY, erasePaint.getStrokeWidth() / 2, cursorPaint);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        try {
            float x = event.getX();
            float y = event.getY();
            // Uses the unmasked action, so secondary-pointer events go to the default branch and
            // are ignored. A cancel ends the stroke as a lift does.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    BbpMagicBrushActivity.updateToolPanels(true);
                    cursorX = x;
                    cursorY = y;

                    switch (mode) {
                        // PAINT breaks out so that execution reaches stampBrush, and each press
                        // stamps at once.
                        case PAINT: {
                            break;
                        }
                        case ERASE: {
                            eraserSize = BbpMagicBrushActivity.eraserSeekBar.getProgress();
                            erasePaint.setStrokeWidth(DimensionUtils.dpToPx(getContext(), eraserSize));
                            erasePath = new Path();
                            erasePath.moveTo(x, y);
                            // The 1 px diagonal segment gives the path some length, so a tap
                            // without movement still clears a dot.
                            erasePath.lineTo(x + 1, y + 1);
                            drawPathOnLayer(erasePath, erasePaint);
                            erasing = true;

                            return true;
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(x - cursorX);
                    float dy = Math.abs(y - cursorY);

                    switch (mode) {
                        case ERASE:
                            cursorX = x;
                            cursorY = y;
                            erasing = true;
                            erasePath.lineTo(x, y);
                            drawPathOnLayer(erasePath, erasePaint);
                            return true;

                        case PAINT:
                            // Stamps only after the finger moves at least twice the spacing on one
                            // axis from the last stamp, for example 400 px when the spacing is
                            // 200. Smaller moves return without drawing.
                            if (dx >= (brushSpacing * 2) || dy >= (brushSpacing * 2)) {
                                cursorX = x;
                                cursorY = y;
                            } else
                                return true;

                            break;
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    BbpMagicBrushActivity.updateToolPanels(false);
                    dx = Math.abs(x - cursorX);
                    dy = Math.abs(y - cursorY);

                    switch (mode) {
                        case ERASE:
                            cursorX = x;
                            cursorY = y;
                            erasing = false;
                            erasePath.lineTo(x, y);
                            // The path is reset before drawing, so this draw clears nothing more
                            // and only triggers a redraw.
                            erasePath.reset();
                            drawPathOnLayer(erasePath, erasePaint);

                            return true;

                        case PAINT:
                            if (dx >= (brushSpacing * 2) || dy >= (brushSpacing * 2)) {
                                cursorX = x;
                                cursorY = y;
                            } else
                                return true;

                            break;
                    }
                    break;

                default:
                    return true;
            }

            stampBrush(x, y);

        } catch (Exception | OutOfMemoryError ee) {
            ee.printStackTrace();
        }

        return true;
    }

    public void setBitmap(ArrayList<Bitmap> brushImages) {
        brushBitmaps = brushImages;
    }

    /**
     * Divides the view width in stampBrush, so a larger size gives tighter, smaller clusters.
     */
    public void setPenBrushSize(int size) {
        penBrushSize = size;
    }

    public enum BrushMode {PAINT, ERASE}
}
