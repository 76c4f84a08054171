/*
 * Shows a copy of a bitmap through a transform matrix and a colour filter that multiplies the red,
 * green and blue channels by a contrast factor and adds a fixed brightness offset. The copy and
 * the starting scale are built in onSizeChanged, so nothing is drawn before the view is first laid
 * out. When unlocked, one finger drags the image, and two fingers scale it and turn it around the
 * image's centre. The gesture methods share matrix, savedMatrix and touchMode. When locked,
 * touches only feed a smoothed path.
 */
package com.callavex.body.builder.photo.suit.editor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

@SuppressLint("ViewConstructor")
public class ContrastImageView extends View {

    /**
     * Cleared only by disableTransform and set by enableTransform; gestures move the image only
     * while this is true and the view is unlocked.
     */
    public boolean transformEnabled = true;
    public Bitmap canvasBitmap;
    public Matrix matrix;
    public Matrix savedMatrix;
    public float currentAngle = 0f;
    /**
     * Inverse of the starting scale, computed once in setBitmap; later gestures do not update it.
     */
    public Matrix invertedMatrix;
    /**
     * Subtracted from pathStartY to get the point that path strokes start at and move to.
     */
    public int offset = 30;
    private final Bitmap sourceBitmap;
    private final float pathStartX;
    private final float pathStartY;
    private float contrast;
    private final float brightness;
    /**
     * 0 means no gesture, 1 a one-finger drag, and 2 a two-finger scale and turn.
     */
    private int touchMode = 0;
    /**
     * Starts true, so no gesture moves the image until setToggle(false) or enableTransform is
     * called.
     */
    private boolean locked = true;
    private int halfWidth;
    private int halfHeight;
    private final PointF startPoint = new PointF();
    private final PointF midPoint = new PointF();
    private float pinchStartDistance = 1f;
    private float[] pointerCoords = null;
    private float initialAngle = 0f;
    private float lastX;
    private float lastY;
    private final Path path;

    public ContrastImageView(Context context, Bitmap bitmap) {
        super(context);
        matrix = new Matrix();
        savedMatrix = new Matrix();
        sourceBitmap = bitmap;
        pathStartX = 0;
        pathStartY = 0;
        contrast = 1f;
        brightness = 1f;
        path = new Path();
    }

    /**
     * Returns the angle of the line from pointer 1 to pointer 0 in degrees, between -180 and 180.
     * For example, pointer 0 at (10,10) and pointer 1 at (0,0) give 45. With fewer than two
     * pointers, or on an exception, it returns the last angle it cached.
     */
    private float calculateAngle(MotionEvent motionEvent) {
        try {
            if (motionEvent == null || motionEvent.getPointerCount() < 2)
                return lastAngle;
            double radians = Math.atan2(motionEvent.getY(0) - motionEvent.getY(1), motionEvent.getX(0) - motionEvent.getX(1));
            lastAngle = (float) Math.toDegrees(radians);
            double radians2 = Math.atan2(motionEvent.getY(0) - motionEvent.getY(1), motionEvent.getX(0) - motionEvent.getX(1));
            return (float) Math.toDegrees(radians2);
        } catch (Exception e) {
            return lastAngle;
        }
    }

    float lastAngle;

    @SuppressLint("FloatMath")
    private float getPointerDistance(MotionEvent motionEvent) {
        try {
            float x = 0.0f;
            float distance = 0.0f;
            if (motionEvent != null && motionEvent.getPointerCount() >= 2) {
                x = motionEvent.getX(0) - motionEvent.getX(1);
                distance = motionEvent.getY(0) - motionEvent.getY(1);
            }
            return (float) java.lang.Math.sqrt((x * x) + (distance * distance));
        } catch (Exception e) {
            return 0f;
        }
    }

    private void computeMidpoint(PointF pointF, MotionEvent motionEvent) {
        pointF.set((motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f, (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f);
    }

    /**
     * Moves under 4 px on both axes are dropped. Otherwise it adds a quadratic curve that uses the
     * previous point as control and ends halfway to the new point, which rounds off corners.
     */
    private void addSmoothPoint(final float x, final float y) {
        final float dx = Math.abs(x - ContrastImageView.this.lastX);
        final float dy = Math.abs(y - ContrastImageView.this.lastY);
        if (dx >= 4 || dy >= 4) {
            ContrastImageView.this.path.quadTo(ContrastImageView.this.lastX, ContrastImageView.this.lastY, (ContrastImageView.this.lastX + x) / 2, (ContrastImageView.this.lastY + y) / 2);
            ContrastImageView.this.lastX = x;
            ContrastImageView.this.lastY = y;
        }
    }

    /**
     * Clears the path and makes the given point both the start of the path and the reference for
     * the next addSmoothPoint distance check.
     */
    private void startStroke(final float startX, final float startY) {
        ContrastImageView.this.path.reset();
        ContrastImageView.this.path.moveTo(startX, startY);
        ContrastImageView.this.lastX = startX;
        ContrastImageView.this.lastY = startY;
    }

    @SuppressLint("NewApi")
    private void disableTransform() {
        setToggle(true);
        transformEnabled = false;
        invalidate();
    }

    /**
     * Scales by the larger of the two half-size ratios, so the image covers at least half the view
     * on both axes. For example, halves of 500×400 and a 2000×1000 bitmap give max(0.25, 0.4) =
     * 0.4, which shows the image at 800×400. If allocation runs out of memory, it returns with
     * canvasBitmap unchanged, which is null on the first call.
     */
    private void setBitmap(Bitmap bitmap) {
        try {
            try {
                canvasBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                return;
            }
            float max = java.lang.Math.max(((halfWidth * 1.0f) / (bitmap.getWidth() * 1.0f)), ((halfHeight * 1.0f) / (bitmap.getHeight() * 1.0f)));
            matrix.setScale(max, max);

            Canvas canvas = new Canvas(canvasBitmap);
            invertedMatrix = new Matrix();
            matrix.invert(invertedMatrix);

            canvas.drawBitmap(bitmap, 0, 0, null);
            BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            bitmapShader.setLocalMatrix(new Matrix(matrix));

            invalidate();
        } catch (Exception e) {
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public void lock() {
        disableTransform();
    }

    /**
     * Does not redraw by itself, but setToggle invalidates the view.
     */
    public void enableTransform() {
        setToggle(false);
        transformEnabled = true;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // In each row, v multiplies its own channel and v1 is added in 0–255 units, and alpha
            // passes through unchanged. For example, contrast 1.5 turns a red value of 100 into
            // 151.
            float v = contrast;
            float v1 = brightness;
            ColorMatrix cm = new ColorMatrix(new float[]{
                    v, 0, 0, 0, v1,
                    0, v, 0, 0, v1,
                    0, 0, v, 0, v1,
                    0, 0, 0, 1, 0});

            final Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));

            if (canvasBitmap != null) {
                canvas.drawBitmap(canvasBitmap, matrix, paint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only half the view size is kept, and setBitmap uses it for the starting scale.
        halfWidth = w / 2;
        halfHeight = h / 2;
        try {
            // Rebuilds the copy and resets the matrix to the starting scale on each size change,
            // so any earlier drag, scale or turn is lost.
            setBitmap(sourceBitmap);
        } catch (Exception e) {
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        // Both coordinates come from fields fixed at construction, so stroke points do not follow
        // the finger.
        float x = pathStartX;
        float y = pathStartY - offset;

        int action = motionEvent.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (!locked) {
                    // The snapshot lets each move rebuild the matrix from the gesture start rather
                    // than add onto the previous frame.
                    savedMatrix.set(matrix);
                    startPoint.set(motionEvent.getX(), motionEvent.getY());
                    touchMode = 1;
                } else startStroke(x, y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!locked && transformEnabled) {
                    pinchStartDistance = getPointerDistance(motionEvent);
                    // A pinch starting 10 px apart or closer leaves touchMode at 1, so moving the
                    // fingers keeps dragging by the first pointer.
                    if (pinchStartDistance > 10f) {
                        savedMatrix.set(matrix);

                        computeMidpoint(midPoint, motionEvent);
                        touchMode = 2;
                    }
                    pointerCoords = new float[4];
                    pointerCoords[0] = motionEvent.getX(0);
                    pointerCoords[1] = motionEvent.getX(1);
                    pointerCoords[2] = motionEvent.getY(0);
                    pointerCoords[3] = motionEvent.getY(1);

                    initialAngle = calculateAngle(motionEvent);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                pointerCoords = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if ((!locked && transformEnabled)) {
                    if (touchMode == 1) {
                        matrix.set(savedMatrix);
                        float dx = motionEvent.getX() - startPoint.x;
                        float dy = motionEvent.getY() - startPoint.y;
                        matrix.postTranslate(dx, dy);
                    } else if (touchMode == 2) {
                        float distance = getPointerDistance(motionEvent);
                        // Restoring the snapshot first makes the scale absolute. With a start of
                        // 50 px and a current spread of 100 px, the scale is 2 relative to the
                        // matrix at pinch start.
                        matrix.set(savedMatrix);
                        if (distance > 10f) {
                            float scale = distance / pinchStartDistance;

                            matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        }

                        // Java evaluates this as (pointerCoords != null && two pointers) || three
                        // pointers, so a three-finger move turns the image even when pointerCoords
                        // is null.
                        if (pointerCoords != null && motionEvent.getPointerCount() == 2 || motionEvent.getPointerCount() == 3) {

                            float angle = calculateAngle(motionEvent);
                            currentAngle = angle;

                            // The turn is measured from initialAngle, and because the matrix was
                            // reset to savedMatrix it is not added onto the previous move's turn.
                            float rotation = currentAngle - initialAngle;


                            float[] values = new float[9];
                            matrix.getValues(values);

                            float tx = values[2];
                            float ty = values[5];
                            // The pivot is the current translation plus half the measured size
                            // mapped through the matrix's scale and turn: the image's centre.
                            float xc = getMeasuredWidth() / 2 * values[0] + getMeasuredHeight() / 2 * values[1];
                            float yc = getMeasuredWidth() / 2 * values[3] + getMeasuredHeight() / 2 * values[4];

                            matrix.postRotate(rotation, tx + xc, ty + yc);
                        }
                    }
                }
                // Runs on every move, whatever the lock state.
                addSmoothPoint(x, y);
                break;
        }

        invalidate();
        return true;
    }

    public void setToggle(boolean flag) {
        this.locked = flag;
        invalidate();
    }

    /**
     * Takes a percentage, so 100 gives a factor of 1.0 and 150 gives 1.5.
     */
    public void set_contrast(int c) {
        contrast = (float) c / 100f;
        invalidate();
    }
}
