/*
 * Builds a photo mosaic behind the edited image. onCreate decodes the image at
 * AppConstants.editedFilePath and takes the tile paths from BbpFinalActivity.imagePaths.
 * rebuildMosaic then turns each tile image into a square thumbnail, draws a grid of randomly
 * chosen tiles on a 1000x1000 canvas, sets it as the background of mainLayout and shows the image
 * on top at 0.8 alpha. The seek bar drives either the image alpha or the tile grid, whichever tool
 * was picked last, and a gallery pick replaces the tile set. Next captures the layout, scales it
 * to the source size, writes it as PNG and passes it to the static callback, while back writes
 * BbpFinalActivity.pendingBitmap instead. Both saves run on an RxJava io thread and finish the
 * activity on the main thread.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.sangcomz.fishbun.FishBun;
import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import app.config.AppConstants;

import org.jetbrains.annotations.NotNull;

import listeners.BitmapOutputListener;

public class MosaicActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * One thumbnail per tile image, each tileSize pixels square. The list is cleared and refilled
     * whenever the tile set or the size changes, because createMosaic draws the thumbnails at
     * their stored size.
     */
    private final ArrayList<Bitmap> tileBitmaps = new ArrayList<>();
    /**
     * Paths of the tile images; it starts as the list from BbpFinalActivity.imagePaths and is
     * replaced by a gallery pick.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * The two save flows are kept in separate groups; clearing both in onDestroy disposes their
     * observers, so a save that ends later calls back into nothing.
     */
    private final CompositeDisposable bitmapDisposables = new CompositeDisposable();
    private final CompositeDisposable saveDisposables = new CompositeDisposable();

    private ImageView mainImage, galleryButton, opacityButton, sizeButton;
    /**
     * Static, so it outlives each instance; whoever sets it receives the mosaic bitmap from Next.
     */
    public static BitmapOutputListener callback;

    private AppUtils appUtils;
    /**
     * Source image; later only its width and height are used, as the output size of the Next save.
     */
    private Bitmap sourceBitmap;
    private AdView bannerAd;

    private CardView seekBarLayout;
    private RelativeLayout mainLayout;
    public AppCompatSeekBar seekBar;

    /**
     * Tiles per row and per column, and the tile edge in pixels; the defaults of 20 x 50 fill the
     * 1000px canvas exactly. onProgressChanged changes the two together.
     */
    private int tileCount = 20, tileSize = 50;
    /**
     * Chooses what the seek bar drives: true means image alpha, false means tile grid.
     */
    private boolean opacityMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mosaic);
        appUtils = new AppUtils(this);
        appUtils.logModuleEvent("Mosaic Activity");

        mainLayout = findViewById(R.id.relativeMain);
        mainImage = findViewById(R.id.imageViewMain);
        seekBar = findViewById(R.id.seekBar);
        galleryButton = findViewById(R.id.imageViewGallery);
        opacityButton = findViewById(R.id.imageViewOpacity);
        sizeButton = findViewById(R.id.imageViewSize);

        ImageView backButton = findViewById(R.id.imageViewBack);
        CardView nextButton = findViewById(R.id.cardViewNext);
        seekBarLayout = findViewById(R.id.cardViewSeekBar);

        backButton.setOnClickListener(view -> onBackClicked(view));
        seekBar.setOnSeekBarChangeListener(this);

        // File.getPath returns the path as it was given, so this only checks that editedFilePath
        // is not empty.
        String path = new File(AppConstants.editedFilePath).getPath();
        if (!path.isEmpty()) {
            Bitmap bitmap = null;
            try {
                // Any decode failure, including running out of memory, leaves bitmap null and ends
                // in the toast below.
                bitmap = BitmapFactory.decodeFile(path);
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                // Kept only for its dimensions; the view shows the decoded bitmap itself.
                sourceBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
                mainImage.setImageBitmap(bitmap);
            } else {
                appUtils.showToast(getString(R.string.image_invalid));
                finish();
            }
        } else {
            appUtils.showToast(getString(R.string.image_invalid));
            finish();
        }

        // The list object is shared with BbpFinalActivity, not copied.
        imagePaths = BbpFinalActivity.imagePaths;
        rebuildMosaic();

        nextButton.setOnClickListener(view -> onNextClicked(view));
        galleryButton.setOnClickListener(view -> onGalleryClicked(view));
        opacityButton.setOnClickListener(view -> onOpacityClicked(view));
        sizeButton.setOnClickListener(view -> onSizeClicked(view));

        loadBanner();
    }

    /**
     * Draws tileCount rows by tileCount columns, each cell at (column * tileSize, row * tileSize),
     * with a tile chosen at random among the first imagePaths.size() thumbnails. The canvas is
     * always 1000px square, so when 1000 is not a multiple of tileCount the last strip stays
     * transparent: 15 tiles of 66px cover 990px. Any exception or out-of-memory error leaves the
     * previous background.
     */
    private void createMosaic() {
        try {
            Bitmap bitmap = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
            Random random = new Random();
            Canvas mosaicCanvas = new Canvas(bitmap);
            for (int i = 0; i < tileCount; i++) {
                for (int j = 0; j < tileCount; j++) {
                    Bitmap tileBitmap = tileBitmaps.get(random.nextInt(imagePaths.size()));
                    mosaicCanvas.drawBitmap(tileBitmap, j * tileSize, i * tileSize, null);
                }
            }
            mainLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures while building the mosaic are caught apart from the alpha step, so the image is
     * still dimmed to 0.8 when no mosaic could be built.
     */
    private void rebuildMosaic() {
        try {
            loadThumbnails();
            createMosaic();
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
        try {
            mainImage.setAlpha(0.8f);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
    }

    private void onBackClicked(View view) {
        saveAndExit();
    }

    /**
     * resetIconColors hides the seek bar card and resets the icon tints first; then mainLayout is
     * captured at its current width and height and handed to the save.
     */
    private void onNextClicked(View view) {
        try {
            resetIconColors();
            Bitmap bm = appUtils.captureViewBitmap(mainLayout, mainLayout.getWidth(), mainLayout.getHeight());
            saveResultBitmap(bm);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * The picked images come back in onActivityResult.
     */
    private void onGalleryClicked(View view) {
        openGallery();
        resetIconColors();
        galleryButton.setColorFilter(ContextCompat.getColor(this, R.color.pink));
    }

    /**
     * From now on the seek bar sets the image alpha.
     */
    private void onOpacityClicked(View view) {
        opacityMode = true;
        resetIconColors();
        opacityButton.setColorFilter(ContextCompat.getColor(this, R.color.pink));
        seekBarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * From now on the seek bar sets the tile grid size.
     */
    private void onSizeClicked(View view) {
        opacityMode = false;
        resetIconColors();
        sizeButton.setColorFilter(ContextCompat.getColor(this, R.color.pink));
        seekBarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Acts like the back icon: it saves pendingBitmap and leaves. super is not called, so only the
     * save observer finishes the activity.
     */
    @Override
    public void onBackPressed() {
        saveAndExit();
    }

    /**
     * Observer for saveAndExit. Success closes the dialog and finishes; an error only shows a
     * toast and keeps the activity open.
     */
    private DisposableObserver<Boolean> createExitObserver() {
        return new DisposableObserver<Boolean>() {
            @Override
            public void onNext(@NonNull Boolean aBoolean) {
                appUtils.dismissProgressDialog();
                finish();
            }

            @Override
            public void onError(@NonNull Throwable e) {
                appUtils.dismissProgressDialog();
                appUtils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Observer for the Next save. A recycled bitmap closes the dialog but neither calls the
     * callback nor finishes. A null from saveScaledImage reaches onError, because RxJava 3 turns a
     * null returned from map into a NullPointerException.
     */
    private DisposableObserver<Bitmap> createBitmapObserver() {
        return new DisposableObserver<Bitmap>() {
            @Override
            public void onNext(@NotNull Bitmap bitmap) {
                appUtils.dismissProgressDialog();
                if (!bitmap.isRecycled()) {
                    if (callback != null) {
                        callback.onBitmapOutput(bitmap);
                    }
                    finish();
                }
            }

            @Override
            public void onError(@NotNull Throwable e) {
                appUtils.dismissProgressDialog();
                appUtils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onComplete() {
            }
        };
    }

    private Observable<Boolean> saveImageObservable() {
        // Observable.just(true) only gives map a trigger; the work runs on whatever scheduler the
        // subscriber chooses.
        return Observable.just(true).map(event -> saveOriginalImage(event));
    }

    private Observable<Bitmap> scaleAndSaveObservable(final Bitmap finalBitmap) {
        return Observable.just(true).map(event -> saveScaledImage(finalBitmap, event));
    }

    /**
     * Writes pendingBitmap as PNG to editedFolder + ".png" in the pictures directory. It returns
     * true when nothing is pending or when the write throws IOException, so those cases still lead
     * to finish. PNG is lossless, so the quality value 0 has no effect.
     */
    private Boolean saveOriginalImage(Boolean saveImageEvent) {
        if (BbpFinalActivity.pendingBitmap != null) {
            try {
                String path = appUtils.getPicturesDirPath();
                new File(path, AppConstants.editedFolder + ".png")
                        .createNewFile();
                ByteArrayOutputStream outPutStream = new ByteArrayOutputStream();
                BbpFinalActivity.pendingBitmap
                        .compress(Bitmap.CompressFormat.PNG, 0, outPutStream);
                byte[] byteArray = outPutStream.toByteArray();
                try (FileOutputStream fos = new FileOutputStream(new File(path, AppConstants.editedFolder + ".png"))) {
                    fos.write(byteArray);
                    fos.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Scales the captured bitmap to sourceBitmap's width and height and writes it to the same file
     * that saveOriginalImage uses, replacing its contents. A failed scale or write returns null,
     * which sends the observer to onError.
     */
    private Bitmap saveScaledImage(Bitmap bitmap, Boolean saveImageEvent) {
        Bitmap outputBitmap = null;
        try {
            outputBitmap = Bitmap.createScaledBitmap(bitmap, sourceBitmap.getWidth(),
                    sourceBitmap.getHeight(), true);
            if (outputBitmap != null) {
                try {
                    String path = appUtils.getPicturesDirPath();
                    new File(path, AppConstants.editedFolder + ".png").createNewFile();
                    ByteArrayOutputStream outPutStream = new ByteArrayOutputStream();
                    outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, outPutStream);
                    byte[] byteArray = outPutStream.toByteArray();
                    try (FileOutputStream fos = new FileOutputStream(new File(
                            path, AppConstants.editedFolder + ".png"
                    ))) {
                        fos.write(byteArray);
                        fos.flush();
                    }
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return outputBitmap;
    }

    /**
     * Shows the wait dialog, then scales and writes on the io scheduler and delivers the result to
     * createBitmapObserver on the main thread.
     */
    private void saveResultBitmap(Bitmap result) {
        appUtils.showLoadingDialog(getString(R.string.please_wait));
        DisposableObserver<Bitmap> bitmapProcessor = createBitmapObserver();
        scaleAndSaveObservable(result)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmapProcessor);
        bitmapDisposables.add(bitmapProcessor);
    }

    /**
     * Shows the wait dialog, then writes pendingBitmap on the io scheduler; createExitObserver
     * finishes on the main thread.
     */
    private void saveAndExit() {
        appUtils.showLoadingDialog(getString(R.string.please_wait));
        DisposableObserver<Boolean> saveImageProcessor = createExitObserver();
        saveImageObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(saveImageProcessor);
        saveDisposables.add(saveImageProcessor);
    }

    /**
     * The picker requires 2 to 9 images and preselects the previous choice from
     * BbpFinalActivity.imageUris.
     */
    private void openGallery() {
        FishBun.with(MosaicActivity.this)
                .setImageAdapter(new GlideAdapter())
                .setMaxCount(9)
                .setMinCount(2)
                .setPickerSpanCount(4)
                .setActionBarColor(
                        ContextCompat.getColor(this, R.color.white),
                        ContextCompat.getColor(this, R.color.white_trans),
                        false)
                .setActionBarTitleColor(ContextCompat.getColor(this, R.color.iconColor))
                .setHomeAsUpIndicatorDrawable(ContextCompat.getDrawable(this, R.drawable.ic_back_main))
                .setButtonInAlbumActivity(true)
                .hasCameraInPickerPage(true)
                .setSelectedImages(BbpFinalActivity.imageUris)
                .setReachLimitAutomaticClose(false)
                .setAllViewTitle("Gallery")
                .setActionBarTitle("Gallery")
                .textOnImagesSelectionLimitReached("You can't select any more.")
                .textOnNothingSelected("Please select 2 or more images")
                .startAlbum();
        // The slide animation is applied after FishBun starts its album screen.
        overridePendingTransition(R.anim.anim_slideinleft, R.anim.anim_slideoutleft);
    }

    private void loadBanner() {
        try {
            LinearLayout adContainerView = findViewById(R.id.banner_container);
            bannerAd = new AdView(this);
            bannerAd.setAdUnitId(getString(R.string.banner_google));
            adContainerView.addView(bannerAd);
            AdSize adSize = AppUtils.getAdSize(this);
            bannerAd.setAdSize(adSize);
            bannerAd.loadAd(AppUtils.buildAdRequest());
            bannerAd.setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * An instance method that writes the static field, so the listener is shared by every
     * instance.
     */
    public void setCallback(BitmapOutputListener listener) {
        callback = listener;
    }

    /**
     * Resetting imageUris and imagePaths to new lists means the next MosaicActivity starts with no
     * tiles and the picker with nothing preselected; clearing the disposables drops saves still
     * pending.
     */
    @Override
    protected void onDestroy() {
        try {
            if (bannerAd != null) {
                bannerAd.destroy();
            }
            super.onDestroy();
            appUtils.dismissProgressDialog();
            BbpFinalActivity.imageUris = new ArrayList<>();
            BbpFinalActivity.imagePaths = new ArrayList<>();
            saveDisposables.clear();
            bitmapDisposables.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each path, only the bounds are read first, then the image is decoded at the chosen
     * sample size and ThumbnailUtils center-crops it to a tileSize square. Example: 1600x1200
     * halves to 800x600, 400x300 and 200x150, so inSampleSize is 8. A failure ends the loop,
     * leaving fewer thumbnails than paths.
     */
    private void loadThumbnails() {
        try {
            for (String path : imagePaths) {
                // read bounds only, then pick a power-of-two sample size that brings the image down to about 200px
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int actualWidth = options.outWidth, actualHeight = options.outHeight;
                int desiredWidth = 200, desiredHeight = 200, inSampleSize = 1;
                while (actualWidth > desiredWidth || actualHeight > desiredHeight) {
                    actualWidth /= 2;
                    actualHeight /= 2;
                    inSampleSize *= 2;
                }
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = inSampleSize;
                Bitmap bitmap = BitmapFactory.decodeFile(path, decodeOptions);
                tileBitmaps.add(ThumbnailUtils.extractThumbnail(bitmap, tileSize, tileSize));
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with request code 27 and a non-null intent is handled; the picked URIs
        // are read from the "intent_path" extra.
        if (resultCode == RESULT_OK && requestCode == 27 && data != null) {
            ArrayList<Uri> imageList = data.getParcelableArrayListExtra("intent_path");
            ArrayList<String> paths = new ArrayList<>();
            if (imageList != null && imageList.size() > 0) {
                for (int i = 0; i < imageList.size(); i++) {
                    try {
                        // A URI whose conversion throws is skipped, so paths can end up shorter
                        // than imageList.
                        paths.add(AppUtils.getPathFromUri(this, imageList.get(i)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // If no path was resolved, the current tiles and the current selection stay.
            if (!AppUtils.isEmptyList(paths)) {
                tileBitmaps.clear();
                // Kept so that the next openGallery call preselects these images.
                BbpFinalActivity.imageUris = imageList;
                imagePaths = paths; //list of paths
                rebuildMosaic();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pauses the banner with the activity; onResume resumes it.
     */
    @Override
    public void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    /**
     * Shared reset before each tool: it hides the seek bar card and gives all three tool icons the
     * default tint, after which callers tint the chosen one pink.
     */
    private void resetIconColors() {
        seekBarLayout.setVisibility(View.GONE);
        galleryButton.setColorFilter(ContextCompat.getColor(this, R.color.iconColor));
        opacityButton.setColorFilter(ContextCompat.getColor(this, R.color.iconColor));
        sizeButton.setColorFilter(ContextCompat.getColor(this, R.color.iconColor));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // In size mode this only records the new grid; the tiles are rebuilt once, on release, in
        // onStopTrackingTouch. Example: progress 50 gives 15 tiles of 1000/15 = 66px, and progress
        // 0 gives 5 tiles of 200px.
        if (!opacityMode) {
            // tiles per row from the progress; each tile fills its share of the 1000px canvas
            tileCount = (progress / 5) + 5;
            tileSize = 1000 / tileCount;
        } else {
            try {
                // Alpha is progress / 100, so progress 40 gives 0.4 and progress 100 is fully
                // opaque.
                mainImage.setAlpha(progress / 100f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Thumbnails are rebuilt at the new tileSize before drawing, since the stored ones keep
        // the old size.
        if (!opacityMode) {
            tileBitmaps.clear();
            loadThumbnails();
            createMosaic();
        }
    }

}
