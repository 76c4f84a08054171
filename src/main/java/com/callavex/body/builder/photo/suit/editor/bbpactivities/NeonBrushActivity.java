/*
 * Lets the user paint brush strokes over an image, with a chosen color, size and opacity, and then
 * hands the result back. On creation, the image at AppConstants.editedFilePath is compressed
 * through AppUtils, decoded and shown in the PhotoEditorView, and a banner ad is attached. Clicks
 * and seek bar changes are routed to the PhotoEditor, and the color picker updates both the editor
 * and the brushColor field. On Next, the view is captured as a bitmap and written to a PNG on an
 * io thread; back on the main thread it goes to the static callback before the activity finishes.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.ViewType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.config.AppConstants;

import org.jetbrains.annotations.NotNull;

import listeners.BitmapLoadedListener;

public class NeonBrushActivity extends AppCompatActivity implements View.OnClickListener, OnPhotoEditorListener, SeekBar.OnSeekBarChangeListener {

    private PhotoEditorView photoEditorView;
    private PhotoEditor photoEditor;
    private AppUtils utils;
    private Bitmap bitmap;
    private LinearLayout seekBarLayout;
    /**
     * Static, so it is shared by every instance and outlives each one. It must be set before
     * export for the result to be delivered, and onNext reads it once into a local before the null
     * check.
     */
    public static BitmapLoadedListener callback;
    private AdView bannerAd;

    /**
     * Mirrors the color last applied to the editor and seeds the picker's initial color. It starts
     * at red to match the setBrushColor call in initViews.
     */
    private int brushColor = Color.RED;

    // RxJava disposables container to manage all RxJava disposables.
    private final CompositeDisposable disposables = new CompositeDisposable();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neon_brush);
        utils = new AppUtils(this);
        utils.logModuleEvent("NeonBrushActivity");
        initViews();
    }

    /**
     * Clearing the disposables disposes the export observer, so a save that ends after destruction
     * reaches neither the callback nor finish.
     */
    @Override
    protected void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
        // Dispose all pending RxJava disposables to prevent memory leaks.
        disposables.clear();
    }

    @Override
    public void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    /**
     * An instance method that writes the static field, so a listener set through any instance
     * applies to all later exports.
     */
    public void setCallback(BitmapLoadedListener callback) {
        NeonBrushActivity.callback = callback;
    }

    private void initViews() {
        photoEditorView = findViewById(R.id.photoEditorView);
        ImageView imageViewBack = findViewById(R.id.imageViewBack);
        ImageView imageViewUndo = findViewById(R.id.imageViewUndo);
        ImageView imageViewDoodle = findViewById(R.id.imageViewDoodle);
        ImageView imageViewRedo = findViewById(R.id.imageViewRedo);
        CardView cardViewNext = findViewById(R.id.cardViewNext);
        AppCompatSeekBar seekbarOpacity = findViewById(R.id.seekBarOpacity);
        AppCompatSeekBar seekBarSize = findViewById(R.id.seekBarSize);
        seekBarSize.setOnSeekBarChangeListener(this);
        seekbarOpacity.setOnSeekBarChangeListener(this);
        imageViewBack.setOnClickListener(this);
        imageViewUndo.setOnClickListener(this);
        imageViewRedo.setOnClickListener(this);
        cardViewNext.setOnClickListener(this);
        imageViewDoodle.setOnClickListener(this);
        seekBarLayout = findViewById(R.id.linearSeekBrush);
        // The editor must exist before loadSourceImage, which clears its views and sets its source
        // image. The listener registered here drives the seek bar visibility.
        PhotoEditor.Builder builder = new PhotoEditor.Builder(photoEditorView);
        photoEditor = builder.build();
        photoEditor.setOnPhotoEditorListener(this);
        loadSourceImage();
        photoEditor.setBrushColor(Color.RED);
        LinearLayout adViewLayout = findViewById(R.id.banner_container);
        // The ad unit id must be set before loadBanner requests an ad.
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.banner_google));
        adViewLayout.addView(bannerAd);
        loadBanner();
    }

    /**
     * Removal and addition events do nothing here; only the start and stop of a view change toggle
     * the seek bars.
     */
    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
    }

    @Override
    public void onStartViewChangeListener(ViewType viewType) {
        setSeekBarVisible(true);
    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {
        setSeekBarVisible(false);
    }

    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
    }

    // Hides the brush seek bars while a view is being changed (true), shows them otherwise.
    public void setSeekBarVisible(boolean visible) {
        seekBarLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Each case matches a view id registered in initViews; any other id falls to default and
        // does nothing.
        switch (view.getId()) {
            case R.id.imageViewBack:
                finish();
                break;

            case R.id.imageViewRedo:
                photoEditor.redo();
                break;

            case R.id.imageViewUndo:
                photoEditor.undo();
                break;

            case R.id.imageViewDoodle:
                showColorPicker();
                break;

            case R.id.cardViewNext:
                seekBarLayout.setVisibility(View.GONE);
                exportAndFinish();
                break;

            default:
                break;
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is forwarded unchanged, so each seek bar's maximum in the layout bounds the
        // brush size or opacity; progress 40 on seekBarSize sets brush size 40. The null checks
        // guard against a change arriving while photoEditor is unset.
        switch (seekBar.getId()) {
            case R.id.seekBarSize:
                if (photoEditor != null) {
                    photoEditor.setBrushSize(progress);
                }
                break;
            case R.id.seekBarOpacity:
                if (photoEditor != null) {
                    photoEditor.setOpacity(progress);
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void loadSourceImage() {

        // Any exception or OutOfMemoryError is printed and swallowed, leaving the activity open
        // without a source image set.
        try {
            // Removes anything already drawn, so the brush starts on a bare source image.
            photoEditor.clearAllViews();
            String bmpPath = AppConstants.editedFilePath;

            // Builds the base name passed to compressAndSaveImage. "/x/y/pic.jpg" gives "pic";
            // ".png" keeps its leading dot because dotIndex 0 fails the > 0 test; a path with no
            // slash is used whole, since lastIndexOf returns -1 and -1 + 1 is 0.
            String fileName = bmpPath.substring(bmpPath.lastIndexOf('/') + 1);

            int dotIndex = fileName.lastIndexOf(".");
            if (dotIndex > 0) {
                fileName = fileName.substring(0, dotIndex);
            }

            String path = utils.compressAndSaveImage(bmpPath, fileName);

            // An empty path and a failed decode both show the invalid-image toast and finish.
            // bitmap then stays null, so nothing is placed in the source view.
            if (!AppUtils.isEmptyString(path)) {
                Bitmap decoded = BitmapFactory.decodeFile(path);
                if (decoded != null) {
                    // Scaled to its own width and height, so the result keeps the decoded size.
                    bitmap = Bitmap.createScaledBitmap(decoded, decoded.getWidth(), decoded.getHeight(), true);
                } else {
                    utils.showToast(getString(R.string.image_invalid));
                    finish();
                }
            } else {
                utils.showToast(getString(R.string.image_invalid));
                finish();
            }

            if (bitmap != null) {
                photoEditorView.getSource().setImageBitmap(bitmap);
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    private void exportAndFinish() {
        // This dialog is dismissed in the catch below or by the export observer's onNext or
        // onError.
        utils.showLoadingDialog(getString(R.string.please_wait));
        try {
            String dirPath = utils.getPicturesDirPath();
            final String modificationID = AppConstants.editedFolder;
            File mediaFile = new File(dirPath, modificationID + ".png");
            mediaFile.createNewFile();
            // Captures photoEditorView as a bitmap through AppUtils; the file write itself happens
            // later in saveBitmapToFile.
            Bitmap source = AppUtils.getViewBitmap(photoEditorView);
            subscribeExport(source);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            utils.dismissProgressDialog();
            utils.showToast(getString(R.string.something_went_wrong));
        }
    }

    // Writes the bitmap as PNG on a background thread and passes it on unchanged.
    private Bitmap saveBitmapToFile(Bitmap source, Boolean ignored) {
        if (source != null) {
            try {
                String dirPath = utils.getPicturesDirPath();
                File mediaFile = new File(dirPath, AppConstants.editedFolder + ".png");
                mediaFile.createNewFile();

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // PNG is lossless, so quality 0 does not degrade the image. The whole encoding is
                // buffered in memory, then written in one call to a file named after
                // AppConstants.editedFolder; the stream opens without append, replacing any
                // earlier export of that name.
                source.compress(Bitmap.CompressFormat.PNG, 0, bytes);
                byte[] byteArray = bytes.toByteArray();
                FileOutputStream fileOutputStream = new FileOutputStream(mediaFile);
                fileOutputStream.write(byteArray);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (IOException e) {
                // Save failures are ignored; the bitmap is still passed on.
            }
        }
        // A null source is returned as null, which RxJava's map rejects with a
        // NullPointerException, so the observer's onError runs instead of onNext.
        return source;
    }

    // Full RxJava wiring: observable -> subscribeOn(io) -> observeOn(main) -> disposable observer.
    private void subscribeExport(Bitmap source) {
        DisposableObserver<Bitmap> observer = createExportObserver();
        buildExportObservable(source)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        // Keeping the observer in the composite is what lets onDestroy cancel a pending export.
        disposables.add(observer);
    }

    private static void ignoreColorPreview(int newColor) {
        // No-op: the live color preview is unused; the OK listener applies the color.
    }

    /**
     * Bound as the picker's positive button listener. Only selectedColor is used; the dialog and
     * allColors arguments are ignored.
     */
    private void applyBrushColor(DialogInterface dialog, int selectedColor, Integer[] allColors) {
        if (photoEditor != null) {
            photoEditor.setBrushColor(selectedColor);
        }
        brushColor = selectedColor;
    }

    private static void onColorPickCancelled(DialogInterface dialog, int which) {
        // No-op: dismissing the picker leaves the current brush color unchanged.
    }

    private DisposableObserver<Bitmap> createExportObserver() {
        return new DisposableObserver<Bitmap>() {

            @Override
            public void onNext(@NotNull Bitmap bitmap) {
                utils.dismissProgressDialog();
                // A recycled bitmap is not handed on; the dialog is dismissed but the activity
                // stays open.
                if (!bitmap.isRecycled()) {
                    BitmapLoadedListener listener = callback;
                    if (listener != null) {
                        listener.onBitmapLoaded(bitmap);
                    }
                    // Finishes whether or not a listener is set, so the capture is dropped when
                    // callback is null.
                    finish();
                }
            }

            @Override
            public void onError(@NotNull Throwable e) {
                // Errors only dismiss the dialog and show a toast, leaving the activity open so
                // Next can be tried again.
                utils.dismissProgressDialog();
                utils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onComplete() {
            }
        };
    }

    private Observable<Bitmap> buildExportObservable(Bitmap source) {
        // The emitted true only starts the chain. The map runs saveBitmapToFile on the io
        // scheduler chosen in subscribeExport, emits one bitmap, then completes.
        return Observable.just(true)
                .map(ignored -> saveBitmapToFile(source, ignored));
    }

    private void loadBanner() {
        try {
            // Size and request come from AppUtils. Any failure is printed and leaves the banner
            // without an ad.
            AdSize adSize = AppUtils.getAdSize(this);
            bannerAd.setAdSize(adSize);
            bannerAd.loadAd(AppUtils.buildAdRequest());
            bannerAd.setVisibility(View.VISIBLE);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    private void showColorPicker() {
        // Any exception while building or showing the dialog is swallowed, so the tap then has no
        // visible effect.
        try {
            ColorPickerDialogBuilder builder = ColorPickerDialogBuilder
                    .with(this)
                    .setTitle("Choose color");
            // A brushColor of 0 falls back to the textLightIndigo resource color; otherwise the
            // last applied color is shown. Since brushColor starts at red, the fallback only
            // happens after a selection whose value was 0.
            int color = brushColor == 0 ? ContextCompat.getColor(this, R.color.textLightIndigo) : brushColor;
            builder.initialColor(color)
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener(NeonBrushActivity::ignoreColorPreview)
                    .setPositiveButton(getString(R.string.ok), this::applyBrushColor)
                    .setNegativeButton(getString(R.string.cancel), NeonBrushActivity::onColorPickCancelled)
                    .build()
                    .show();
        } catch (Exception e) {
        }
    }

}
