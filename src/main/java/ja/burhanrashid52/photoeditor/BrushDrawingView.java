/*
 * Records freehand strokes from touch and draws each with a glow. A touch down starts a path and
 * drops the redo history, moves extend the path with quadratic curves, and a touch up closes it,
 * paints it into an offscreen canvas and pushes it onto both stroke stacks. onDraw repaints all
 * halos, then all white cores, then the stroke in progress. The view starts hidden and ignores
 * touch until a setter for color, size, opacity or drawing mode turns drawing on; each of these
 * setters also rebuilds the paints. Drawing, adding and removing are reported to a
 * BrushViewChangeListener when one is set.
 */
package ja.burhanrashid52.photoeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.util.Stack;

/**
 * Freehand brush layer. Each stroke is stored twice: a white core in mDrawnPaths and a wider,
 * blurred colored halo in mDrawnHaloPaths. Each pair of stacks, along with their redo stacks, is
 * pushed and popped together, so the same depth in each refers to the same stroke.
 */
public class BrushDrawingView extends View {
    static final float DEFAULT_BRUSH_SIZE = 25.0f;
    static final int DEFAULT_OPACITY = 255;
    /**
     * A move shorter than 4 px on both axes is ignored. This thins out the points and keeps the
     * curve smooth.
     */
    private static final float TOUCH_TOLERANCE = 4.0f;
    private boolean mBrushDrawMode;
    /**
     * Core stroke width in pixels. The halo is drawn 10 px wider.
     */
    private float mBrushSize;
    private BrushViewChangeListener mBrushViewChangeListener;
    private Canvas mDrawCanvas;
    private final Paint mDrawPaint;
    private final Paint mHaloPaint;
    private Path mPath;
    private final Stack<LinePath> mRedoPaths;
    private final Stack<LinePath> mRedoHaloPaths;
    private final Stack<LinePath> mDrawnPaths;
    private final Stack<LinePath> mDrawnHaloPaths;
    private int mOpacity;
    private float mTouchX;
    private float mTouchY;
    /**
     * The halo color. setupPathAndPaint then replaces its alpha with mOpacity, so the initial 0
     * gives an opaque black halo, and any chosen color's own alpha is likewise replaced.
     */
    int selectedColor;

    public BrushDrawingView(Context context) {
        this(context, null);
    }

    public BrushDrawingView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public BrushDrawingView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.mBrushSize = DEFAULT_BRUSH_SIZE;
        this.mOpacity = DEFAULT_OPACITY;
        this.mDrawnPaths = new Stack<>();
        this.mDrawnHaloPaths = new Stack<>();
        this.mRedoPaths = new Stack<>();
        this.mRedoHaloPaths = new Stack<>();
        this.mDrawPaint = new Paint();
        this.mHaloPaint = new Paint();
        this.selectedColor = 0;
        // Runs last because it configures the paints created above.
        setupBrushDrawing();
    }

    private void refreshBrushDrawing() {
        this.mBrushDrawMode = true;
        setupPathAndPaint();
    }

    private void setupBrushDrawing() {
        // BlurMaskFilter is not drawn under hardware acceleration, so the halo blur needs a
        // software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.mDrawPaint.setColor(Color.BLACK);
        setupPathAndPaint();
        // The view stays hidden until a setter calls setBrushDrawingMode.
        setVisibility(View.GONE);
    }

    // The white stroke is drawn over a wider, blurred stroke in the selected color to give a glow
    private void setupPathAndPaint() {
        // Replaces the current path, so a setter called in the middle of a stroke drops that
        // stroke.
        this.mPath = new Path();
        this.mDrawPaint.setAntiAlias(true);
        this.mDrawPaint.setDither(true);
        this.mDrawPaint.setStyle(Paint.Style.STROKE);
        this.mDrawPaint.setStrokeJoin(Paint.Join.ROUND);
        this.mDrawPaint.setStrokeCap(Paint.Cap.ROUND);
        this.mDrawPaint.setStrokeWidth(this.mBrushSize);
        this.mDrawPaint.setColor(Color.argb(255, 255, 255, 255));
        this.mDrawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // The halo copies every core setting first and then overrides color, alpha, width and
        // blur. The order matters, because set() would wipe those overrides. Example: a brush size
        // of 25 gives a 25 px core and a 35 px halo.
        this.mHaloPaint.set(this.mDrawPaint);
        this.mHaloPaint.setColor(this.selectedColor);
        this.mHaloPaint.setAlpha(this.mOpacity);
        this.mHaloPaint.setStrokeWidth(this.mBrushSize + 10.0f);
        this.mHaloPaint.setMaskFilter(new BlurMaskFilter(15.0f, BlurMaskFilter.Blur.NORMAL));
    }

    private void touchMove(float x, float y) {
        float dx = Math.abs(x - this.mTouchX);
        float dy = Math.abs(y - this.mTouchY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The control point is the previous touch and the end point is the midpoint. Example:
            // moving from (0,0) to (10,0) adds quadTo(0,0,5,0).
            this.mPath.quadTo(this.mTouchX, this.mTouchY, (x + this.mTouchX) / 2.0f, (y + this.mTouchY) / 2.0f);
            this.mTouchX = x;
            this.mTouchY = y;
        }
    }

    private void touchStart(float x, float y) {
        // Starting a new stroke discards the redo history. Both stacks are cleared together so
        // they stay aligned.
        this.mRedoPaths.clear();
        this.mRedoHaloPaths.clear();
        this.mPath.reset();
        this.mPath.moveTo(x, y);
        this.mTouchX = x;
        this.mTouchY = y;
        if (this.mBrushViewChangeListener != null) {
            this.mBrushViewChangeListener.onStartDrawing();
        }
    }

    private void touchUp() {
        // Finishes at the last accepted touch, since each quadTo only reached a midpoint.
        this.mPath.lineTo(this.mTouchX, this.mTouchY);
        // Halo first, then core, the same order onDraw uses.
        this.mDrawCanvas.drawPath(this.mPath, this.mHaloPaint);
        this.mDrawCanvas.drawPath(this.mPath, this.mDrawPaint);
        this.mDrawnPaths.push(new LinePath(this.mPath, this.mDrawPaint));
        this.mDrawnHaloPaths.push(new LinePath(this.mPath, this.mHaloPaint));
        // A fresh Path keeps the reset in touchStart from touching the path just stored in the two
        // entries.
        this.mPath = new Path();
        if (this.mBrushViewChangeListener != null) {
            this.mBrushViewChangeListener.onStopDrawing();
            // Reported for every finished stroke, even a tap with no movement.
            this.mBrushViewChangeListener.onViewAdd(this);
        }
    }

    void clearAll() {
        this.mDrawnPaths.clear();
        this.mDrawnHaloPaths.clear();
        this.mRedoPaths.clear();
        this.mRedoHaloPaths.clear();
        // The offscreen canvas exists only after the view has had a non-zero size.
        if (this.mDrawCanvas != null) {
            this.mDrawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        invalidate();
    }

    @Override 
    protected void onDraw(Canvas canvas) {
        // All halos are drawn before any core, so a later stroke's halo never covers an earlier
        // white core.
        for (LinePath linePath : this.mDrawnHaloPaths) {
            canvas.drawPath(linePath.getDrawPath(), linePath.getDrawPaint());
        }
        for (LinePath linePath : this.mDrawnPaths) {
            canvas.drawPath(linePath.getDrawPath(), linePath.getDrawPaint());
        }
        // Draws the stroke in progress live. After touchUp this is a new, empty path and draws
        // nothing.
        canvas.drawPath(this.mPath, this.mHaloPaint);
        canvas.drawPath(this.mPath, this.mDrawPaint);
    }

    @Override 
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size skips allocation. A failed allocation is only logged, and the previous
        // canvas, if any, is kept.
        if (w > 0 && h > 0) {
            try {
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                if (bitmap != null) {
                    this.mDrawCanvas = new Canvas(bitmap);
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    @Override 
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouchEvent(@NonNull MotionEvent motionEvent) {
        if (!this.mBrushDrawMode) {
            // Returning false while drawing is off lets the touch reach the views underneath.
            return false;
        }
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        int action = motionEvent.getAction();
        // Other actions only trigger a redraw.
        if (action == MotionEvent.ACTION_DOWN) {
            touchStart(x, y);
        } else if (action != MotionEvent.ACTION_UP) {
            if (action == MotionEvent.ACTION_MOVE) {
                touchMove(x, y);
            }
        } else {
            touchUp();
        }
        invalidate();
        return true;
    }

    /**
     * Moves one entry back from each redo stack separately. The listener's onViewAdd is called
     * even when nothing was redone.
     */
    boolean redo() {
        if (!this.mRedoPaths.empty()) {
            this.mDrawnPaths.push(this.mRedoPaths.pop());
            invalidate();
        }
        if (!this.mRedoHaloPaths.empty()) {
            this.mDrawnHaloPaths.push(this.mRedoHaloPaths.pop());
            invalidate();
        }
        if (this.mBrushViewChangeListener != null) {
            this.mBrushViewChangeListener.onViewAdd(this);
        }
        // True only when both redo stacks still hold entries. Example: after one stroke is undone,
        // redo restores it and returns false.
        return !this.mRedoPaths.empty() && !this.mRedoHaloPaths.empty();
    }

    void setBrushColor(@ColorInt int color) {
        this.selectedColor = color;
        setBrushDrawingMode();
    }

    void setBrushDrawingMode() {
        this.mBrushDrawMode = true;
        setVisibility(View.VISIBLE);
        refreshBrushDrawing();
    }

    void setBrushSize(float size) {
        this.mBrushSize = size;
        setBrushDrawingMode();
    }

    void setBrushViewChangeListener(BrushViewChangeListener brushViewChangeListener) {
        this.mBrushViewChangeListener = brushViewChangeListener;
    }

    /**
     * The range annotation does not clamp the value. Opacity affects only the halo; the white core
     * stays fully opaque.
     */
    void setOpacity(@IntRange(from = 0, to = 255) int opacity) {
        this.mOpacity = opacity;
        setBrushDrawingMode();
    }

    /**
     * Mirrors redo: it pops the halo entry, then the core entry, and calls onViewRemoved even when
     * both stacks are empty.
     */
    boolean undo() {
        if (!this.mDrawnHaloPaths.empty()) {
            this.mRedoHaloPaths.push(this.mDrawnHaloPaths.pop());
            invalidate();
        }
        if (!this.mDrawnPaths.empty()) {
            this.mRedoPaths.push(this.mDrawnPaths.pop());
            invalidate();
        }
        if (this.mBrushViewChangeListener != null) {
            this.mBrushViewChangeListener.onViewRemoved(this);
        }
        // True only while both drawn stacks still hold strokes. Example: with two strokes, the
        // first undo returns true and the second returns false.
        return !this.mDrawnPaths.empty() && !this.mDrawnHaloPaths.empty();
    }
}
