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
 * blurred colored halo in mDrawnPaths2. Each pair of stacks, along with their redo stacks, is
 * pushed and popped together, so the same depth in each refers to the same stroke.
 */
public class BrushDrawingView extends View {
    static final float DEFAULT_BRUSH_SIZE = 25.0f;
    static final int DEFAULT_OPACITY = 255;
    private static final float TOUCH_TOLERANCE = 4.0f;
    private boolean mBrushDrawMode;
    private float mBrushSize;
    private BrushViewChangeListener mBrushViewChangeListener;
    private Canvas mDrawCanvas;
    private final Paint mDrawPaint;
    private final Paint mDrawPaint2;
    private Path mPath;
    private final Stack<LinePath> mRedoPaths;
    private final Stack<LinePath> mRedoPaths2;
    private final Stack<LinePath> mDrawnPaths;
    private final Stack<LinePath> mDrawnPaths2;
    private int mOpacity;
    private float mTouchX;
    private float mTouchY;
    int selectedColor;

    public BrushDrawingView(Context context) {
        this(context, null);
    }

    public BrushDrawingView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public BrushDrawingView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.mBrushSize = DEFAULT_BRUSH_SIZE;
        this.mOpacity = 255;
        this.mDrawnPaths = new Stack<>();
        this.mDrawnPaths2 = new Stack<>();
        this.mRedoPaths = new Stack<>();
        this.mRedoPaths2 = new Stack<>();
        this.mDrawPaint = new Paint();
        this.mDrawPaint2 = new Paint();
        this.selectedColor = 0;
        setupBrushDrawing();
    }

    private void refreshBrushDrawing() {
        this.mBrushDrawMode = true;
        setupPathAndPaint();
    }

    private void setupBrushDrawing() {
        // BlurMaskFilter is not drawn under hardware acceleration on older platform levels, so
        // this view renders in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.mDrawPaint.setColor(-16777216);
        setupPathAndPaint();
        // Starts hidden. Setting the color, size or opacity shows the view and turns drawing on.
        setVisibility(View.GONE);
    }

    // The white stroke is drawn over a wider, blurred stroke in the selected color to give a glow
    private void setupPathAndPaint() {
        // Replaces the current path, so changing color, size or opacity mid-stroke drops the
        // uncommitted part.
        this.mPath = new Path();
        this.mDrawPaint.setAntiAlias(true);
        this.mDrawPaint.setDither(true);
        this.mDrawPaint.setStyle(Paint.Style.STROKE);
        this.mDrawPaint.setStrokeJoin(Paint.Join.ROUND);
        this.mDrawPaint.setStrokeCap(Paint.Cap.ROUND);
        this.mDrawPaint.setStrokeWidth(this.mBrushSize);
        this.mDrawPaint.setColor(Color.argb(255, 255, 255, 255));
        this.mDrawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.mDrawPaint2.set(this.mDrawPaint);
        this.mDrawPaint2.setColor(this.selectedColor);
        // Opacity applies only to the halo; the white core always stays fully opaque.
        this.mDrawPaint2.setAlpha(this.mOpacity);
        // The halo is 10 px wider than the core. With the default 25 px brush, a 35 px blurred
        // halo sits under a 25 px core.
        this.mDrawPaint2.setStrokeWidth(this.mBrushSize + 10.0f);
        this.mDrawPaint2.setMaskFilter(new BlurMaskFilter(15.0f, BlurMaskFilter.Blur.NORMAL));
    }

    private void touchMove(float f, float f2) {
        float abs = Math.abs(f - this.mTouchX);
        float abs2 = Math.abs(f2 - this.mTouchY);
        // Moves under 4 px on both axes are ignored to avoid jitter. Each accepted move curves to
        // the midpoint, using the last point as control. From (0,0) to (10,0), the curve ends at
        // (5,0).
        if (abs >= 4.0f || abs2 >= 4.0f) {
            Path path = this.mPath;
            float f3 = this.mTouchX;
            float f4 = this.mTouchY;
            path.quadTo(f3, f4, (f + f3) / 2.0f, (f2 + f4) / 2.0f);
            this.mTouchX = f;
            this.mTouchY = f2;
        }
    }

    private void touchStart(float f, float f2) {
        // Starting a new stroke discards the redo history.
        this.mRedoPaths.clear();
        this.mRedoPaths2.clear();
        this.mPath.reset();
        this.mPath.moveTo(f, f2);
        this.mTouchX = f;
        this.mTouchY = f2;
        BrushViewChangeListener brushViewChangeListener = this.mBrushViewChangeListener;
        if (brushViewChangeListener != null) {
            brushViewChangeListener.onStartDrawing();
        }
    }

    private void touchUp() {
        // Ends the path at the last accepted point. The halo is drawn before the core so the white
        // stays on top.
        this.mPath.lineTo(this.mTouchX, this.mTouchY);
        this.mDrawCanvas.drawPath(this.mPath, this.mDrawPaint2);
        this.mDrawCanvas.drawPath(this.mPath, this.mDrawPaint);
        this.mDrawnPaths.push(new LinePath(this.mPath, this.mDrawPaint));
        this.mDrawnPaths2.push(new LinePath(this.mPath, this.mDrawPaint2));
        // A fresh path is started after storing the stroke, so the next stroke does not extend the
        // stored one.
        this.mPath = new Path();
        BrushViewChangeListener brushViewChangeListener = this.mBrushViewChangeListener;
        if (brushViewChangeListener != null) {
            brushViewChangeListener.onStopDrawing();
            this.mBrushViewChangeListener.onViewAdd(this);
        }
    }

    /**
     * Also wipes the offscreen bitmap. The listener is not notified.
     */
    void clearAll() {
        this.mDrawnPaths.clear();
        this.mDrawnPaths2.clear();
        this.mRedoPaths.clear();
        this.mRedoPaths2.clear();
        Canvas canvas = this.mDrawCanvas;
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        invalidate();
    }

    @Override 
    protected void onDraw(Canvas canvas) {
        // All halos are drawn first, then all cores, so no halo covers an earlier core. The live
        // stroke is drawn last in the same order.
        for (LinePath linePath : this.mDrawnPaths2) {
            canvas.drawPath(linePath.getDrawPath(), linePath.getDrawPaint());
        }
        for (LinePath linePath2 : this.mDrawnPaths) {
            canvas.drawPath(linePath2.getDrawPath(), linePath2.getDrawPaint());
        }
        canvas.drawPath(this.mPath, this.mDrawPaint2);
        canvas.drawPath(this.mPath, this.mDrawPaint);
    }

    @Override 
    protected void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        // Zero sizes would make createBitmap throw. If allocation fails, the error is logged and
        // the previous canvas stays in use.
        if (i > 0 && i2 > 0) {
            try {
                Bitmap createBitmap = Bitmap.createBitmap(i, i2, Bitmap.Config.ARGB_8888);
                if (createBitmap != null) {
                    this.mDrawCanvas = new Canvas(createBitmap);
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    @Override 
    @SuppressLint({"ClickableViewAccessibility"})
    public boolean onTouchEvent(@NonNull MotionEvent motionEvent) {
        // With drawing off, touches are not consumed and reach the views underneath.
        if (!this.mBrushDrawMode) {
            return false;
        }
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        int action = motionEvent.getAction();
        // 0 is ACTION_DOWN, 1 is ACTION_UP and 2 is ACTION_MOVE. Other actions only trigger a
        // redraw.
        if (action == 0) {
            touchStart(x, y);
        } else if (action != 1) {
            if (action == 2) {
                touchMove(x, y);
            }
        } else {
            touchUp();
        }
        invalidate();
        return true;
    }

    /**
     * Each redo stack moves one stroke independently. onViewAdd fires even when nothing was
     * redone. Returns true only while both redo stacks still hold entries.
     */
    boolean redo() {
        if (!this.mRedoPaths.empty()) {
            this.mDrawnPaths.push(this.mRedoPaths.pop());
            invalidate();
        }
        if (!this.mRedoPaths2.empty()) {
            this.mDrawnPaths2.push(this.mRedoPaths2.pop());
            invalidate();
        }
        BrushViewChangeListener brushViewChangeListener = this.mBrushViewChangeListener;
        if (brushViewChangeListener != null) {
            brushViewChangeListener.onViewAdd(this);
        }
        return !this.mRedoPaths.empty() && !this.mRedoPaths2.empty();
    }

    void setBrushColor(@ColorInt int i) {
        this.selectedColor = i;
        setBrushDrawingMode();
    }

    /**
     * Rebuilds the paints from the current fields, so callers store the new value before calling
     * this.
     */
    void setBrushDrawingMode() {
        this.mBrushDrawMode = true;
        setVisibility(View.VISIBLE);
        refreshBrushDrawing();
    }

    void setBrushSize(float f) {
        this.mBrushSize = f;
        setBrushDrawingMode();
    }

    void setBrushViewChangeListener(BrushViewChangeListener brushViewChangeListener) {
        this.mBrushViewChangeListener = brushViewChangeListener;
    }

    void setOpacity(@IntRange(from = 0, to = 255) int i) {
        this.mOpacity = i;
        setBrushDrawingMode();
    }

    /**
     * onViewRemoved fires even when nothing was undone. Returns true only while both drawn stacks
     * still hold strokes.
     */
    boolean undo() {
        if (!this.mDrawnPaths2.empty()) {
            this.mRedoPaths2.push(this.mDrawnPaths2.pop());
            invalidate();
        }
        if (!this.mDrawnPaths.empty()) {
            this.mRedoPaths.push(this.mDrawnPaths.pop());
            invalidate();
        }
        BrushViewChangeListener brushViewChangeListener = this.mBrushViewChangeListener;
        if (brushViewChangeListener != null) {
            brushViewChangeListener.onViewRemoved(this);
        }
        return !this.mDrawnPaths.empty() && !this.mDrawnPaths2.empty();
    }
}
