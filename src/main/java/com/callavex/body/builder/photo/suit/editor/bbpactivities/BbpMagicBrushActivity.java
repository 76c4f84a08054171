/*
 * Lets the user paint image-brush stamps over a photo decoded from AppConstants.editedFilePath and
 * then save the result. onCreate loads the photo and builds a horizontal list of brush thumbnails
 * from drawable resources. It also wires two seek bars and the buttons to a DrawView. Picking an
 * unlocked thumbnail decodes its matching stamp bitmap and hands it to the DrawView, while a
 * locked one offers a rewarded video whose reward unlocks it. Next draws the layout on the main
 * thread, trims transparent edges, scales it to the photo's size on an io thread, writes a PNG and
 * passes it to the static resultListener; Back writes BbpFinalActivity.pendingBitmap to the same
 * file and finishes. The panels and eraser seek bar sit in static fields so updateToolPanels can
 * reach them, and onDestroy nulls them and clears both disposable sets.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;
import com.callavex.body.builder.photo.suit.editor.utils.bbpmagicbrush.DrawView;

import app.config.AppConstants;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;
import listeners.BitmapResultListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Implements OnClickListener only for the eraser toggle; the other buttons get lambdas in
 * onCreate.
 */
public class BbpMagicBrushActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static, so the last value set by any instance or other code is the one the finish observer
     * calls; when it is null the result is dropped but the activity still finishes.
     */
    public static BitmapResultListener resultListener;
    /**
     * Set in onCreate with max 100 and progress 25 and nulled in onDestroy, so it holds a view
     * only while an instance is alive.
     */
    public static AppCompatSeekBar eraserSeekBar;
    /**
     * Static so the static updateToolPanels can toggle the brush and eraser panels without an
     * instance; both are nulled in onDestroy.
     */
    private static LinearLayout seekBrushLayout;
    private static CardView eraserLayout;
    /**
     * Stamp bitmaps for the selected brush; selectBrush clears it and adds at most one bitmap
     * before passing it to DrawView.setBitmap.
     */
    private final ArrayList<Bitmap> brushBitmaps = new ArrayList<>();
    /**
     * Kept apart from exitDisposables; onDestroy clears both so a save still running delivers
     * nothing to a destroyed activity.
     */
    private final CompositeDisposable finishDisposables = new CompositeDisposable();
    private final CompositeDisposable exitDisposables = new CompositeDisposable();
    /**
     * Built once in the constructor and passed to every rewardedAd.show call.
     */
    private final OnUserEarnedRewardListener rewardListener;
    /**
     * The loaded photo; its width and height fix the pixel size of the saved result.
     */
    private Bitmap currentBitmap;
    private ImageView mainImageView;
    private RecyclerView brushRecyclerView;
    private RelativeLayout mainLayout;
    private BrushAdapter brushAdapter;
    private DrawView drawView;
    /**
     * True while eraser mode is on; onClick flips it and selectBrush sets it back to false. It is
     * separate from DrawView.erasing, which updateToolPanels reads.
     */
    private boolean erasing = false;
    private ImageView eraserButton;
    /**
     * Drawable ids of the thumbnails, index-aligned with adapter positions, which are also the
     * indexes passed to appHelper's lock checks.
     */
    private ArrayList<Integer> brushImageIds = new ArrayList<>();
    private AppUtils appHelper;


    /**
     * Position of the locked brush whose video is showing, or -1 when none; set just before show,
     * read by the reward and dismissal callbacks, then reset to -1.
     */
    private int pendingRewardIndex = -1;

    /**
     * Last brush the user picked, restored to the adapter when leaving eraser mode; it starts at
     * -1 while the adapter starts at 0, so turning the eraser on and off before any pick leaves no
     * thumbnail highlighted.
     */
    private int selectedBrushIndex = -1;

    /**
     * Null until a load succeeds, and set back to null on each dismissal before a new load starts.
     */
    private RewardedAd rewardedAd;

    /**
     * Captures this in a local so the listener lambda forwards each earned reward to
     * onRewardEarned.
     */
    public BbpMagicBrushActivity() {
        BbpMagicBrushActivity activity = this;
        rewardListener = item -> activity.onRewardEarned(item);
    }

    /**
     * Looks up brush_image_1 through brush_image_16 by name. getIdentifier returns 0 for a name
     * that doesn't exist, and that 0 is still added, so the list holds 16 entries unless an
     * exception cuts the loop short. The adapter starts with position 0 selected, and binding that
     * position is what calls selectBrush.
     */
    private void loadBrushes() {
        this.brushImageIds = new ArrayList<>();
        try {
            for (int i = 1; i < 17; i++) {
                this.brushImageIds.add(getResources().getIdentifier("brush_image_" + i, "drawable", getPackageName()));
            }
        } catch (Exception ignored) {
        }
        // Attaches the adapter and a horizontal layout manager only when at least one id was
        // added.
        if (this.brushImageIds != null && this.brushImageIds.size() > 0) {
            this.brushAdapter = new BrushAdapter(0);
            this.brushRecyclerView.setAdapter(this.brushAdapter);
            this.brushRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        }
    }

    /**
     * Renders the view into a new ARGB_8888 bitmap of its current size and trims transparent
     * borders with cropToContent. Returns null on any exception or out-of-memory error, and also
     * when no pixel is visible; a view not yet laid out has width 0, so createBitmap throws and
     * null comes back.
     */
    private Bitmap captureView(View view) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            return cropToContent(bitmap);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On the single true value from buildExitSave it closes the progress dialog and finishes; on
     * error it only closes the dialog and shows a toast, so the activity stays open.
     */
    private DisposableObserver<Boolean> createExitObserver() {
        return new DisposableObserver<Boolean>() {
            @Override
            public void onNext(@NonNull Boolean success) {
                appHelper.dismissProgressDialog();
                finish();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(@NonNull Throwable throwable) {
                appHelper.dismissProgressDialog();
                appHelper.showToast(getString(R.string.something_went_wrong));
            }
        };
    }

    /**
     * Hands the bitmap to resultListener unless it was recycled, and finishes either way. Any
     * error in the chain, including a null value from the map step, which RxJava turns into an
     * error, closes the dialog and shows a toast without finishing.
     */
    private DisposableObserver<Bitmap> createFinishObserver() {
        return new DisposableObserver<Bitmap>() {
            @Override
            public void onNext(@NotNull Bitmap bitmap) {
                appHelper.dismissProgressDialog();
                if (!bitmap.isRecycled()) {
                    if (resultListener != null) {
                        resultListener.onBitmapResult(bitmap);
                    }
                } else {
                    appHelper.showToast(getString(R.string.image_invalid));
                }
                finish();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable throwable) {
                appHelper.dismissProgressDialog();
                appHelper.showToast(getString(R.string.something_went_wrong));
            }
        };
    }

    /**
     * Wraps saveFinalBitmap in a one-item Observable so saveAndExit can run the write on the io
     * scheduler.
     */
    private Observable<Boolean> buildExitSave() {
        BbpMagicBrushActivity activity = this;
        return Observable.just(true).map(result -> activity.saveFinalBitmap(result));
    }

    private Observable<Bitmap> buildFinishSave() {
        BbpMagicBrushActivity activity = this;
        // The layout is drawn here, on the main thread; only the scaling and the write run later.
        Bitmap capture = captureView(mainLayout);
        // The lambda holds the capture, so a null capture reaches createScaledBitmap inside
        // saveResultBitmap and the failure arrives at the finish observer as onError.
        return Observable.just(true).map(result -> activity.saveResultBitmap(capture, result));
    }

    // Hides both tool panels when true; otherwise shows the panel for the current draw mode.
    public static void updateToolPanels(boolean isEraserUsed) {
        // Needs onCreate to have run and onDestroy not yet, since both static panels are set and
        // cleared there. With true, the brush panel and then the eraser panel go to GONE; with
        // false and DrawView.erasing set, the eraser panel is shown and the brush panel stays as
        // it was.
        int visibility;
        if (isEraserUsed) {
            // With false and no erasing, only the brush panel is shown and the eraser panel is
            // left unchanged.
            visibility = View.GONE;
            seekBrushLayout.setVisibility(View.GONE);
        } else {
            visibility = View.VISIBLE;
            if (!DrawView.erasing) {
                seekBrushLayout.setVisibility(View.VISIBLE);
                return;
            }
        }
        eraserLayout.setVisibility(visibility);
    }

    /**
     * Writes BbpFinalActivity.pendingBitmap to the same file name that saveResultBitmap uses, so
     * exiting overwrites that file. Always returns true, so the exit observer always finishes the
     * activity even when there is no bitmap or the write fails.
     */
    private Boolean saveFinalBitmap(Boolean result) {
        if (BbpFinalActivity.pendingBitmap != null) {
            try {
                File file = new File(appHelper.getPicturesDirPath(), AppConstants.editedFolder + ".png");
                // createNewFile returns false when the file already exists; the FileOutputStream
                // below truncates it either way.
                file.createNewFile();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless and the platform ignores the quality argument for it, so 0 here
                // gives the same image as 100.
                BbpFinalActivity.pendingBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
                byte[] bArray = bos.toByteArray();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(bArray);
                    fos.flush();
                }
            } catch (IOException ignored) {
            }
        }
        return true;
    }

    /**
     * Scales the trimmed capture back to the photo's pixel size: a 300x400 crop with a 1200x1600
     * photo becomes 1200x1600, and the aspect ratio is not kept when the crop's shape differs from
     * the photo's. Writes a full-quality PNG and returns the scaled bitmap whether or not the
     * write succeeded.
     */
    private Bitmap saveResultBitmap(Bitmap capture, Boolean result) {
        Bitmap scaled = Bitmap.createScaledBitmap(capture, currentBitmap.getWidth(), currentBitmap.getHeight(), true);
        if (scaled != null) {
            try {
                // Same file name as saveFinalBitmap, in appHelper's pictures directory, so
                // whichever save runs last leaves its image there.
                File file = new File(appHelper.getPicturesDirPath(), AppConstants.editedFolder + ".png");
                file.createNewFile();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                scaled.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bArray = bos.toByteArray();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(bArray);
                    fos.flush();
                }
            } catch (IOException ignored) {
                // A failed write only closes the dialog; the bitmap is still returned and the
                // finish observer delivers it.
                appHelper.dismissProgressDialog();
            }
        }
        return scaled;
    }

    /**
     * Ignores null, so a listener set earlier stays in place.
     */
    public void setResultListener(BitmapResultListener listener) {
        if (listener != null) {
            resultListener = listener;
        }
    }

    /**
     * Unlocks the brush recorded when the video was shown; selecting it happens later, when the ad
     * is dismissed.
     */
    private void onRewardEarned(RewardItem reward) {
        appHelper.unlockBrush(this.pendingRewardIndex);
    }

    /**
     * Hides both tool panels and starts the save; any exception is swallowed, leaving the activity
     * open with the panels hidden.
     */
    private void onNextClicked(View view) {
        try {
            eraserLayout.setVisibility(View.GONE);
            seekBrushLayout.setVisibility(View.GONE);
            saveResultAndFinish();
        } catch (Exception ignored) {
        }
    }

    private void onResetClicked(View view) {
        showResetDialog();
    }

    private void onBackClicked(View view) {
        saveAndExit();
    }

    /**
     * Asks the DrawView to clear its layer; mainImageView and currentBitmap are left as they are.
     */
    private void onResetConfirmed(DialogInterface dialog, int which) {
        if (drawView != null) {
            drawView.clearLayer();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private static void onResetCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Shows each thumbnail with a lock overlay when appHelper reports it inaccessible.
     * selectedIndex is the highlighted position, and binding that position calls selectBrush, so
     * each notifyDataSetChanged after changing it re-applies the brush; -1 highlights nothing.
     */
    private class BrushAdapter extends RecyclerView.Adapter<BrushAdapter.BrushViewHolder> {
        int selectedIndex;

        BrushAdapter(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        @Override
        public BrushViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BrushViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bbpitem_brush, parent, false));
        }

        /**
         * Static, so it touches no adapter state; the view argument only fits the click-listener
         * lambda.
         */
        private static void dismissDialog(Dialog dialog, View view) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        /**
         * Shows the loaded video and records the index so the reward and dismissal callbacks know
         * which brush to unlock and select. With no ad loaded it starts a load and tells the user
         * none is ready; the user has to tap the locked brush again after it loads.
         */
        private void onWatchVideoClicked(Dialog dialog, int index, View view) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (appHelper.isNetworkAvailable()) {
                if (rewardedAd != null) {
                    pendingRewardIndex = index;
                    // rewardListener passes the earned reward to onRewardEarned, which reads the
                    // pendingRewardIndex set just above.
                    rewardedAd.show(BbpMagicBrushActivity.this, rewardListener);
                } else {
                    loadRewardedAd();
                    appHelper.showToast(getString(R.string.no_video_available));
                }
            } else {
                appHelper.showToast(getString(R.string.no_internet));
            }
        }

        /**
         * A locked position opens a non-cancelable dialog offering the video; an unlocked one
         * becomes both the remembered and the highlighted brush, and the rebind applies it.
         */
        private void onBrushClicked(int position, View view) {
            if (!appHelper.isBrushAccessible(position)) {
                Dialog dialog = new Dialog(BbpMagicBrushActivity.this);
                // Feature id 1 is Window.FEATURE_NO_TITLE, which removes the dialog's title bar.
                dialog.requestWindowFeature(1);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_rewarded_video);
                CardView cardCancel = dialog.findViewById(R.id.cardViewCancel);
                ImageView imageFeature = dialog.findViewById(R.id.imageViewFeature);
                TextView textFeature = dialog.findViewById(R.id.textViewFeature);
                TextView textMessage = dialog.findViewById(R.id.textViewMessage);
                CardView cardWatch = dialog.findViewById(R.id.cardViewWatch);
                try {
                    imageFeature.setImageResource(brushImageIds.get(position));
                } catch (Exception | OutOfMemoryError ignored) {
                }
                String message = getString(R.string.watch_a_video)+" " + getString(R.string.magic_brush);
                String feature = getString(R.string.unlock)+" " + getString(R.string.magic_brush);
                textMessage.setText(message);
                textFeature.setText(feature);
                cardCancel.setOnClickListener(v -> dismissDialog(dialog, v));
                cardWatch.setOnClickListener(v -> onWatchVideoClicked(dialog, position, v));
                dialog.show();
            } else {
                selectedBrushIndex = position;
                selectedIndex = position;
                notifyDataSetChanged();
            }
        }

        @Override
        public void onBindViewHolder(BrushViewHolder holder, int position) {
            // Runs on every rebind of the selected row, so each notifyDataSetChanged decodes the
            // stamp bitmap again and returns to paint mode.
            if (selectedIndex == position) {
                selectBrush(position);
                holder.itemLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.bbpsquare_border));
            } else {
                holder.itemLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            }
            // Lock state is read from appHelper on each bind, so a notifyDataSetChanged after an
            // unlock removes the overlay.
            holder.lockedLayout.setVisibility(appHelper.isBrushAccessible(position) ? View.GONE : View.VISIBLE);
            try {
                holder.brushImage.setImageResource(brushImageIds.get(position));
                // The listener is attached again on each bind, capturing this position.
                holder.brushImage.setOnClickListener(v -> onBrushClicked(position, v));
            } catch (Exception ignored) {
            }
        }

        @Override
        public int getItemCount() {
            return brushImageIds.size();
        }

        class BrushViewHolder extends RecyclerView.ViewHolder {
            ImageView brushImage;
            RelativeLayout itemLayout;
            RelativeLayout lockedLayout;

            BrushViewHolder(View itemView) {
                super(itemView);
                brushImage = itemView.findViewById(R.id.imageView);
                lockedLayout = itemView.findViewById(R.id.relativeLocked);
                itemLayout = itemView.findViewById(R.id.relativeMain);
            }
        }
    }

    /**
     * Starts a load only when no ad is held. The dismissal callback clears the ad and calls this
     * again, so a new ad is requested after each showing. Only onAdLoaded is overridden, so after
     * a failed load rewardedAd stays null until a tap on a locked brush calls this again.
     */
    private void loadRewardedAd() {
        FullScreenContentCallback callback = new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                rewardedAd = null;
                // Selects and highlights the brush only if appHelper now reports it accessible;
                // onRewardEarned is what unlocks it.
                if (appHelper.isBrushAccessible(pendingRewardIndex) && brushAdapter != null) {
                    selectedBrushIndex = pendingRewardIndex;
                    brushAdapter.selectedIndex = pendingRewardIndex;
                    brushAdapter.notifyDataSetChanged();
                }
                // Reset before reloading so a later dismissal cannot reuse this index.
                pendingRewardIndex = -1;
                loadRewardedAd();
            }
        };
        if (rewardedAd == null) {
            // The callback is attached as soon as each ad arrives, so every loaded ad has the
            // dismissal handling above.
            RewardedAd.load(this, getString(R.string.reward_ad_id), AppUtils.buildAdRequest(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NotNull RewardedAd ad) {
                    rewardedAd = ad;
                    rewardedAd.setFullScreenContentCallback(callback);
                }
            });
        }
    }

    /**
     * Shared by the back button and the system back press: shows a wait dialog, runs
     * saveFinalBitmap on an io thread and lets the exit observer finish.
     */
    private void saveAndExit() {
        appHelper.showLoadingDialog(getString(R.string.please_wait));
        DisposableObserver<Boolean> finishObserver = createExitObserver();
        buildExitSave().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(finishObserver);
        exitDisposables.add(finishObserver);
    }

    private void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reset);
        builder.setMessage(R.string.alert_dialog_reset);
        BbpMagicBrushActivity activity = this;
        builder.setPositiveButton(R.string.yes_button, (dialog, which) -> activity.onResetConfirmed(dialog, which));
        builder.setNegativeButton(R.string.no_button, (dialog, which) -> BbpMagicBrushActivity.onResetCancelled(dialog, which));
        builder.create().show();
    }

    /**
     * buildFinishSave runs here on the main thread, which is where its capture happens; only the
     * returned chain moves to io.
     */
    private void saveResultAndFinish() {
        appHelper.showLoadingDialog(getString(R.string.please_wait));
        DisposableObserver<Bitmap> finishObserver = createFinishObserver();
        buildFinishSave().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(finishObserver);
        finishDisposables.add(finishObserver);
    }

    /**
     * Switches to paint mode and loads the stamp bitmap paired with the thumbnail at index, found
     * by comparing its id with each brush_image resource. Does nothing while either static panel
     * is null. An id that matches none, such as 0 from a failed lookup, leaves brushBitmaps empty,
     * and the empty list is still passed to the DrawView.
     */
    private void selectBrush(int index) {
        if (seekBrushLayout != null && eraserLayout != null) {
            erasing = false;
            eraserButton.setImageResource(R.drawable.ic_eraser);
            seekBrushLayout.setVisibility(View.VISIBLE);
            eraserLayout.setVisibility(View.GONE);
            drawView.mode = DrawView.BrushMode.PAINT;
            brushBitmaps.clear();
            if (brushImageIds.get(index) == R.drawable.brush_image_1) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.d));
            } else if (brushImageIds.get(index) == R.drawable.brush_image_2) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.e));
            } else if (brushImageIds.get(index) == R.drawable.brush_image_3) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.f));
            } else if (brushImageIds.get(index) == R.drawable.brush_image_4) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.g));
            } else if (brushImageIds.get(index) == R.drawable.brush_image_5) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.h));
            } else if (brushImageIds.get(index) == R.drawable.brush_image_6) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.i));
            } else if (brushImageIds.get(index) == R.drawable.brush_image_7) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.j));
            } else if (brushImageIds.get(index) == R.drawable.brush_image_8) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.k));
            } else if (brushImageIds.get(index) == R.drawable.brush_image_9) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.l));
            } else if (brushImageIds.get(index) == R.drawable.brush_image_10) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.m));
            } else if (brushImageIds.get(index) == R.drawable.brush_image_11) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.n));
            } else if (brushImageIds.get(index) == R.drawable.brush_image_12) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.o));
            } else if (brushImageIds.get(index) == R.drawable.brush_image_13) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.p));
            } else if (brushImageIds.get(index) == R.drawable.brush_image_14) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.t));
            } else if (brushImageIds.get(index) == R.drawable.brush_image_15) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.u));
            } else if (brushImageIds.get(index) == R.drawable.brush_image_16) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.v));
            } else if (brushImageIds.get(index) == R.drawable.brush_image_17) {
                brushBitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.w));
            }
            drawView.setBitmap(brushBitmaps);
        }
    }

    /**
     * Keeps the displayed image and currentBitmap, which sets the saved size, in step.
     */
    private void setCurrentBitmap(Bitmap bitmap) {
        mainImageView.setImageBitmap(bitmap);
        currentBitmap = bitmap;
    }

    /**
     * Scans every pixel for the bounding box of those with alpha above zero and returns that
     * region as a new bitmap. Example: in a 10x10 bitmap with visible pixels only at (2,3) and
     * (5,7), x runs 2 to 5 and y runs 3 to 7, giving a 4x5 crop at (2,3). With no visible pixel,
     * largeX stays -1 below smallX and null is returned.
     */
    Bitmap cropToContent(Bitmap bitmap) {
        int smallX = bitmap.getWidth();
        int smallY = bitmap.getHeight();
        int largeX = -1;
        int largeY = -1;
        int y = 0;
        while (y < bitmap.getHeight()) {
            int x = 0;
            while (x < bitmap.getWidth()) {
                // Shifting right by 24 and masking with 255 extracts the alpha byte of the ARGB
                // int.
                if (((bitmap.getPixel(x, y) >> 24) & 255) > 0) {
                    if (x < smallX) {
                        smallX = x;
                    }
                    if (x > largeX) {
                        largeX = x;
                    }
                    if (y < smallY) {
                        smallY = y;
                    }
                    if (y > largeY) {
                        largeY = y;
                    }
                }
                x++;
            }
            y++;
        }
        return (largeX < smallX || largeY < smallY) ? null : Bitmap.createBitmap(bitmap, smallX, smallY, (largeX - smallX) + 1, (largeY - smallY) + 1);
    }

    /**
     * Saves and exits instead of finishing at once; the activity closes only when the exit
     * observer gets its value.
     */
    @Override
    public void onBackPressed() {
        saveAndExit();
    }

    @Override
    public void onClick(View view) {
        try {
            // Entering erase mode sets the adapter highlight to -1 so no rebind calls selectBrush
            // and undoes it. Leaving restores selectedBrushIndex, and that rebind calls
            // selectBrush, which repeats the paint-mode steps below.
            if (view.getId() == R.id.imageViewEraser) {
                if (!erasing) {
                    erasing = true;
                    eraserButton.setImageResource(R.drawable.ic_paint);
                    eraserLayout.setVisibility(View.VISIBLE);
                    seekBrushLayout.setVisibility(View.GONE);
                    drawView.mode = DrawView.BrushMode.ERASE;
                    if (brushAdapter != null) {
                        brushAdapter.selectedIndex = -1;
                        brushAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (brushAdapter != null) {
                        brushAdapter.selectedIndex = selectedBrushIndex;
                        brushAdapter.notifyDataSetChanged();
                    }
                    erasing = false;
                    eraserButton.setImageResource(R.drawable.ic_eraser);
                    seekBrushLayout.setVisibility(View.VISIBLE);
                    eraserLayout.setVisibility(View.GONE);
                    drawView.mode = DrawView.BrushMode.PAINT;
                }
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Order matters: appHelper must exist before loadRewardedAd and any adapter bind, and
     * brushRecyclerView must be found before loadBrushes sets its adapter. finish only schedules
     * the close, so the rest of onCreate still runs after an invalid image.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appHelper = new AppUtils(this);
        setContentView(R.layout.bbpactivity_magic_brush);
        appHelper.logModuleEvent("Magic Brush Activity");

        loadRewardedAd();

        mainImageView = findViewById(R.id.imageViewMain);
        CardView cardViewNext = findViewById(R.id.cardViewNext);
        ImageView imageViewReset = findViewById(R.id.imageViewReset);
        ImageView imageViewBack = findViewById(R.id.imageViewBack);
        mainLayout = findViewById(R.id.relativeMain);
        brushRecyclerView = findViewById(R.id.recyclerView);
        loadBrushes();
        seekBrushLayout = findViewById(R.id.linearSeekBrush);
        eraserLayout = findViewById(R.id.linearEraser);
        drawView = findViewById(R.id.drawView);
        SeekBar seekBarPen = findViewById(R.id.pen_seek);
        SeekBar seekBarAlpha = findViewById(R.id.seek_pen);
        eraserSeekBar = findViewById(R.id.eraser_seek);
        eraserButton = findViewById(R.id.imageViewEraser);
        // The emptiness check tests AppConstants.editedFilePath as the File normalised it.
        String path = new File(AppConstants.editedFilePath).getPath();
        if (path.isEmpty()) {
            appHelper.showToast(getString(R.string.image_invalid));
            finish();
        } else {
            Bitmap image = BitmapFactory.decodeFile(path);
            if (image != null) {
                // Scaling to the decoded width and height keeps the size; setCurrentBitmap then
                // puts this copy into mainImageView in place of the decoded image.
                currentBitmap = Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(), true);
                mainImageView.setImageBitmap(image);
                setCurrentBitmap(currentBitmap);
            } else {
                appHelper.showToast(getString(R.string.image_invalid));
                finish();
            }
        }
        // Brush size is 14 minus pen progress, so with max 6, progress 0 gives 14 and 6 gives 8;
        // the starting size of 14 matches progress 0.
        seekBarPen.setMax(6);
        drawView.setPenBrushSize(14);
        // The eraser bar is only configured here; no listener is attached to it in this class.
        eraserSeekBar.setMax(100);
        eraserSeekBar.setProgress(25);
        seekBarPen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress != 10) {
                    drawView.setPenBrushSize(14 - (progress * 1));
                }
            }
        });
        seekBarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Divides progress by 255, so progress 128 passes about 0.502 and 255 passes 1.0.
                drawView.setAlpha(((float) progress) / 255.0f);
            }
        });
        BbpMagicBrushActivity activity = this;
        cardViewNext.setOnClickListener(v -> activity.onNextClicked(v));
        eraserButton.setOnClickListener(this);
        imageViewReset.setOnClickListener(v -> activity.onResetClicked(v));
        imageViewBack.setOnClickListener(v -> activity.onBackClicked(v));
    }

    /**
     * Nulls the static view fields so they stop holding this activity's views, and clears both
     * disposable sets so a running save delivers nothing. An exception at any step, including
     * super.onDestroy, is swallowed and skips the steps after it.
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            eraserSeekBar = null;
            eraserLayout = null;
            seekBrushLayout = null;
            exitDisposables.clear();
            finishDisposables.clear();
            appHelper.dismissProgressDialog();
        } catch (Exception ignored) {
        }
    }

}
