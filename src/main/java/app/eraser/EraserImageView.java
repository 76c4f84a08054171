/*
 * Lets the user erase parts of a bitmap by touch: freehand strokes that clear pixels (mode 1) or
 * paint them with a shared tile shader (mode 4), colour-similarity flood fills from a tapped point
 * (mode 2), a dashed lasso outline (mode 3), and pinch and drag transforms of the parent view
 * (mode 0). Every edit draws into the mutable `bitmap` through `maskCanvas`. Each finished edit is
 * inserted into six parallel history lists at historyIndex + 1. Undo and redo reset the image from
 * originalBitmap and replay entries 0..historyIndex. Fills run on an RxJava io thread behind a
 * loading dialog, and each touch pushes a magnifier preview to an optional ShaderOverlayView.
 * setImageBitmap must run before touches matter, because it creates `bitmap` and `maskCanvas` and
 * attaches the touch listener.
 */
package app.eraser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.bbpactivities.BbpEraserActivity;
import com.callavex.body.builder.photo.suit.editor.editor.Vector2D;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;

public class EraserImageView extends AppCompatImageView implements View.OnTouchListener {
    /**
     * Static, so every instance shares one tool. 0 transforms the parent, 1 and 4 are brush
     * strokes, 2 is flood fill, 3 is lasso. initPaints resets it to 1 whenever a view is built.
     */
    public static int mode = 1;
    /**
     * Colour under the last mode-2 tap. fillAtPickedColor reuses it to run that fill again.
     */
    private static int pickedColor;
    /**
     * Per-entry flag for lasso entries (type 3). replayHistory passes it to applyPathMask. Like
     * the other five history lists, it gets one element per entry at the same index, and
     * trimRedoHistory removes from all six together, so their sizes must stay equal.
     */
    private final ArrayList<Boolean> clearModes = new ArrayList<>();
    /**
     * Stroke path for brush and lasso entries. Fill entries store an empty Path only to keep the
     * indices aligned.
     */
    private final ArrayList<Path> paths = new ArrayList<>();
    /**
     * Chooses FILL_AND_STROKE (true) or STROKE (false) paint on replay. Every add in this class
     * stores false.
     */
    private final ArrayList<Boolean> strokeFills = new ArrayList<>();
    /**
     * Hold the running fill subscriptions so that clearDisposables can dispose them.
     */
    private final CompositeDisposable fillDisposables = new CompositeDisposable();
    private final CompositeDisposable redoFillDisposables = new CompositeDisposable();
    /**
     * Cleared pixel coordinates for fill entries (type 2). Brush entries store null here.
     */
    private final ArrayList<Vector<Point>> pointHistory = new ArrayList<>();
    /**
     * The brush radius at the time of the stroke. Replay uses it so a later zoom, which changes
     * radius, does not alter past strokes.
     */
    private final ArrayList<Integer> strokeWidths = new ArrayList<>();
    /**
     * The mode that produced each entry. replayHistory dispatches on it: 1 and 4 redraw a path, 2
     * clears points, 3 masks with a path.
     */
    private final ArrayList<Integer> strokeTypes = new ArrayList<>();
    /**
     * Set by ACTION_MOVE during a brush stroke and consumed after the switch in onTouch.
     */
    boolean moved = false;
    /**
     * Size of the current bitmap. The fills and the replay use imageWidth as the row stride, so
     * both values must match `bitmap`.
     */
    int imageWidth, imageHeight;
    /**
     * Copy of the first bitmap ever passed to setImageBitmap. It is never replaced afterwards, and
     * undo and redo restart from it.
     */
    private Bitmap originalBitmap;
    BitmapShader bitmapShader;
    Context context;
    Paint circlePaint = new Paint();
    Paint dashPaint = new Paint();
    /**
     * Canvas bound to `bitmap`. Strokes, masks and previews all draw through it, so they change
     * the displayed image directly.
     */
    Canvas maskCanvas;
    /**
     * Cursor position in view coordinates, already moved up by scaledOffset so the edit point sits
     * above the finger.
     */
    float touchX = 100, touchY = 100;
    Path currentPath = new Path();
    /**
     * backupBitmap is a snapshot taken just before the last flood fill. floodFillMask reads from
     * it to run that fill again, and setMODE recycles it once the tool leaves mode 2.
     */
    Bitmap bitmap = null, backupBitmap = null;
    /**
     * A 2dp outline width in pixels. Each use divides it by scale so the outline stays about 2dp
     * on screen while the parent is zoomed.
     */
    int outlineWidth = DimensionUtils.dpToPx(getContext(), 2);
    Paint cursorPaint = new Paint();
    float lastX;
    float lastY;
    /**
     * Lasso outline built in mode 3. ACTION_UP closes it back to (lastX, lastY).
     */
    Path linePath = new Path();
    Bitmap previewBitmap = null;
    /**
     * Seed pixel of the last fill. Both fill routines start from it.
     */
    public Point pickedPoint;
    Paint eraserPaint = new Paint();
    /**
     * Pixels cleared by the current fill. Each record gets a fresh Vector, and a copy goes into
     * pointHistory.
     */
    Vector<Point> fillPoints = new Vector<>();
    Vector<Point> redoFillPoints = new Vector<>();
    private UndoRedoListener undoRedoListener;
    private EraserActionListener actionListener;
    /**
     * Largest allowed difference per RGB channel, on the 0..255 scale, for a pixel to count as the
     * fill colour.
     */
    private int threshold = 30;
    /**
     * Index of the last applied history entry. -1 means nothing is applied. Entries above it are
     * what redo can bring back.
     */
    private int historyIndex = -1;
    private int screenWidth;
    /**
     * baseRadius is the brush width in pixels at scale 1. radius is baseRadius / scale, so the
     * brush keeps its on-screen size: 54px at scale 2 gives a 27px stroke in bitmap space. Both
     * start at 18 and are converted from dp in initPaints.
     */
    private int radius = 18, baseRadius = 18;
    private TransformDetector transformDetector;
    /**
     * Same scheme as radius, for the fill and lasso cursor, starting from 50dp.
     */
    private int cursorRadius = 18, baseCursorRadius = 18;
    /**
     * Set before a fill starts and cleared in the observer's onNext. While it is set, further fill
     * requests are ignored.
     */
    private boolean processing = false;
    private AppUtils loadingDialog;
    /**
     * When true, onDraw skips drawing the pending stroke for one frame and then resets the flag.
     */
    private boolean redrawPending = false;
    /**
     * offset is in dp. scaledOffset is its pixel value divided by scale. The cursor is drawn that
     * far above the finger.
     */
    private int offset = 100, scaledOffset = 100;
    /**
     * Which top corner the magnifier uses. It flips only when the finger comes near the top and
     * near a side edge.
     */
    private boolean magnifierLeft = true;
    /**
     * Rectangle along the bitmap's outer pixels. It is drawn with CLEAR and width 1 into the
     * magnifier copy, which clears that one-pixel border in the preview only.
     */
    Paint boundsPaint = new Paint();
    Path boundsPath = new Path();
    /**
     * Set on each brush touch event. onDraw then draws currentPath into maskCanvas.
     */
    private boolean previewPending = false;
    public boolean rotateEnabled = true;
    public boolean scaleEnabled = true;
    public boolean translateEnabled = true;
    private boolean touchEnabled = true;
    /**
     * False while a lasso is being drawn, so that onDraw shows the dashed linePath. The mode 2
     * cursor, applyPathMask and setMODE set it back to true.
     */
    private boolean strokeDone = true;
    /**
     * Current scale of the parent, kept in sync by updateScale. It divides every pixel size so
     * that sizes stay constant on screen.
     */
    public float scale = 1f;
    private ShaderOverlayView shaderView = null;
    /**
     * Clamp range applied to pinch zoom in applyTransform.
     */
    public float maxScale = 8f;
    public float minScale = 0.5f;


    /**
     * initPaints must run first, because it assigns this.context and AppUtils is then built from
     * that field.
     */
    public EraserImageView(Context context) {
        super(context);
        initPaints(context);
        loadingDialog = new AppUtils(this.context);
    }

    /**
     * Maps (dx, dy) through the view's matrix and adds the result to its translation, so the move
     * follows the view's current scale and rotation.
     */
    private static void translateView(View v, float dx, float dy) {
        final float[] mappedVector = {dx, dy};
        v.getMatrix().mapVectors(mappedVector);
        v.setTranslationX(v.getTranslationX() + mappedVector[0]);
        v.setTranslationY(v.getTranslationY() + mappedVector[1]);
    }

    /**
     * Shows the loading dialog, runs recordRedoFill on the io scheduler and delivers the result on
     * the main thread, where the observer hides the dialog.
     */
    private void startRedoFillRecord(int selectedColor) {
        loadingDialog.showLoadingDialog(context.getResources().getString(R.string.processing));
        DisposableObserver<String> fillRecord = createRedoFillObserver();
        observeRedoFillRecord(selectedColor)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fillRecord);
        redoFillDisposables.add(fillRecord);
    }

    /**
     * Removes every entry above historyIndex from all six lists, so a new edit discards the redo
     * branch. Example: five entries with historyIndex 2 after two undos. A new stroke is inserted
     * at 3 and historyIndex becomes 3, leaving six entries. The loop then removes index 4 twice,
     * leaving four. When called from fillRecord, this runs on the io thread, so the listener
     * callbacks arrive there too.
     */
    private void trimRedoHistory() {
        try {
            while (paths.size() > historyIndex + 1) {
                paths.remove(historyIndex + 1);
                strokeWidths.remove(historyIndex + 1);
                strokeTypes.remove(historyIndex + 1);
                strokeFills.remove(historyIndex + 1);
                pointHistory.remove(historyIndex + 1);
                clearModes.remove(historyIndex + 1);
            }
            if (undoRedoListener != null) {
                // The count is the number of undoable entries. Redo is reported unavailable, with
                // the remainder, which is 0 after the trim.
                undoRedoListener.onUndoStateChanged(true, historyIndex + 1);
                undoRedoListener.onRedoStateChanged(false, strokeTypes.size() - (historyIndex + 1));
            }

            if (actionListener != null) {
                actionListener.onActionPerformed(mode);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the pivot without moving the view on screen. It maps the origin through the matrix
     * before and after the change and subtracts the shift from the translation.
     */
    private static void setPivotKeepPosition(View v, float pivotX, float pivotY) {
        if (v.getPivotX() != pivotX || v.getPivotY() != pivotY) {
            final float[] before = new float[2];
            before[0] = 0;
            before[1] = 0;
            v.getMatrix().mapPoints(before);
            v.setPivotX(pivotX);
            v.setPivotY(pivotY);
            final float[] after = new float[2];
            after[0] = 0;
            after[1] = 0;
            v.getMatrix().mapPoints(after);
            final float dy = after[1] - before[1];
            final float dx = after[0] - before[0];
            v.setTranslationX(v.getTranslationX() - dx);
            v.setTranslationY(v.getTranslationY() - dy);
        }
    }

    /**
     * Converts a size in screen pixels to bitmap pixels under the parent's zoom: 36 at scale 2
     * gives 18.
     */
    public float scaledValue(int value, float scale) {
        return value / scale;
    }

    /**
     * Builds the transform detector, converts the dp sizes to pixels and sets up the paints. The
     * view is made focusable in touch mode.
     */
    private void initPaints(Context context) {

        mode = 1;
        transformDetector = new TransformDetector(
                new TransformGestureHandler());

        this.context = context;
        setFocusable(true);
        setFocusableInTouchMode(true);

        screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // radius and baseRadius hold dp numbers until this point, so running this again would
        // convert them twice.
        radius = DimensionUtils.dpToPx(getContext(), radius);
        baseRadius = DimensionUtils.dpToPx(getContext(), baseRadius);
        cursorRadius = DimensionUtils.dpToPx(getContext(), 50);
        baseCursorRadius = DimensionUtils.dpToPx(getContext(), 50);

        // CLEAR xfermode: wherever the stroke touches, pixels become fully transparent, whatever
        // the paint colour.
        eraserPaint.setAlpha(0);
        eraserPaint.setColor(Color.TRANSPARENT);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserPaint.setAntiAlias(true);
        eraserPaint.setStrokeWidth(scaledValue(baseRadius, scale));

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.RED);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeJoin(Paint.Join.MITER);
        circlePaint.setStrokeWidth(scaledValue(outlineWidth, scale));

        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(Color.RED);
        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeJoin(Paint.Join.MITER);
        dashPaint.setStrokeWidth(scaledValue(outlineWidth, scale));
        // Dashes 10px long with 20px gaps, for the lasso outline.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));

        // Stroke width 1 with a square cap, so the CLEAR path covers exactly the edge pixels of
        // the magnifier copy.
        boundsPaint.setAlpha(0);
        boundsPaint.setStyle(Paint.Style.STROKE);
        boundsPaint.setStrokeJoin(Paint.Join.MITER);
        boundsPaint.setStrokeCap(Paint.Cap.SQUARE);
        boundsPaint.setStrokeWidth(1);
        boundsPaint.setColor(Color.TRANSPARENT);
        boundsPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Scanline flood fill. From each queued seed it walks left along the row and then right from x
     * + 1, clearing matching pixels and queuing matching neighbours above and below. Every cleared
     * pixel is appended to fillPoints so the fill can be replayed from history without running
     * the search again.
     */
    private void floodFill(final Bitmap _bmp, final Point pt, final int targetColor) {
        // isSimilarPixel never matches TRANSPARENT, so a fill that starts on a cleared pixel would
        // find nothing.
        if (targetColor == Color.TRANSPARENT) return;
        final int w = imageWidth;
        final int h = imageHeight;
        // Reads the whole image into one buffer, so _bmp must be at least imageWidth by
        // imageHeight.
        final int[] pixels = new int[w * h];
        _bmp.getPixels(pixels, 0, w, 0, 0, w, h);

        final Queue<Point> q = new LinkedList<Point>();
        q.add(pt);

        while (q.size() > 0) {
            final Point n = q.poll();

            // A pixel can be queued more than once. Once it is cleared it is TRANSPARENT and no
            // longer matches, so later copies are skipped here.
            if (!isSimilarPixel(pixels[toIndex(n.x, n.y, imageWidth)], targetColor)) {
                continue;
            }

            // The right walk starts one column past the seed because the left walk has already
            // handled the seed column.
            final Point w_point = new Point(n.x + 1, n.y);

            // Stops at column 1. The next step handles column 0.
            while (n.x > 0 && isSimilarPixel(pixels[toIndex(n.x, n.y, imageWidth)], targetColor)) {
                pixels[toIndex(n.x, n.y, imageWidth)] = Color.TRANSPARENT;
                fillPoints.add(new Point(n.x, n.y));

                if (n.y > 0 && isSimilarPixel(pixels[toIndex(n.x, n.y - 1, imageWidth)], targetColor)) {
                    q.add(new Point(n.x, n.y - 1));
                }

                if (n.y < h - 1 && isSimilarPixel(pixels[toIndex(n.x, n.y + 1, imageWidth)], targetColor)) {
                    q.add(new Point(n.x, n.y + 1));
                }
                n.x--;
            }

            // If the left walk stopped at column 0 and that pixel still matches, it is cleared
            // here. This step requires n.y > 0, so row 0 is excluded.
            if (n.y > 0 && n.y < h && isSimilarPixel(pixels[toIndex(n.x, n.y, w)], targetColor)) {
                pixels[toIndex(n.x, n.y, w)] = Color.TRANSPARENT;
                fillPoints.add(new Point(n.x, n.y));
            }

            // Walks right up to column w - 1, clearing each matching pixel and queuing matching
            // pixels directly above and below.
            while (w_point.x < w && isSimilarPixel(pixels[toIndex(w_point.x, w_point.y, w)], targetColor)) {
                pixels[toIndex(w_point.x, w_point.y, imageWidth)] = Color.TRANSPARENT;
                fillPoints.add(new Point(w_point.x, w_point.y));

                if (w_point.y > 0 && isSimilarPixel(pixels[toIndex(w_point.x, w_point.y - 1, imageWidth)], targetColor)) {
                    q.add(new Point(w_point.x, w_point.y - 1));
                }

                if (w_point.y < h - 1 && isSimilarPixel(pixels[toIndex(w_point.x, w_point.y + 1, imageWidth)], targetColor)) {
                    q.add(new Point(w_point.x, w_point.y + 1));
                }

                w_point.x++;
            }

            if (w_point.y > 0 && w_point.y < h && w_point.x < w && isSimilarPixel(pixels[toIndex(w_point.x, w_point.y, w)], targetColor)) {
                pixels[toIndex(w_point.x, w_point.y, imageWidth)] = Color.TRANSPARENT;
                fillPoints.add(new Point(w_point.x, w_point.y));
            }
        }

        // Writes the whole buffer back in one call, so the bitmap changes only after the search
        // ends.
        _bmp.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    }

    /**
     * Transparent pixels never match, and alpha is otherwise ignored. Each RGB channel must be
     * within threshold. With threshold 30 and target (200,100,50), the pixel (220,80,79) matches
     * (differences 20, 20, 29) but (231,80,79) does not (31).
     */
    boolean isSimilarPixel(final int currentColor, final int targetColor) {
        if (currentColor == Color.TRANSPARENT || targetColor == Color.TRANSPARENT) {
            return false;
        }

        if (currentColor == targetColor) return true;

        int currentR = Color.red(currentColor);
        int currentG = Color.green(currentColor);
        int currentB = Color.blue(currentColor);


        int targetR = Color.red(targetColor);
        int targetG = Color.green(targetColor);
        int targetB = Color.blue(targetColor);

        boolean isSimilar = (Math.abs(currentR - targetR) <= threshold) &&
                (Math.abs(currentG - targetG) <= threshold) &&
                (Math.abs(currentB - targetB) <= threshold);
        return isSimilar;

    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // The ImageView draws `bitmap` first. Everything below either edits `bitmap` through
        // maskCanvas or draws cursor graphics over it.
        super.onDraw(canvas);
        if (maskCanvas == null) return;

        if (!redrawPending) {
            if (previewPending) {
                // The whole current path is drawn again each time, using the current radius, onto
                // the same bitmap.
                eraserPaint = createStrokePaint(mode, radius, false);
                if (currentPath != null) {
                    maskCanvas.drawPath(currentPath, eraserPaint);
                }
                previewPending = false;
            }
        }


        // Fill cursor: a red ring of half cursorRadius at the edit point, a crosshair across it,
        // and a small dot at the finger, scaledOffset lower.
        if (mode == 2) {
            cursorPaint = new Paint();
            cursorPaint.setColor(Color.parseColor("#328332"));
            circlePaint.setStrokeWidth(scaledValue(outlineWidth, scale));
            canvas.drawCircle(touchX, touchY, cursorRadius / 2, circlePaint);
            canvas.drawCircle(touchX, (touchY + scaledOffset), scaledValue(DimensionUtils.dpToPx(getContext(), 7), scale), cursorPaint);
            cursorPaint.setStrokeWidth(scaledValue(DimensionUtils.dpToPx(getContext(), 1), scale));

            canvas.drawLine((touchX) - cursorRadius / 2, touchY, (touchX) + cursorRadius / 2, touchY, cursorPaint);
            canvas.drawLine((touchX), touchY - cursorRadius / 2, (touchX), touchY + cursorRadius / 2, cursorPaint);
            strokeDone = true;
        }

        // Same cursor as in fill mode. While the lasso is still open, the dashed linePath is drawn
        // as well.
        if (mode == 3) {
            cursorPaint = new Paint();
            cursorPaint.setColor(Color.parseColor("#328332"));
            circlePaint.setStrokeWidth(scaledValue(outlineWidth, scale));
            canvas.drawCircle(touchX, touchY, cursorRadius / 2, circlePaint);
            canvas.drawCircle(touchX, (touchY + scaledOffset), scaledValue(DimensionUtils.dpToPx(getContext(), 7), scale), cursorPaint);
            cursorPaint.setStrokeWidth(scaledValue(DimensionUtils.dpToPx(getContext(), 1), scale));
            canvas.drawLine((touchX) - cursorRadius / 2, touchY, (touchX) + cursorRadius / 2, touchY, cursorPaint);
            canvas.drawLine((touchX), touchY - cursorRadius / 2, (touchX), touchY + cursorRadius / 2, cursorPaint);

            if (!strokeDone) {
                dashPaint.setStrokeWidth(scaledValue(outlineWidth, scale));
                canvas.drawPath(linePath, dashPaint);
            }
        }

        // The brush stroke width is radius, so a ring of radius / 2 outlines exactly what the
        // stroke will cover.
        if (mode == 1 || mode == 4) {
            cursorPaint = new Paint();
            cursorPaint.setColor(Color.parseColor("#328332"));
            circlePaint.setStrokeWidth(scaledValue(outlineWidth, scale));
            canvas.drawCircle(touchX, touchY, radius / 2, circlePaint);
            canvas.drawCircle(touchX, (touchY + scaledOffset), scaledValue(DimensionUtils.dpToPx(getContext(), 7), scale), cursorPaint);
            cursorPaint.setStrokeWidth(scaledValue(DimensionUtils.dpToPx(getContext(), 1), scale));
        }

        // Cleared after each draw, so setRadius or setOffset suppresses the stroke redraw for only
        // one frame.
        redrawPending = false;
    }

    /**
     * Observable.just(true).map(...) runs fillRecord on whichever scheduler subscribes, here the
     * io scheduler.
     */
    private Observable<String> observeFillRecord(final int selectedColor) {
        return Observable.just(true)
                .map(result -> fillRecord(selectedColor, result));
    }

    /**
     * Only one fill starts at a time, because onTouch sets processing before calling here.
     */
    private void startFillRecord(int selectedColor) {
        loadingDialog.showLoadingDialog(context.getResources().getString(R.string.processing));
        // Observer Variable
        DisposableObserver<String> fillRecord = createFillObserver();
        observeFillRecord(selectedColor)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fillRecord);
        // Add every disposable to a container that contains them all
        fillDisposables.add(fillRecord);
    }

    /**
     * onNext runs on the main thread. It hides the dialog, redraws the view and clears processing
     * so the next tap can fill.
     */
    private DisposableObserver<String> createFillObserver() {
        return new DisposableObserver<String>() {
            @Override
            public void onNext(@NotNull String combinedString) {
                try {
                    loadingDialog.dismissProgressDialog();
                    invalidate();
                    processing = false;
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onError(@NotNull Throwable e) {
                loadingDialog.dismissProgressDialog();
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Same handling as createFillObserver, used for the repeated fill.
     */
    private DisposableObserver<String> createRedoFillObserver() {
        return new DisposableObserver<String>() {
            @Override
            public void onNext(@NotNull String combinedString) {
                try {
                    loadingDialog.dismissProgressDialog();
                    invalidate();
                    processing = false;
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onError(@NotNull Throwable e) {
                loadingDialog.dismissProgressDialog();
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Takes a snapshot into backupBitmap before filling, so that fillAtPickedColor can later run
     * the fill again from unfilled pixels. The cleared points are copied into a new history entry
     * of type 2 with an empty path, inserted at historyIndex + 1. historyIndex then advances and
     * the redo tail is trimmed. Exceptions and OutOfMemoryError are caught, and "Executed" is
     * returned either way.
     */
    private String fillRecord(final int selectedColor, Boolean result) {
        if (selectedColor == Color.TRANSPARENT) return "Executed";
        try {
            backupBitmap = bitmap.copy(bitmap.getConfig(), true);
            fillPoints = new Vector<>();
            floodFill(bitmap, new Point(pickedPoint.x, pickedPoint.y), selectedColor);
            paths.add(historyIndex + 1, new Path());
            strokeWidths.add(historyIndex + 1, radius);
            strokeTypes.add(historyIndex + 1, 2);
            strokeFills.add(historyIndex + 1, false);
            pointHistory.add(historyIndex + 1, new Vector<>(fillPoints));
            clearModes.add(historyIndex + 1, true);
            historyIndex++;
            trimRedoHistory();
            redrawPending = true;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return "Executed";
    }

    /**
     * Fills again from backupBitmap. If the current entry is a fill and is the newest entry, its
     * point list is replaced in place, so repeated fills from the same snapshot take one undo
     * step. Otherwise a new type 2 entry is inserted after historyIndex. Requires backupBitmap and
     * pickedPoint to be set, which fillAtPickedColor checks for the former.
     */
    private String recordRedoFill(final int selectedColor, Boolean result) {
        if (selectedColor == Color.TRANSPARENT) return "Executed";
        try {
            redoFillPoints = new Vector<>();
            floodFillMask(new Point(pickedPoint.x, pickedPoint.y), selectedColor);
            if (historyIndex < 0) {
                paths.add(historyIndex + 1, new Path());
                strokeWidths.add(historyIndex + 1, radius);
                strokeTypes.add(historyIndex + 1, 2);
                strokeFills.add(historyIndex + 1, false);
                pointHistory.add(historyIndex + 1, new Vector<>(redoFillPoints));
                clearModes.add(historyIndex + 1, true);
                historyIndex++;
            } else {
                if (strokeTypes.get(historyIndex) == 2) {
                    if (historyIndex == strokeTypes.size() - 1) {
                        pointHistory.set(historyIndex, new Vector<>(redoFillPoints));
                        return "Executed";
                    }
                }
                paths.add(historyIndex + 1, new Path());
                strokeWidths.add(historyIndex + 1, radius);
                strokeTypes.add(historyIndex + 1, 2);
                strokeFills.add(historyIndex + 1, false);
                pointHistory.add(historyIndex + 1, new Vector<>(redoFillPoints));
                clearModes.add(historyIndex + 1, true);
                historyIndex++;
            }
            trimRedoHistory();

        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return "Executed";
    }

    private Observable<String> observeRedoFillRecord(final int selectedColor) {
        return Observable.just(true)
                .map(result -> recordRedoFill(selectedColor, result));
    }

    /**
     * Same scanline search as floodFill, but it reads the snapshot in backupBitmap and writes the
     * whole result into `bitmap`. `bitmap` therefore becomes the snapshot with the new fill
     * applied, replacing any change made to it since the snapshot.
     */
    private void floodFillMask(Point pt, int targetColor) {
        if (targetColor == Color.TRANSPARENT) return;
        final int w = imageWidth;
        final int h = imageHeight;
        final int[] pixels = new int[w * h];
        backupBitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        final Queue<Point> q = new LinkedList<Point>();
        q.add(pt);

        while (q.size() > 0) {
            final Point n = q.poll();

            if (!isSimilarMaskPixel(pixels[toIndex(n.x, n.y, imageWidth)], targetColor)) {
                continue;
            }

            final Point w_point = new Point(n.x + 1, n.y);

            while (n.x > 0 && isSimilarMaskPixel(pixels[toIndex(n.x, n.y, imageWidth)], targetColor)) {
                pixels[toIndex(n.x, n.y, imageWidth)] = Color.TRANSPARENT;
                redoFillPoints.add(new Point(n.x, n.y));

                if (n.y > 0 && isSimilarMaskPixel(pixels[toIndex(n.x, n.y - 1, imageWidth)], targetColor)) {
                    q.add(new Point(n.x, n.y - 1));
                }

                if (n.y < h - 1 && isSimilarMaskPixel(pixels[toIndex(n.x, n.y + 1, imageWidth)], targetColor)) {
                    q.add(new Point(n.x, n.y + 1));
                }
                n.x--;
            }

            if (n.y > 0 && n.y < h && isSimilarMaskPixel(pixels[toIndex(n.x, n.y, w)], targetColor)) {
                pixels[toIndex(n.x, n.y, w)] = Color.TRANSPARENT;
                redoFillPoints.add(new Point(n.x, n.y));
            }

            while (w_point.x < w && isSimilarMaskPixel(pixels[toIndex(w_point.x, w_point.y, w)], targetColor)) {
                pixels[toIndex(w_point.x, w_point.y, imageWidth)] = Color.TRANSPARENT;
                redoFillPoints.add(new Point(w_point.x, w_point.y));

                if (w_point.y > 0 && isSimilarMaskPixel(pixels[toIndex(w_point.x, w_point.y - 1, imageWidth)], targetColor)) {
                    q.add(new Point(w_point.x, w_point.y - 1));
                }

                if (w_point.y < h - 1 && isSimilarMaskPixel(pixels[toIndex(w_point.x, w_point.y + 1, imageWidth)], targetColor)) {
                    q.add(new Point(w_point.x, w_point.y + 1));
                }

                w_point.x++;
            }

            if (w_point.y > 0 && w_point.y < h && w_point.x < w && isSimilarMaskPixel(pixels[toIndex(w_point.x, w_point.y, w)], targetColor)) {
                pixels[toIndex(w_point.x, w_point.y, imageWidth)] = Color.TRANSPARENT;
                redoFillPoints.add(new Point(w_point.x, w_point.y));
            }
        }

        bitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    }

    /**
     * Same test as isSimilarPixel with the same threshold field, so setThreshold affects both
     * fills.
     */
    boolean isSimilarMaskPixel(final int currentColor, final int targetColor) {
        if (currentColor == Color.TRANSPARENT || targetColor == Color.TRANSPARENT) {
            return false;
        }

        if (currentColor == targetColor) return true;

        int currentR = Color.red(currentColor);
        int currentG = Color.green(currentColor);
        int currentB = Color.blue(currentColor);


        int targetR = Color.red(targetColor);
        int targetG = Color.green(targetColor);
        int targetB = Color.blue(targetColor);

        boolean isSimilar = (Math.abs(currentR - targetR) <= threshold) &&
                (Math.abs(currentG - targetG) <= threshold) &&
                (Math.abs(currentB - targetB) <= threshold);
        return isSimilar;

    }

    /**
     * Always resets the displayed image from originalBitmap first. setImageBitmap builds a fresh
     * `bitmap` and maskCanvas, and entries 0..historyIndex are then replayed. Example: three
     * entries with historyIndex 2 becomes index 1, undo count 2 and redo count 1. Reaching -1 also
     * disables undo.
     */
    public void undo() {
        setImageBitmap(originalBitmap);
        if (historyIndex >= 0) {
            historyIndex--;
            replayHistory();
            if (undoRedoListener != null) {
                undoRedoListener.onUndoStateChanged(true, historyIndex + 1);
                undoRedoListener.onRedoStateChanged(true, strokeTypes.size() - (historyIndex + 1));
            }

            if (historyIndex < 0) {
                if (undoRedoListener != null) {
                    undoRedoListener.onUndoStateChanged(false, historyIndex + 1);
                }
            }
        }
    }

    /**
     * Only acts when an entry exists above historyIndex. It rebuilds from originalBitmap and
     * replays one entry more. Example: four entries with index 1 becomes index 2, undo count 3 and
     * redo count 1. Redo is disabled once the last entry is applied.
     */
    public void redo() {
        if (historyIndex + 1 < paths.size()) {
            setImageBitmap(originalBitmap);
            historyIndex++;
            replayHistory();
            if (undoRedoListener != null) {
                undoRedoListener.onUndoStateChanged(true, historyIndex + 1);
                undoRedoListener.onRedoStateChanged(true, strokeTypes.size() - (historyIndex + 1));
            }

            if (historyIndex + 1 >= paths.size()) {
                if (undoRedoListener != null) {
                    undoRedoListener.onRedoStateChanged(false, strokeTypes.size() - (historyIndex + 1));
                }
            }
        }
    }

    /**
     * Builds a new paint and also stores it in the eraserPaint field. Type 1 clears pixels. Type 4
     * paints with the static tileShader of BbpEraserActivity. setColor replaces the alpha, so
     * setAlpha(0) only lasts for other types. A fill paint gets no stroke width.
     */
    private Paint createStrokePaint(int type, int brushSize, boolean isFill) {
        eraserPaint = new Paint();
        eraserPaint.setAlpha(0);
        if (isFill) {
            eraserPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            eraserPaint.setStrokeJoin(Paint.Join.MITER);
            eraserPaint.setStrokeCap(Paint.Cap.SQUARE);
        } else {
            eraserPaint.setStyle(Paint.Style.STROKE);
            eraserPaint.setStrokeJoin(Paint.Join.ROUND);
            eraserPaint.setStrokeCap(Paint.Cap.ROUND);
            eraserPaint.setStrokeWidth(brushSize);
        }
        eraserPaint.setAntiAlias(true);
        if (type == 1) {
            eraserPaint.setColor(Color.TRANSPARENT);
            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        if (type == 4) {
            eraserPaint.setColor(Color.WHITE);
            bitmapShader = BbpEraserActivity.tileShader;
            eraserPaint.setShader(bitmapShader);
        }
        return eraserPaint;
    }

    /**
     * Shows the image around (x, y) in the overlay at 1.5 times the parent's scale. It draws a
     * copy of `bitmap` with its border cleared, scales it around (x, y), then translates so that
     * (x, y) lands at (75dp, 75dp), or at (screenWidth - 75dp, 75dp) on the right side. The passed
     * radius is (baseRadius / 2) * 1.5, with integer division first: 54 gives 40.
     */
    private void drawMagnifier(float x, float y, float rawx, float rawy, boolean increase) {
        if (shaderView != null) {
            try {
                Paint paint = new Paint();
                Bitmap copyBitmap;
                // The side flips only when the finger is near the top: within 180dp of the left
                // edge the magnifier moves right, and within 180dp of the right edge it moves
                // left.
                if (rawy - scaledOffset < DimensionUtils.dpToPx(context, 300)) {
                    if (rawx < DimensionUtils.dpToPx(context, 180)) {
                        magnifierLeft = false;
                    }
                    if (rawx > screenWidth - DimensionUtils.dpToPx(context, 180)) {
                        magnifierLeft = true;
                    }
                }

                copyBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                Canvas canvas = new Canvas(copyBitmap);
                canvas.drawBitmap(bitmap, 0, 0, null);
                canvas.drawPath(boundsPath, boundsPaint);
                BitmapShader shader = new BitmapShader(copyBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                Matrix matrix = new Matrix();
                matrix.postScale(1.5f * scale, 1.5f * scale, x, y);

                matrix.postTranslate(
                        magnifierLeft ? -(x - DimensionUtils.dpToPx(context, 75)) : -(x - (screenWidth - DimensionUtils.dpToPx(context, 75))),
                        -(y - DimensionUtils.dpToPx(context, 75))
                );
                shader.setLocalMatrix(matrix);
                shaderView.updateMagnifier(
                        paint,
                        (((int) ((baseRadius / 2) * 1.5))),
                        increase,
                        magnifierLeft,
                        false
                );
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Magnifier for the fill and lasso tools. In mode 3, the dashed lasso is drawn onto a copy so
     * that the preview shows it. Otherwise `bitmap` is used directly. The radius is ((cursorRadius
     * * scale) / 2) * 1.5, so it tracks the cursor's on-screen size: 150 at any scale gives 112.
     */
    private void drawPreviewShader(float x, float y, float rawx, float rawy, boolean increase) {
        if (shaderView != null) {
            try {
                Paint paint = new Paint();
                Bitmap copyBitmap;

                if (rawy - scaledOffset < DimensionUtils.dpToPx(context, 300)) {
                    if (rawx < DimensionUtils.dpToPx(context, 180)) {
                        magnifierLeft = false;
                    }
                    if (rawx > screenWidth - DimensionUtils.dpToPx(context, 180)) {
                        magnifierLeft = true;
                    }
                }

                if (mode == 3) {
                    copyBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                    Canvas canvas = new Canvas(copyBitmap);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    dashPaint.setStrokeWidth(scaledValue(outlineWidth, scale));
                    canvas.drawPath(linePath, dashPaint);
                } else {
                    copyBitmap = bitmap;
                }
                BitmapShader shader = new BitmapShader(copyBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint.setShader(shader);

                Matrix matrix = new Matrix();
                matrix.postScale(1.5f * scale, 1.5f * scale, x, y);

                matrix.postTranslate(
                        magnifierLeft ? -(x - DimensionUtils.dpToPx(context, 75)) : -(x - (screenWidth - DimensionUtils.dpToPx(context, 75))),
                        -(y - DimensionUtils.dpToPx(context, 75))
                );
                shader.setLocalMatrix(matrix);

                shaderView.updateMagnifier(
                        paint,
                        (int) (((cursorRadius * scale) / 2) * 1.5),
                        increase,
                        magnifierLeft,
                        false
                );
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Applies entries 0..historyIndex in order onto the freshly reset bitmap, because later edits
     * must land on top of earlier ones. Brush entries redraw the stored path with their recorded
     * width. Fill entries clear the stored points directly, so the result does not depend on the
     * current threshold. Lasso entries go through applyPathMask. Any exception or OutOfMemoryError
     * stops the replay at that entry.
     */
    private void replayHistory() {
        try {
            for (int i = 0; i <= historyIndex; i++) {
                if (strokeTypes.get(i) == 1 || strokeTypes.get(i) == 4) {
                    currentPath = new Path(paths.get(i));
                    eraserPaint = createStrokePaint(strokeTypes.get(i), strokeWidths.get(i), strokeFills.get(i));
                    maskCanvas.drawPath(currentPath, eraserPaint);
                    currentPath.reset();
                }
                if (strokeTypes.get(i) == 2) {
                    Vector<Point> tempPoints = pointHistory.get(i);
                    int w = imageWidth;
                    int h = imageHeight;
                    int[] pixels = new int[w * h];
                    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                    for (int p = 0; p < tempPoints.size(); p++) {
                        Point temp = tempPoints.get(p);
                        pixels[toIndex(temp.x, temp.y, imageWidth)] = Color.TRANSPARENT;
                    }
                    bitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                }
                if (strokeTypes.get(i) == 3) {
                    Path redoPath = new Path(paths.get(i));
                    applyPathMask(redoPath, clearModes.get(i));
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * When isDoClear is true, a transparent paint with SRC_IN clears the area inside the path.
     * Otherwise the mask is wiped, the path is drawn opaque, and a copy of the image is drawn with
     * SRC_IN, so only the pixels inside the path remain.
     */
    private void applyPathMask(Path path, boolean isDoClear) {
        if (isDoClear) {
            Paint maskPaint = new Paint();
            maskPaint.setAntiAlias(true);
            maskPaint.setColor(Color.TRANSPARENT);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            maskCanvas.drawPath(path, maskPaint);
        } else {
            Bitmap blackBitmap = bitmap.copy(bitmap.getConfig(), true);
            Canvas canvas = new Canvas(blackBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            Paint maskPaint = new Paint();
            maskPaint.setAntiAlias(true);
            maskCanvas.drawPath(path, maskPaint);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            maskCanvas.drawBitmap(blackBitmap, 0, 0, maskPaint);
            blackBitmap.recycle();
        }
        strokeDone = true;
    }

    /**
     * Tool handling runs only for single-pointer events. Mode 0 passes every event, multi-touch
     * included, to the transform detector for the parent view. Touch points are moved up by
     * scaledOffset so the edit happens above the finger.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int pointerCount = event.getPointerCount();
        if (pointerCount == 1) {
            if (actionListener != null) {
                actionListener.onTouchAction(event.getAction());
            }

            if (mode == 2) {
                strokeDone = false;
                touchX = event.getX();
                touchY = event.getY() - scaledOffset;
                drawPreviewShader(touchX, touchY, event.getRawX(), event.getRawY(), true);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        invalidate();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        // The bounds check keeps getPixel inside the bitmap. The colour is read
                        // before the fill starts, and a tap while a fill is running is ignored.
                        if (touchX >= 0.0f && touchY >= 0.0f && touchX < bitmap.getWidth() && touchY < bitmap.getHeight()) {
                            pickedPoint = new Point((int) touchX, (int) touchY);
                            pickedColor = bitmap.getPixel((int) touchX, (int) touchY);
                            if (!processing) {
                                processing = true;
                                startFillRecord(pickedColor);
                            }
                        }
                        drawPreviewShader(touchX, touchY, event.getRawX(), event.getRawY(), false);
                        invalidate();
                        break;
                }
            }

            if (mode == 3) {
                touchX = event.getX();
                touchY = event.getY() - scaledOffset;

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        strokeDone = false;
                        lastX = touchX;
                        lastY = touchY;
                        linePath = new Path();
                        linePath.moveTo(touchX, touchY);
                        drawPreviewShader(touchX, touchY, event.getRawX(), event.getRawY(), true);
                        invalidate();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        linePath.lineTo(touchX, touchY);
                        drawPreviewShader(touchX, touchY, event.getRawX(), event.getRawY(), true);
                        invalidate();

                        break;

                    // The lasso is closed back to its starting point, and action 5 is reported to
                    // the listener.
                    case MotionEvent.ACTION_UP:
                        linePath.lineTo(touchX, touchY);
                        linePath.lineTo(lastX, lastY);
                        drawPreviewShader(touchX, touchY, event.getRawX(), event.getRawY(), false);
                        invalidate();
                        if (actionListener != null) {
                            actionListener.onActionPerformed(5);
                        }
                        break;

                    // Other actions, such as cancel, return false here and skip the transform and
                    // the redraw at the end of the method.
                    default:
                        return false;
                }
            }

            if (mode == 1 || mode == 4) {
                int invalidateRadius = radius / 2;
                touchX = event.getX();
                touchY = event.getY() - scaledOffset;
                previewPending = true;

                circlePaint.setStrokeWidth(scaledValue(outlineWidth, scale));
                drawMagnifier(touchX, touchY, event.getRawX(), event.getRawY(), true);
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // A new path begins on each ACTION_DOWN. Moves only extend it while it is
                        // non-null.
                        eraserPaint.setStrokeWidth(radius);
                        currentPath = new Path();
                        currentPath.moveTo(touchX, touchY);
                        invalidate();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (currentPath != null) {
                            currentPath.lineTo(touchX, touchY);
                            invalidate();
                            moved = true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        drawMagnifier(touchX, touchY, event.getRawX(), event.getRawY(), false);
                        if (currentPath != null) {
                            currentPath.lineTo(touchX, touchY);
                            invalidate();
                            try {
                                // The path is copied because currentPath is reset just below. All
                                // six lists get their element at the same index before
                                // historyIndex advances and the redo tail is trimmed.
                                paths.add(historyIndex + 1, new Path(currentPath));
                                strokeWidths.add(historyIndex + 1, radius);
                                strokeTypes.add(historyIndex + 1, mode);
                                strokeFills.add(historyIndex + 1, false);
                                pointHistory.add(historyIndex + 1, null);
                                clearModes.add(historyIndex + 1, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            currentPath.reset();
                            historyIndex++;
                            trimRedoHistory();
                            // With currentPath null, onDraw stops drawing it and stray moves do
                            // nothing until the next ACTION_DOWN.
                            currentPath = null;
                        }
                        break;

                    default:
                        return false;
                }
            }
        }
        // Runs after every brush move. It extends the path to the same point again and trims the
        // redo tail, so redo entries are dropped and the listeners are notified as soon as a
        // stroke starts moving.
        if (currentPath != null) {
            if (moved) {
                if (mode == 1 || mode == 4) {
                    int invalidateRadius = radius / 2;
                    currentPath.lineTo(touchX, touchY);
                    invalidate();
                    trimRedoHistory();
                    moved = false;
                }
            }
        }

        if (mode == 0) {
            // The parent view is transformed, not this view, so updateScale receives the parent's
            // scale.
            transformDetector.onTouchEvent((View) v.getParent(), event);
        }
        invalidate();
        // Every handled event ends with a magnifier update that passes false.
        drawMagnifier(touchX, touchY, event.getRawX(), event.getRawY(), false);
        return true;
    }

    public int toIndex(int x, int y, int width) {
        // Row-major index. The fills, the mask fill and the history replay all use it, so fill
        // points recorded earlier land on the same pixels.
        return x + y * width;
    }

    public void setActionListener(EraserActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Leaving mode 2 recycles the fill snapshot, which turns fillAtPickedColor into a no-op until
     * the next fill. Leaving mode 3 ends any open lasso preview.
     */
    public void setMODE(int val) {
        mode = val;
        if (mode != 2) {
            if (backupBitmap != null) {
                backupBitmap.recycle();
                backupBitmap = null;
            }
        }
        if (mode != 3) {
            strokeDone = true;
            if (previewBitmap != null) {
                previewBitmap.recycle();
                previewBitmap = null;
            }
        }
    }


    /**
     * Example: at scale 2, a 54px baseRadius gives radius 27, and a 100dp offset of 300px gives
     * scaledOffset 150.
     */
    public void updateScale(float scale) {
        this.scale = scale;
        radius = (int) scaledValue(baseRadius, scale);
        cursorRadius = (int) scaledValue(baseCursorRadius, scale);
        scaledOffset = (int) scaledValue(DimensionUtils.dpToPx(context, offset), scale);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (bm == null) return;
        try {
            if (originalBitmap == null) {
                this.originalBitmap = bm.copy(bm.getConfig(), true);
            }
            imageWidth = bm.getWidth();
            imageHeight = bm.getHeight();
            bitmap = Bitmap.createBitmap(imageWidth, imageHeight, bm.getConfig());
            maskCanvas = new Canvas();
            maskCanvas.setBitmap(bitmap);
            maskCanvas.drawBitmap(bm, 0, 0, null);

            if (touchEnabled) {
                setTouchEnabled(true);
            }
            boundsPath.reset();
            boundsPath.moveTo(0, 0);
            boundsPath.lineTo(bitmap.getWidth() - 1, 0);
            boundsPath.lineTo(bitmap.getWidth() - 1, bitmap.getHeight() - 1);
            boundsPath.lineTo(0, bitmap.getHeight() - 1);
            boundsPath.lineTo(0, 0);
            boundsPath.close();
            super.setImageBitmap(bitmap);
        } catch (Exception | OutOfMemoryError ignored) {
        }
    }

    /**
     * Takes dp. The value is converted to pixels for scale 1 and then divided by the current
     * scale.
     */
    public void setRadius(int newRadius) {
        baseRadius = DimensionUtils.dpToPx(getContext(), newRadius);
        radius = (int) scaledValue(baseRadius, scale);
        redrawPending = true;
    }

    /**
     * Takes dp. The stored offset stays in dp, and scaledOffset holds the zoom-adjusted pixels.
     */
    public void setOffset(int offset) {
        this.offset = offset;
        scaledOffset = (int) scaledValue(DimensionUtils.dpToPx(context, offset), scale);
        redrawPending = true;
    }

    public void setUndoRedoListener(UndoRedoListener listener) {
        this.undoRedoListener = listener;
    }

    public void setShaderView(ShaderOverlayView view) {
        shaderView = view;
    }

    /**
     * Runs the last fill again from the pre-fill snapshot with the current threshold. It does
     * nothing without a snapshot or while a fill is running.
     */
    public void fillAtPickedColor() {
        if (backupBitmap != null) {
            if (!processing) {
                processing = true;
                startRedoFillRecord(pickedColor);
            }
        }
    }

    /**
     * Returns a mutable copy, so changes by the caller do not reach the view.
     */
    public Bitmap getFinalBitmap() {
        return bitmap.copy(bitmap.getConfig(), true);
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
        if (enabled) {
            setOnTouchListener(this);
        } else {
            setOnTouchListener(null);
        }
    }

    /**
     * Affects only fills run after this call. Recorded fills replay from stored points.
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Moves the pivot to the gesture's starting focus without a jump, then translates by the focus
     * movement. It scales by the gesture factor, clamped to [minScale, maxScale]: scaleX 7 times
     * 1.5 gives 10.5, clamped to 8. updateScale then keeps brush and cursor sizes constant on
     * screen.
     */
    private void applyTransform(View v, TransformParams p) {
        setPivotKeepPosition(v, p.pivotX, p.pivotY);
        translateView(v, p.translateX, p.translateY);
        float scale = Math.max(p.minScale, Math.min(p.maxScale, v.getScaleX()
                * p.scaleFactor));
        v.setScaleX(scale);
        v.setScaleY(scale);
        updateScale(scale);
        invalidate();
    }

    public int getOffset() {
        return offset;
    }

    /**
     * CompositeDisposable.clear disposes each fill observer, so a fill still running delivers no
     * result to it.
     */
    public void clearDisposables() {
        fillDisposables.clear();
        redoFillDisposables.clear();
    }

    /**
     * Each count is the number of entries that undo or redo could still apply.
     */
    public interface UndoRedoListener {
        void onUndoStateChanged(boolean isUndoAvailable, int count);

        void onRedoStateChanged(boolean isRedoAvailable, int count);
    }

    /**
     * onTouchAction receives the raw action of every single-pointer event. onActionPerformed
     * receives the mode after a history change, or 5 when a lasso is closed.
     */
    public interface EraserActionListener {
        void onTouchAction(int action);

        void onActionPerformed(int actionType);
    }

    /**
     * Values for one transform step, built fresh on each gesture update.
     */
    private static class TransformParams {
        float scaleFactor;
        float translateX;
        float translateY;
        float pivotX;
        float pivotY;
        float minScale;
        float maxScale;
    }

    /**
     * Records the focus point and span vector when a gesture begins. Each update then measures
     * translation from that starting focus and applies it through applyTransform.
     */
    private class TransformGestureHandler extends
            TransformDetector.TransformListener {
        // Starting parameters for the gesture
        private float startX;
        private float startY;
        private final Vector2D rotation = new Vector2D();

        @Override
        public boolean onGestureBegin(View view, TransformDetector detector) {
            startX = detector.getFocusX();
            startY = detector.getFocusY();
            rotation.set(detector.getCurrentSpanVector());
            return true;
        }

        @Override
        public boolean onGestureUpdate(View view, TransformDetector detector) {
            TransformParams p = new TransformParams();
            // A factor of 1 leaves the scale unchanged when scaling is off. The same holds for
            // zero translation when translating is off.
            p.scaleFactor = scaleEnabled ? detector.getScaleFactor() : 1f;

            if (rotateEnabled) {
                Vector2D.angleBetween(rotation, detector.getCurrentSpanVector());
            }

            p.translateX = translateEnabled ? detector.getFocusX() - startX : 0;
            p.translateY = translateEnabled ? detector.getFocusY() - startY : 0;
            p.pivotX = startX;
            p.pivotY = startY;
            p.minScale = minScale;
            p.maxScale = maxScale;
            applyTransform(view, p);
            return false;
        }
    }
}
