/*
 * Lets the user erase parts of the photo stored at AppConstants.autoErasePath over a switchable
 * backdrop, then saves the edited bitmap as a PNG and finishes with a result code. onCreate sizes
 * the work area and posts InitBackgroundTask, which shows the first backdrop and calls
 * loadSourceBitmap. That method decodes the file and scales it on a worker thread; when the
 * please-wait dialog is dismissed, setupEraserView installs the EraserImageView, a tinted overlay
 * and a ShaderOverlayView. Tool buttons go through onClick and onToolSelected, which switch the
 * eraser view's mode, touch handling and seek bar panels. The Next button takes the final bitmap
 * and saves it off the main thread through RxJava before the result is set.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import app.config.AppConstants;

import app.eraser.EraserImageView;
import app.eraser.DimensionUtils;
import app.eraser.ZoomTouchListener;
import app.eraser.ShaderOverlayView;

import org.jetbrains.annotations.NotNull;

/**
 * Serves as the click listener for every tool button. eraserView is created in onCreate but is
 * only attached to the layout once setupEraserView runs.
 */
public class BbpEraserActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Full-size copy of the current backdrop drawable, replaced together with the scaled image in
     * backgroundImage by InitBackgroundTask and changeBackground. Because it is public and static,
     * it can be reached without the activity instance and keeps its last value after the activity
     * ends.
     */
    public static Bitmap backgroundBitmap;
    /**
     * Repeating shader that createPatternBitmap builds from the photo scaled to viewWidth by
     * viewHeight, so each tile covers the work area; it is replaced on every setup.
     */
    public static BitmapShader tileShader;
    /**
     * Holds the save observer so onDestroy can dispose of it and no result callback runs after the
     * activity is gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private TextView undoCounter;
    private TextView redoCounter;
    private ImageView autoButton;
    private ImageView eraserButton;
    private ImageView restoreButton;
    private ImageView zoomButton;
    private ImageView backgroundImage;
    private ImageView undoButton;
    private ImageView redoButton;
    private ImageView backgroundButton;
    private RelativeLayout mainLayout;
    private RelativeLayout seekbarLayout;
    private LinearLayout autoSeekbarLayout;
    private LinearLayout eraserSeekbarLayout;
    private EraserImageView eraserView;
    /**
     * Work-area size in pixels, set in onCreate to the full screen width and the screen height
     * minus DimensionUtils.dpToPx(this, 150). The photo, the backdrops and the tile shader are all
     * scaled to it.
     */
    private int viewHeight;
    private int viewWidth;
    /**
     * Set from the eraser view when Next is pressed. If that call throws, the field is left as it
     * was, and a null value makes saveResultToFile return no path.
     */
    private Bitmap resultBitmap = null;
    private AppCompatSeekBar offsetSeekBar;
    private AppCompatSeekBar autoSeekBar;
    private AppUtils progressHelper;
    /**
     * Which backdrop is showing, from 1 to 5: 1 is tbg and 2 to 5 are tbg1 to tbg4.
     * changeBackground advances it in a cycle.
     */
    private int backgroundIndex = 1;
    /**
     * Decoded photo. The worker thread replaces it with a scaled copy, and it is then handed to
     * the eraser view.
     */
    private Bitmap sourceBitmap = null;
    /**
     * Set on the worker thread when scaling fails. The dismiss listener reads it to decide between
     * closing and building the editor.
     */
    private boolean loadFailed = false;
    /**
     * Created in onCreate and placed under the eraser view with a green-tinted copy of the photo;
     * onToolSelected shows it only for the restore tool.
     */
    private ImageView overlayImage;

    /**
     * Each call clears the shown backdrop, loads the next drawable scaled to the work area into
     * backgroundImage, and stores the same drawable at full size in backgroundBitmap. The order
     * runs tbg, tbg1, tbg2, tbg3, tbg4 and back to tbg; for example, index 5 loads tbg and sets
     * the index to 1. An index outside 1 to 5 changes nothing. A null or recycled scaled bitmap
     * leaves backgroundImage empty, but backgroundBitmap is still replaced.
     */
    private void changeBackground() {
        int currentIndex = backgroundIndex;

        if (currentIndex == 1) {
            backgroundIndex = 2;
            // Clearing first means the old backdrop is not left on screen if the new one fails to
            // load.
            this.backgroundImage.setImageBitmap(null);
            Bitmap scaledBackground = DimensionUtils.loadScaledBitmap(this, R.drawable.tbg1, this.viewWidth, this.viewHeight);
            if (scaledBackground != null && !scaledBackground.isRecycled()) {
                this.backgroundImage.setImageBitmap(scaledBackground);
            }
            backgroundBitmap = DimensionUtils.loadBitmap(this, R.drawable.tbg1);
        } else if (currentIndex == 2) {
            backgroundIndex = 3;
            this.backgroundImage.setImageBitmap(null);
            Bitmap scaledBackground = DimensionUtils.loadScaledBitmap(this, R.drawable.tbg2, this.viewWidth, this.viewHeight);
            if (scaledBackground != null && !scaledBackground.isRecycled()) {
                this.backgroundImage.setImageBitmap(scaledBackground);
            }
            backgroundBitmap = DimensionUtils.loadBitmap(this, R.drawable.tbg2);
        } else if (currentIndex == 3) {
            backgroundIndex = 4;
            this.backgroundImage.setImageBitmap(null);
            Bitmap scaledBackground = DimensionUtils.loadScaledBitmap(this, R.drawable.tbg3, this.viewWidth, this.viewHeight);
            if (scaledBackground != null && !scaledBackground.isRecycled()) {
                this.backgroundImage.setImageBitmap(scaledBackground);
            }
            backgroundBitmap = DimensionUtils.loadBitmap(this, R.drawable.tbg3);
        } else if (currentIndex == 4) {
            backgroundIndex = 5;
            this.backgroundImage.setImageBitmap(null);
            Bitmap scaledBackground = DimensionUtils.loadScaledBitmap(this, R.drawable.tbg4, this.viewWidth, this.viewHeight);
            if (scaledBackground != null && !scaledBackground.isRecycled()) {
                this.backgroundImage.setImageBitmap(scaledBackground);
            }
            backgroundBitmap = DimensionUtils.loadBitmap(this, R.drawable.tbg4);
        } else if (currentIndex == 5) {
            backgroundIndex = 1;
            this.backgroundImage.setImageBitmap(null);
            Bitmap scaledBackground = DimensionUtils.loadScaledBitmap(this, R.drawable.tbg, this.viewWidth, this.viewHeight);
            if (scaledBackground != null && !scaledBackground.isRecycled()) {
                this.backgroundImage.setImageBitmap(scaledBackground);
            }
            backgroundBitmap = DimensionUtils.loadBitmap(this, R.drawable.tbg);
        }
    }

    /**
     * Shows the please-wait dialog, runs saveResultToFile once on the io scheduler and delivers
     * its path to the observer on the main thread. The observer is added to disposables so that
     * onDestroy cancels delivery if the activity ends first.
     */
    private void eraseAndFinish() {
        progressHelper.showLoadingDialog(getString(R.string.please_wait));

        // Create the observer to handle the result
        DisposableObserver<String> observer = createResultObserver();

        createEraseObservable()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(observer);

        // Track the disposable
        disposables.add(observer);
    }

    /**
     * Turns the saved path into the activity result. A non-empty path gives RESULT_OK and an empty
     * one gives RESULT_CANCELED, and both close the activity. Neither intent carries the path or
     * any extra, so the caller learns only the code. Errors, including a null return from the
     * mapper that RxJava reports through onError, leave the activity open with a toast.
     */
    private DisposableObserver<String> createResultObserver() {
        return new DisposableObserver<String>() {
            @Override
            public void onNext(@NotNull String resultPath) {
                progressHelper.dismissProgressDialog();
                try {
                    Intent resultIntent = new Intent();
                    if (!resultPath.equalsIgnoreCase("")) {
                        setResult(RESULT_OK, resultIntent);
                    } else {
                        setResult(RESULT_CANCELED, resultIntent);
                    }
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Intent fallbackIntent = new Intent();
                    setResult(RESULT_CANCELED, fallbackIntent);
                    finish();
                }
            }

            @Override
            public void onComplete() {
                // No-op for single operation
            }

            @Override
            public void onError(@NotNull Throwable e) {
                // The dialog is dismissed before the toast so the user can try Next again.
                progressHelper.dismissProgressDialog();
                progressHelper.showToast(getString(R.string.something_went_wrong));
            }
        };
    }

    /**
     * Observable.just emits a single TRUE, so the mapper and the file write run exactly once per
     * subscription; the emitted value only serves to trigger saveResultToFile.
     */
    private Observable<String> createEraseObservable() {
        return Observable.just(Boolean.TRUE)
                .map(this::saveResultToFile);
    }


    /**
     * Decodes the file as ARGB_8888 on the main thread and closes with a toast when decoding
     * returns null or throws, including on OutOfMemoryError. Scaling then moves to a new thread.
     * The dismiss listener set afterwards builds the editor once that thread dismisses the
     * please-wait dialog.
     */
    private void loadSourceBitmap() {
        this.loadFailed = false;
        this.progressHelper.showLoadingDialog(this.getString(R.string.please_wait));
        String imagePath = AppConstants.autoErasePath;
        String localPath = new File(imagePath).getPath();
        // An empty path skips decoding and leaves sourceBitmap as it was; a null sourceBitmap then
        // makes the size check in scaleSourceBitmap throw, which sets loadFailed.
        if (!localPath.isEmpty()) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // decodeFile returns null for a missing or unreadable file instead of throwing, so
                // the null check handles that case.
                Bitmap decoded = BitmapFactory.decodeFile(localPath, options);
                if (decoded == null) {
                    progressHelper.showToast(getString(R.string.something_went_wrong));
                    finish();
                    return;
                }
                sourceBitmap = decoded;
            } catch (OutOfMemoryError | Exception e) {
                e.printStackTrace();
                progressHelper.showToast(getString(R.string.something_went_wrong));
                finish();
                return;
            }
        }
        new Thread(this::scaleSourceBitmap).start();
        progressHelper.progressDialog
                .setOnDismissListener(this::onLoadDialogDismissed);
    }

    /**
     * Looks up every control, sends all tool buttons to onClick and wires the four seek bars. The
     * back arrow finishes without calling setResult, so the caller gets RESULT_CANCELED with no
     * data.
     */
    private void bindViews() {
        this.undoCounter = findViewById(R.id.tv_undo_counter);
        this.redoCounter = findViewById(R.id.tv_redo_counter);
        ImageView backImage = findViewById(R.id.imageViewBack);
        this.backgroundImage = findViewById(R.id.tbg_img);
        this.backgroundButton = findViewById(R.id.imageViewBackground);
        this.undoButton = findViewById(R.id.iv_undo);
        this.redoButton = findViewById(R.id.iv_redo);
        this.eraserButton = findViewById(R.id.imageViewEraser);
        this.autoButton = findViewById(R.id.imageViewAuto);
        this.restoreButton = findViewById(R.id.imageViewRestore);
        this.zoomButton = findViewById(R.id.imageViewZoom);
        CardView nextCard = findViewById(R.id.cardViewNext);
        this.mainLayout = findViewById(R.id.main_rel);
        this.seekbarLayout = findViewById(R.id.rl_seekbar);
        this.seekbarLayout = findViewById(R.id.rl_seekbar);
        this.autoSeekbarLayout = findViewById(R.id.ll_seekbar_auto);
        this.eraserSeekbarLayout = findViewById(R.id.ll_seekbar);
        this.backgroundButton.setOnClickListener(this);
        nextCard.setOnClickListener(this);
        this.undoButton.setOnClickListener(this);
        this.redoButton.setOnClickListener(this);
        this.autoButton.setOnClickListener(this);
        this.eraserButton.setOnClickListener(this);
        this.restoreButton.setOnClickListener(this);
        this.zoomButton.setOnClickListener(this);
        this.offsetSeekBar = findViewById(R.id.sb_seek_offset);
        AppCompatSeekBar sizeSeekBar = findViewById(R.id.sb_size);
        this.autoSeekBar = findViewById(R.id.sb_auto);
        AppCompatSeekBar thresholdSeekBar = findViewById(R.id.sb_threshold);
        // A single listener serves both the offset bar and the auto bar, so both drive the same
        // eraser offset.
        SeekOffsetListener offsetListener = new SeekOffsetListener();
        this.offsetSeekBar.setOnSeekBarChangeListener(offsetListener);
        this.autoSeekBar.setOnSeekBarChangeListener(offsetListener);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (BbpEraserActivity.this.eraserView != null) {
                    // The radius is progress plus 2, so progress 0 gives the smallest brush, with
                    // radius 2.
                    BbpEraserActivity.this.eraserView.setRadius(progress + 2);
                    BbpEraserActivity.this.eraserView.invalidate();
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            // Applied only when the drag ends, so the fill runs once per drag rather than at every
            // step. The threshold is progress plus 10; for example, progress 25 gives 35.
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (BbpEraserActivity.this.eraserView != null) {
                    BbpEraserActivity.this.eraserView.setThreshold(seekBar.getProgress() + 10);
                    BbpEraserActivity.this.eraserView.fillAtPickedColor();
                }
            }
        });
        backImage.setOnClickListener(BbpEraserActivity.this::onBackClicked);
    }

    /**
     * Compresses resultBitmap to PNG in memory, writes the bytes to the pictures directory as
     * AppConstants.autoEraseFolder plus ".png", and returns that path. A null or recycled bitmap
     * returns null, because imagePath is only set inside the check.
     */
    private String saveResultToFile(Boolean flag) {
        String imagePath = null;
        try {
            if (this.resultBitmap != null && !this.resultBitmap.isRecycled()) {
                try {
                    String mediaPath = this.progressHelper.getPicturesDirPath();
                    File eraserFile = new File(mediaPath, AppConstants.autoEraseFolder + ".png");
                    imagePath = eraserFile.getPath();
                    // createNewFile does nothing if the file already exists. The FileOutputStream
                    // below truncates the file, so a repeat save overwrites the earlier image.
                    eraserFile.createNewFile();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 does not change the output.
                    this.resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] bitmapdata = stream.toByteArray();
                    // try-with-resources closes the stream even if the write throws.
                    try (FileOutputStream fos = new FileOutputStream(eraserFile)) {
                        fos.write(bitmapdata);
                        fos.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // No path for a failed write: the result observer then tells the error and
                    // the eraser stays open.
                    imagePath = null;
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return imagePath;
    }

    /**
     * Runs on a worker thread. The image is rescaled when either side is larger than the work area
     * or both sides are smaller. For a 1080 by 1800 area, 2000 by 1500 and 800 by 1000 are
     * rescaled, while 1080 by 1000 is kept because its width fits exactly. Any failure sets
     * loadFailed. In every case the dialog is dismissed at the end, which fires the listener that
     * finishes setup.
     */
    private void scaleSourceBitmap() {
        try {
            if (this.sourceBitmap.getWidth() > this.viewWidth || this.sourceBitmap.getHeight() > this.viewHeight || (this.sourceBitmap.getWidth() < this.viewWidth && this.sourceBitmap.getHeight() < this.viewHeight)) {
                this.sourceBitmap = DimensionUtils.scaleBitmap(this.sourceBitmap, this.viewWidth, this.viewHeight);
            }
            if (this.sourceBitmap == null) {
                this.loadFailed = true;
            }
            Thread.sleep(100);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
            this.loadFailed = true;
            progressHelper.dismissProgressDialog();
        }
        this.progressHelper.dismissProgressDialog();
    }

    /**
     * Called when the load dialog closes. A failed load shows a toast and finishes; otherwise the
     * editor is built.
     */
    private void onLoadDialogDismissed(DialogInterface dialog) {
        if (this.loadFailed) {
            Toast.makeText(this, this.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupEraserView();
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Sets the icon and the enabled state, and colours both the icon and its count pink when
     * enabled or iconColor when not. Because it changes views, callers reach it through
     * updateCounterAndButton on the UI thread. Errors are only logged.
     */
    private void setCounterButtonState(ImageView imageView, int drawableId, boolean enabled, TextView counter, int value) {
        try {
            imageView.setImageResource(drawableId);
            imageView.setEnabled(enabled);
            int buttonTint = ContextCompat.getColor(this.getApplicationContext(), enabled ? R.color.pink : R.color.iconColor);
            imageView.setColorFilter(buttonTint);
            counter.setText(String.valueOf(value));
            int textColor = ContextCompat.getColor(this.getApplicationContext(), enabled ? R.color.pink : R.color.iconColor);
            counter.setTextColor(textColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the editor once the photo is ready. The eraser view gets the photo, the overlay gets
     * a green-tinted copy, and a ShaderOverlayView that fills the parent layout is linked to the
     * eraser view. mainLayout is emptied and its scale reset to 1, then the overlay and the eraser
     * view are added in that order, so the eraser view draws on top. The eraser starts with touch
     * off and mode 0. Nothing happens if sourceBitmap is null.
     */
    private void setupEraserView() {
        if (this.sourceBitmap != null) {
            this.eraserView.setImageBitmap(this.sourceBitmap);
            
            // Create the pattern bitmap and set it to the overlay ImageView
            Bitmap patternBitmap = createPatternBitmap(this.sourceBitmap);
            this.overlayImage.setImageBitmap(patternBitmap);
            
            this.eraserView.setTouchEnabled(false);
            this.eraserView.setMODE(0);
            this.eraserView.invalidate();
            RelativeLayout parentRel = findViewById(R.id.main_rel_parent);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parentRel.getLayoutParams();
            ShaderOverlayView shaderView = new ShaderOverlayView(this);
            RelativeLayout.LayoutParams shaderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            shaderView.setLayoutParams(shaderParams);
            parentRel.addView(shaderView);
            this.eraserView.setShaderView(shaderView);
            this.mainLayout.removeAllViews();
            this.mainLayout.setScaleX(1.0f);
            this.mainLayout.setScaleY(1.0f);
            this.mainLayout.addView(this.overlayImage);
            this.mainLayout.addView(this.eraserView);
            // Reapplying the parent's own layout params requests a new layout pass now that the
            // shader view has been added.
            parentRel.setLayoutParams(params);
            this.eraserView.invalidate();
            this.overlayImage.setVisibility(View.VISIBLE);
            // Both callbacks pass their flag and count through to updateCounterAndButton, which
            // greys out and disables the button when the flag is false.
            this.eraserView.setUndoRedoListener(new EraserImageView.UndoRedoListener() {
                public void onUndoStateChanged(boolean canUndo, int undoCount) {
                    if (canUndo) {
                        updateCounterAndButton(undoCounter, undoCount, undoButton, R.drawable.ic_undo, true);
                    } else {
                        updateCounterAndButton(undoCounter, undoCount, undoButton, R.drawable.ic_undo, false);
                    }
                }

                public void onRedoStateChanged(boolean canRedo, int redoCount) {
                    if (canRedo) {
                        updateCounterAndButton(redoCounter, redoCount, redoButton, R.drawable.ic_redo, true);
                    } else {
                        updateCounterAndButton(redoCounter, redoCount, redoButton, R.drawable.ic_redo, false);
                    }
                }
            });
            this.sourceBitmap.recycle();
            // Action 0 hides the seek bar panel and action 1 shows it, with the change posted to
            // the UI thread; other actions change nothing.
            this.eraserView.setActionListener(new EraserImageView.EraserActionListener() {
                private void updateToolbarVisibility(int action) {
                    if (action == 0) {
                        seekbarLayout.setVisibility(View.GONE);
                    }
                    if (action == 1) {
                        seekbarLayout.setVisibility(View.VISIBLE);
                    }
                }

                public void onTouchAction(int action) {
                    runOnUiThread(() -> updateToolbarVisibility(action));
                }

                public void onActionPerformed(int action) {
                    // Posts an empty task, so a performed action has no visible effect here.
                    runOnUiThread(BbpEraserActivity::noOp);
                }
            });
        }
    }

    /**
     * Returns a same-size copy of the image with a green layer at alpha 80 (80/255, about 31
     * percent opacity) painted over the whole canvas; this copy is used as the overlay. As a side
     * effect, it replaces the static tileShader with a repeating shader built from a copy of the
     * image scaled to the work area.
     */
    public Bitmap createPatternBitmap(Bitmap sourceBitmap) {
        // First create a bitmap from the image drawn on a Canvas
        Bitmap target = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
        Canvas canvas = new Canvas(target);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(sourceBitmap, 0, 0, null);

        // Create a BitmapShader from the drawn image
        tileShader = new BitmapShader(DimensionUtils.scaleBitmap(target, viewWidth, viewHeight),
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        // Create a bitmap for the tinted preview
        Bitmap patternedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());

        // Draw the image and a translucent green tint over it
        Canvas shaderCanvas = new Canvas(patternedBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setAlpha(80);
        shaderCanvas.drawBitmap(sourceBitmap, 0, 0, null);
        shaderCanvas.drawPaint(paint);

        return patternedBitmap;
    }

    /**
     * Each select method greys all five tool icons through resetToolColors and then tints its own
     * icon pink, so exactly one tool looks active.
     */
    public void selectAutoTool() {
        resetToolColors();
        this.autoButton.setColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.pink));
    }

    public void selectBackgroundTool() {
        resetToolColors();
        this.backgroundButton.setColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.pink));
    }

    public void selectEraserTool() {
        resetToolColors();
        this.eraserButton.setColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.pink));
    }

    public void selectRestoreTool() {
        resetToolColors();
        this.restoreButton.setColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.pink));
    }

    public void selectZoomTool() {
        resetToolColors();
        this.zoomButton.setColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.pink));
    }

    /**
     * Posts the update to the UI thread, so it can be called from the worker threads that run undo
     * and redo.
     */
    public void updateCounterAndButton(final TextView counter, final int value, final ImageView btn, final int drawableRes, final boolean enabled) {
        runOnUiThread(() -> setCounterButtonState(btn, drawableRes, enabled, counter, value));
    }

    public void resetToolColors() {
        this.autoButton.setColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.iconColor));
        this.eraserButton.setColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.iconColor));
        this.restoreButton.setColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.iconColor));
        this.zoomButton.setColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.iconColor));
        this.backgroundButton.setColorFilter(ContextCompat.getColor(this.getApplicationContext(), R.color.iconColor));
    }

    /**
     * Sets up the panels for the chosen tool. Auto and eraser load offset plus 100 into the auto
     * bar, and restore loads it into the offset bar; when the progress changes, SeekOffsetListener
     * sets the same offset back (offset 20 gives progress 120, and 120 minus 100 is 20). Auto
     * shows its own panel, eraser shows the eraser panel, restore and zoom hide both, and
     * background leaves them as they are.
     */
    public void onToolSelected(int toolId) {
        if (toolId == R.id.imageViewAuto) {
            this.autoSeekBar.setProgress(this.eraserView.getOffset() + 100);
            this.autoSeekbarLayout.setVisibility(View.VISIBLE);
            this.eraserSeekbarLayout.setVisibility(View.GONE);
            selectAutoTool();
        }
        if (toolId == R.id.imageViewEraser) {
            this.autoSeekBar.setProgress(this.eraserView.getOffset() + 100);
            this.eraserSeekbarLayout.setVisibility(View.VISIBLE);
            this.autoSeekbarLayout.setVisibility(View.GONE);
            selectEraserTool();
        }
        if (toolId == R.id.imageViewRestore) {
            this.offsetSeekBar.setProgress(this.eraserView.getOffset() + 100);
            this.autoSeekbarLayout.setVisibility(View.GONE);
            this.eraserSeekbarLayout.setVisibility(View.GONE);
            selectRestoreTool();
        }
        if (toolId == R.id.imageViewZoom) {
            this.autoSeekbarLayout.setVisibility(View.GONE);
            this.eraserSeekbarLayout.setVisibility(View.GONE);
            selectZoomTool();
        }
        if (toolId == R.id.imageViewBackground) {
            selectBackgroundTool();
        }
        // The tinted overlay is visible only while restore is the selected tool.
        if (toolId == R.id.imageViewRestore) {
            this.overlayImage.setVisibility(View.VISIBLE);
        } else {
            this.overlayImage.setVisibility(View.GONE);
        }
        if (toolId != R.id.imageViewZoom) {
            // Zoom is skipped, so mainLayout's current horizontal scale is passed on only when a
            // non-zoom tool is chosen.
            this.eraserView.updateScale(this.mainLayout.getScaleX());
        }
    }

    public void onBackPressed() {
        if (this.eraserView != null) {
            this.eraserView.clearDisposables();
        }
        Intent resultIntent = new Intent();
        // Back always reports "no" with RESULT_CANCELED, whatever was erased. The result is set
        // before super finishes the activity, so it reaches the caller.
        resultIntent.putExtra("isEraseApplied", "no");
        setResult(RESULT_CANCELED, resultIntent);
        super.onBackPressed();
        finish();
    }

    /**
     * Handles clicks only once eraserView exists. The drawing tools turn eraser touch on, remove
     * the zoom listener from mainLayout and set mode 2 for auto, 1 for eraser or 4 for restore.
     * Zoom does the reverse and sets mode 0.
     */
    @SuppressLint({"ClickableViewAccessibility", "NonConstantResourceId"})
    public void onClick(View view) {
        if (this.eraserView != null) {
            switch (view.getId()) {
                case R.id.cardViewNext:
                    try {
                        // If this throws, resultBitmap keeps its old value; when that value is
                        // null, saving yields no path and the editor stays open.
                        this.resultBitmap = this.eraserView.getFinalBitmap();
                    } catch (Exception | OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    this.eraserView.clearDisposables();
                    eraseAndFinish();
                    return;
                case R.id.imageViewAuto:
                    onToolSelected(R.id.imageViewAuto);
                    this.eraserView.setTouchEnabled(true);
                    this.mainLayout.setOnTouchListener(null);
                    this.eraserView.setMODE(2);
                    this.eraserView.invalidate();
                    return;
                case R.id.imageViewBackground:
                    onToolSelected(R.id.imageViewBackground);
                    changeBackground();
                    return;
                case R.id.imageViewEraser:
                    onToolSelected(R.id.imageViewEraser);
                    this.eraserView.setTouchEnabled(true);
                    this.mainLayout.setOnTouchListener(null);
                    this.eraserView.setMODE(1);
                    this.eraserView.invalidate();
                    return;
                case R.id.imageViewRestore:
                    onToolSelected(R.id.imageViewRestore);
                    this.eraserView.setTouchEnabled(true);
                    this.mainLayout.setOnTouchListener(null);
                    this.eraserView.setMODE(4);
                    this.eraserView.invalidate();
                    return;
                case R.id.imageViewZoom:
                    this.eraserView.setTouchEnabled(false);
                    // ZoomTouchListener on mainLayout handles gestures while eraser touch is off;
                    // choosing a drawing tool removes it again.
                    this.mainLayout.setOnTouchListener(new ZoomTouchListener());
                    onToolSelected(R.id.imageViewZoom);
                    this.eraserView.setMODE(0);
                    this.eraserView.invalidate();
                    return;
                case R.id.iv_redo:
                    new Thread() {
                        public void run() {
                            try {
                                BbpEraserActivity.this.eraserView.redo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            BbpEraserActivity.this.progressHelper.dismissProgressDialog();
                        }
                    }.start();
                    return;
                case R.id.iv_undo:
                    // The dialog is shown before the worker starts, and the worker dismisses it
                    // whether or not undo throws.
                    this.progressHelper.showLoadingDialog(this.getString(R.string.please_wait));
                    new Thread() {
                        public void run() {
                            try {
                                BbpEraserActivity.this.eraserView.undo();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            BbpEraserActivity.this.progressHelper.dismissProgressDialog();
                        }
                    }.start();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Empty target for the performed-action callback.
     */
    public static void noOp() {
    }

    /**
     * Builds the eraser view and the overlay in code before bindViews, then fixes the work-area
     * size and starts from backdrop 1. The first backdrop and photo load run on the main thread
     * roughly 100 ms later through mainLayout.postDelayed.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bbpactivity_eraser);
        this.progressHelper = new AppUtils(this);
        progressHelper.logModuleEvent("Auto Erase Activity");
        this.eraserView = new EraserImageView(this);
        this.overlayImage = new ImageView(this);
        bindViews();
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        this.viewWidth = getResources().getDisplayMetrics().widthPixels;
        this.viewHeight = heightPixels - DimensionUtils.dpToPx(this, 150);
        this.backgroundIndex = 1;
        this.mainLayout.postDelayed(new InitBackgroundTask(), 100);
    }

    /**
     * Recycles both bitmaps, disposes of any pending save so its observer cannot call setResult or
     * finish afterwards, and dismisses any dialog. Errors are logged so that super.onDestroy still
     * runs.
     */
    protected void onDestroy() {
        try {
            if (this.sourceBitmap != null) {
                this.sourceBitmap.recycle();
                this.sourceBitmap = null;
            }
            if (this.resultBitmap != null) {
                this.resultBitmap.recycle();
                this.resultBitmap = null;
            }
            disposables.clear();
            progressHelper.dismissProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The progress dialog is dismissed on every pause; errors are logged so that super.onPause
     * still runs.
     */
    public void onPause() {
        try {
            progressHelper.dismissProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Shows tbg, which matches backgroundIndex 1, scaled to the work area, stores its full-size
     * copy in backgroundBitmap and then starts loadSourceBitmap. An exception or OutOfMemoryError
     * thrown before that call is logged, and the photo is then never loaded.
     */
    class InitBackgroundTask implements Runnable {
        InitBackgroundTask() {
        }

        public void run() {
            try {
                Bitmap scaledBackground = DimensionUtils.loadScaledBitmap(BbpEraserActivity.this, R.drawable.tbg, BbpEraserActivity.this.viewWidth, BbpEraserActivity.this.viewHeight);
                if (scaledBackground != null && !scaledBackground.isRecycled()) {
                    BbpEraserActivity.this.backgroundImage.setImageBitmap(scaledBackground);
                }
                BbpEraserActivity.backgroundBitmap = DimensionUtils.loadBitmap(BbpEraserActivity.this, R.drawable.tbg);
                BbpEraserActivity.this.loadSourceBitmap();
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps progress to an offset of progress minus 100, so progress 0 gives minus 100, 100 gives 0
     * and 150 gives 50. It is applied with a redraw at every step of the drag.
     */
    class SeekOffsetListener implements SeekBar.OnSeekBarChangeListener {
        SeekOffsetListener() {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (BbpEraserActivity.this.eraserView != null) {
                BbpEraserActivity.this.eraserView.setOffset(progress - 100);
                BbpEraserActivity.this.eraserView.invalidate();
            }
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
