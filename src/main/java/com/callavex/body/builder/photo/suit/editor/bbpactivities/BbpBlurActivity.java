/*
 * Lets the user blur the edited photo and switch an OverlayManager between circle and square modes
 * over it, then saves the composed result. onCreate decodes the image at
 * AppConstants.editedFilePath into the layout background. Once the layout is measured, setupViews
 * builds the OverlayManager and starts the first blur. Blurring, saving and exit saving each do
 * their work on the io scheduler and deliver the result on the main thread. A loading dialog is
 * shown while each runs, and each subscription is held in its own CompositeDisposable until
 * onDestroy. A saved bitmap goes to the static resultListener before the activity finishes.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import app.config.AppConstants;
import app.overlay.OverlayManager;
import listeners.BitmapReadyListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.jetbrains.annotations.NotNull;

public class BbpBlurActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Static, so it outlives this activity and is shared by every instance; setResultListener
     * writes the same field. It is invoked only from createSaveObserver.
     */
    public static BitmapReadyListener resultListener;

    private CardView nextCard;
    private ImageView circleButton, squareButton, backButton;
    private RelativeLayout blurLayout;
    private AppCompatSeekBar seekBar;

    /**
     * Holds the seekbar progress and is used as the blur radius. blurBitmap clamps it to 0.1..25,
     * so any progress from 25 to 70 gives the same blur.
     */
    private int blurRadius = 30;
    private Bitmap originalBitmap;
    private OverlayManager blurHelper;
    private AppUtils utils;
    /**
     * The shape flags are read by createBlurObserver after each blur to restore the chosen mode.
     * Circle is the default, matching the pink circle icon set in setupViews.
     */
    private boolean isCircle = true;
    private boolean useOriginal;
    /**
     * Becomes true on the first seekbar change and never resets; it is passed to setBitmaps with
     * each new blur.
     */
    private boolean isChanged;
    private boolean isSquare;
    /**
     * One container per kind of background job, each cleared in onDestroy.
     */
    private final CompositeDisposable saveDisposables = new CompositeDisposable();
    private final CompositeDisposable exitDisposables = new CompositeDisposable();
    private final CompositeDisposable blurDisposables = new CompositeDisposable();
    private AdView adView;

    /**
     * Each call blurs the full original at the current radius. Earlier runs are not cancelled, so
     * whichever finishes last sets the bitmaps. The catch only covers errors while subscribing;
     * failures inside the blur arrive in the observer's onError.
     */
    private void applyBlur() {
        try {
            utils.showLoadingDialog(getString(R.string.please_wait));

            DisposableObserver<Bitmap[]> observer = createBlurObserver();
            Observable<Bitmap[]> blurObservable = createBlurObservable();
            blurObservable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
            blurDisposables.add(observer);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            utils.dismissProgressDialog();
        }
    }

    /**
     * ScriptIntrinsicBlur accepts radii above 0 and up to 25, hence the clamp: progress 0 becomes
     * 0.1 and progress 40 becomes 25.
     */
    private Bitmap blurBitmap(Bitmap bitmapOriginal, float radius) {
        if (radius <= 0) {
            radius = 0.1F;
        } else if (radius > 25.0F) {
            radius = 25.0F;
        }

        // Same size as the input. If the allocations below fail, this bitmap is returned without
        // the blur written into it.
        Bitmap resultBitmap = Bitmap.createBitmap(bitmapOriginal.getWidth(), bitmapOriginal.getHeight(), Bitmap.Config.ARGB_8888);

        RenderScript rs = RenderScript.create(this);
        Allocation tmpIn = null;
        Allocation tmpOut = null;

        try {
            tmpIn = Allocation.createFromBitmap(rs, bitmapOriginal);
            tmpOut = Allocation.createFromBitmap(rs, resultBitmap);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }

        // Skips the script but still releases the RenderScript context created for this call.
        if (tmpIn == null || tmpOut == null) {
            rs.destroy();
            return resultBitmap;
        }

        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setInput(tmpIn);
        script.setRadius(radius);
        script.forEach(tmpOut);
        tmpOut.copyTo(resultBitmap);

        // A new RenderScript context and script are made per call, so every native object is
        // released before returning.
        script.destroy();
        tmpIn.destroy();
        tmpOut.destroy();
        rs.destroy();

        return resultBitmap;
    }

    /**
     * Runs via blurLayout.post, so the layout has its measured size before OverlayManager is built
     * over it. The progress and max are set before the listener is attached, so these calls never
     * reach onProgressChanged and isChanged stays false until the user drags.
     */
    private void setupViews() {
        blurHelper = new OverlayManager(this, blurLayout);
        blurLayout.setOnTouchListener(new CanvasTouchListener());
        applyBlur();

        backButton.setOnClickListener(this);
        nextCard.setOnClickListener(this);
        circleButton.setOnClickListener(this);
        squareButton.setOnClickListener(this);

        seekBar.setProgress(30);
        seekBar.setMax(70);
        seekBar.setOnSeekBarChangeListener(this);
        circleButton.setColorFilter(ContextCompat.getColor(this, R.color.pink));
    }

    /**
     * Writes BbpFinalActivity.pendingBitmap off the main thread and then finishes. saveFinalImage
     * always emits true, so the activity closes even if the write fails.
     */
    private void exitActivity() {
        utils.showLoadingDialog(getString(R.string.please_wait));

        DisposableObserver<Boolean> observer = createExitObserver();
        Observable<Boolean> exitObservable = createExitObservable();
        exitObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        exitDisposables.add(observer);
    }

    /**
     * The file write runs off the main thread; createSaveObserver finishes the activity only if
     * saveBitmapToFile returned the bitmap.
     */
    private void saveResult(Bitmap finalBitmap) {
        utils.showLoadingDialog(getString(R.string.please_wait));

        DisposableObserver<Bitmap> observer = createSaveObserver();
        Observable<Bitmap> saveObservable = createSaveObservable(finalBitmap);
        saveObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        saveDisposables.add(observer);
    }

    /**
     * A NullPointerException while sizing or loading the banner is swallowed, and the remaining
     * steps, including making the banner visible, are skipped.
     */
    private void loadBanner() {
        try {
            AdSize adSize = AppUtils.getAdSize(BbpBlurActivity.this);
            adView.setAdSize(adSize);
            AdRequest adRequest = AppUtils.buildAdRequest();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * The returned value decides whether blurLayout keeps receiving the rest of the touch gesture.
     */
    final boolean handleTouch(MotionEvent event) {
        return blurHelper.onTouch(event);
    }

    public void resetIconColors() {
        circleButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.iconColor));
        squareButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.iconColor));
    }

    public void setResultListener(BitmapReadyListener listener) {
        resultListener = listener;
    }

    final class CanvasTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return handleTouch(event);
        }
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cardViewNext:
                try {
                    seekBar.setVisibility(View.GONE);
                    // The layout is rendered at its on-screen size, then scaled to the source
                    // bitmap's dimensions so the saved image keeps the original resolution. Any
                    // failure here saves nothing, says so and keeps the activity open.
                    Bitmap bitmap = utils.captureViewBitmap(blurLayout,
                            blurLayout.getWidth(), blurLayout.getHeight());
                    Bitmap finalBitmap = Bitmap.createScaledBitmap(
                            bitmap,
                            this.originalBitmap.getWidth(),
                            this.originalBitmap.getHeight(),
                            true
                    );
                    saveResult(finalBitmap);
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                    // The seekbar is restored only on this synchronous failure path; an error
                    // reported later by the save observer leaves it hidden.
                    seekBar.setVisibility(View.VISIBLE);
                    utils.showToast(getString(R.string.something_went_wrong));
                }
                break;
            case R.id.imageViewBack:
                exitActivity();
                break;

            case R.id.imageViewCircle:
                resetIconColors();
                circleButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.pink));
                useOriginal = false;
                isCircle = true;
                isSquare = false;
                // With no child views yet, a full blur is run and its observer applies the mode
                // from the flags just set. Otherwise mode 2 is applied directly.
                if (blurLayout.getChildCount() <= 0) applyBlur();
                else blurHelper.setMode(2);
                break;

            case R.id.imageViewSquare:
                resetIconColors();
                squareButton.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.pink));
                useOriginal = false;
                isCircle = false;
                isSquare = true;
                // Same as the circle case, with the square flag and mode 1.
                if (blurLayout.getChildCount() <= 0) applyBlur();
                else blurHelper.setMode(1);
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbpactivity_blur);

        utils = new AppUtils(BbpBlurActivity.this);
        utils.logModuleEvent("Focus Activity");

        View view = findViewById(android.R.id.content);

        blurLayout = findViewById(R.id.layout_blur);
        backButton = findViewById(R.id.imageViewBack);
        nextCard = findViewById(R.id.cardViewNext);
        squareButton = findViewById(R.id.imageViewSquare);
        circleButton = findViewById(R.id.imageViewCircle);
        seekBar = findViewById(R.id.sb_blur);

        try {
            // A null path makes the File constructor throw, which the Throwable catch below
            // absorbs.
            String filePath = AppConstants.editedFilePath;
            String file_path = new File(filePath).getPath();
            if (!file_path.isEmpty()) {
                Bitmap mainBitmap = BitmapFactory.decodeFile(file_path);
                if (mainBitmap != null) {
                    // Scaled to its own width and height, so the size is unchanged.
                    originalBitmap = Bitmap.createScaledBitmap(
                            mainBitmap,
                            mainBitmap.getWidth(),
                            mainBitmap.getHeight(),
                            true
                    );
                } else {
                    if (view == null) utils.showToast(getString(R.string.image_invalid));
                    else utils.showSnackbar(view, getString(R.string.image_invalid));
                    // finish only schedules closing; the rest of onCreate still runs, so the
                    // layout, blur setup and banner are still created.
                    finish();
                }
            } else {
                if (view == null) utils.showToast(getString(R.string.image_invalid));
                else utils.showSnackbar(view, getString(R.string.image_invalid));
                finish();
            }
        } catch (Throwable ignored) {
            // Any failure while reading or decoding, including running out of memory, leaves no
            // bitmap. The later blur then fails in computeBlurredPair and shows the error toast.
            originalBitmap = null;
        }

        if (this.originalBitmap != null) {
            BitmapDrawable bmd = new BitmapDrawable(getResources(), this.originalBitmap);
            blurLayout.setBackground(bmd);
        }

        // Deferred until after layout, so setupViews sees real dimensions.
        blurLayout.post(this::setupViews);

        LinearLayout adContainer = findViewById(R.id.banner_container);
        adView = new AdView(BbpBlurActivity.this);
        adView.setAdUnitId(getString(R.string.banner_google));
        adContainer.addView(adView);
        loadBanner();
    }

    @Override
    protected void onDestroy() {
        // Clearing disposes the pending observers, so a blur, save or exit that completes after
        // destruction does not touch views or call finish. Every step shares one try, so an
        // exception silently skips the steps after it.
        try {
            if (adView != null) {
                adView.destroy();
            }
            super.onDestroy();
            utils.dismissProgressDialog();
            blurDisposables.clear();
            exitDisposables.clear();
            saveDisposables.clear();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        blurRadius = progress;
        isChanged = true;
    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        applyBlur();
    }

    private DisposableObserver<Bitmap[]> createBlurObserver() {
        return new DisposableObserver<Bitmap[]>() {
            @Override
            public void onNext(@NotNull Bitmap[] bitmaps) {
                utils.dismissProgressDialog();
                // Both slots hold the same blurred bitmap, as built by computeBlurredPair.
                blurHelper.setBitmaps(isChanged, bitmaps[0], bitmaps[1]);
                blurHelper.bindControllers();
                // useOriginal is checked first, so it overrides the shape flags; the mode numbers
                // match those used by the circle (2) and square (1) buttons.
                if (useOriginal) {
                    blurHelper.setMode(0);
                } else if (isCircle) {
                    blurHelper.setMode(2);
                } else if (isSquare) {
                    blurHelper.setMode(1);
                }
            }

            @Override
            public void onError(@NotNull Throwable e) {
                utils.dismissProgressDialog();
                utils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onComplete() {
            }
        };
    }

    private DisposableObserver<Boolean> createExitObserver() {
        return new DisposableObserver<Boolean>() {
            @Override
            public void onNext(@NonNull Boolean done) {
                utils.dismissProgressDialog();
                finish();
            }

            @Override
            public void onError(@NonNull Throwable e) {
                utils.dismissProgressDialog();
                utils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onComplete() {
            }
        };
    }

    private DisposableObserver<Bitmap> createSaveObserver() {
        return new DisposableObserver<Bitmap>() {
            @Override
            public void onNext(@NotNull Bitmap bitmap) {
                utils.dismissProgressDialog();
                // For a recycled bitmap the listener is not called and the activity stays open;
                // the dialog is still dismissed.
                if (!bitmap.isRecycled()) {
                    if (resultListener != null) {
                        resultListener.onBitmapReady(bitmap);
                    }
                    finish();
                }
            }

            @Override
            public void onError(@NotNull Throwable e) {
                utils.dismissProgressDialog();
                utils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onComplete() {
            }
        };
    }

    private Observable<Bitmap[]> createBlurObservable() {
        return Observable.just(true)
                .map(this::computeBlurredPair);
    }

    private Observable<Boolean> createExitObservable() {
        return Observable.just(true)
                .map(this::saveFinalImage);
    }

    private Observable<Bitmap> createSaveObservable(final Bitmap finalBitmap) {
        return Observable.just(true)
                .map(s -> saveBitmapToFile(finalBitmap, s));
    }

    /**
     * Blurs a mutable ARGB_8888 copy, so originalBitmap, which still backs the layout background,
     * is left unchanged. It returns null when originalBitmap is null or memory runs out. RxJava's
     * map rejects a null result, so the observer's onError shows the error toast.
     */
    private Bitmap[] computeBlurredPair(Boolean ignored) {
        try {
            Bitmap blurred = blurBitmap(
                    this.originalBitmap.copy(
                            Bitmap.Config.ARGB_8888,
                            true
                    ),
                    this.blurRadius
            );
            if (blurred != null)
                return new Bitmap[]{blurred, blurred};
        } catch (Exception | OutOfMemoryError e) {
        }

        return null;
    }

    /**
     * Writes pendingBitmap to the same file name saveBitmapToFile uses, replacing any earlier
     * save. PNG is lossless, so the quality argument 0 does not lower quality. Write failures are
     * swallowed.
     */
    private Boolean saveFinalImage(Boolean ignored) {
        if (BbpFinalActivity.pendingBitmap != null) {
            try {
                String modPath = utils.getPicturesDirPath();
                File mypath = new File(modPath, AppConstants.editedFolder + ".png");
                // createNewFile does nothing if the file exists, and FileOutputStream truncates it
                // either way.
                mypath.createNewFile();

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                BbpFinalActivity.pendingBitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();

                try (FileOutputStream fos = new FileOutputStream(mypath)) {
                    fos.write(byteArray);
                    fos.flush();
                }
            } catch (Exception | OutOfMemoryError e) {
            }
        }
        // True in every case, which createExitObserver treats as done before finishing.
        return true;
    }

    /**
     * Returns finalBitmap after a successful write, and null for null input or any failure. A null
     * result becomes an error in map, so the observer shows the error toast and the activity stays
     * open.
     */
    private Bitmap saveBitmapToFile(Bitmap finalBitmap, Boolean ignored) {
        if (finalBitmap != null) {
            try {
                String modPath = utils.getPicturesDirPath();
                File mypath = new File(modPath, AppConstants.editedFolder + ".png");
                mypath.createNewFile();

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();

                try (FileOutputStream fos = new FileOutputStream(mypath)) {
                    fos.write(byteArray);
                    fos.flush();
                }

                return finalBitmap;
            } catch (Exception | OutOfMemoryError e) {
                return null;
            }
        }
        return null;
    }
}
