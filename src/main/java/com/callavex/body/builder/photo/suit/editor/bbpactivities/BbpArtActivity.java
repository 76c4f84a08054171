/*
 * An Android screen that applies server-side art filters to the image at
 * AppConstants.editedFilePath. On creation it loads the effect list, decodes a compressed copy of
 * the image and encodes a padded 960-pixel JPEG of it as base64. Tapping an unlocked effect posts
 * that string on an io thread and downloads the returned image with Glide. It then crops the
 * padding away and stores the result in resultBitmap, with applied set to true. Locked effects are
 * unlocked by a rewarded video, and adId links the reward listener to the dismiss callback that
 * then applies the effect. Confirming hands resultBitmap to the static listener and finishes; back
 * writes BbpFinalActivity.pendingBitmap to disk and finishes.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.callavex.body.builder.photo.suit.editor.MyApplication;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.ArtEffect;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.ArtEffectsData;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.ArtModel;
import com.callavex.body.builder.photo.suit.editor.utils.ArtApiClient;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import app.config.AppConstants;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import listeners.BitmapConsumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BbpArtActivity extends AppCompatActivity {

    private ImageView imageViewArt;
    private Bitmap originalBitmap;
    private Bitmap resultBitmap;
    private RecyclerView recyclerView;
    private AppUtils appUtils;
    private String base64Image;
    /**
     * Replaced wholesale by loadEffects with the server's list; the adapter reads it by position,
     * so it must not change without notifying the adapter.
     */
    private List<ArtEffect> artEffectList = new ArrayList<>();
    private ArtEffectAdapter artEffectAdapter;
    private String artUrl;
    /**
     * Becomes true only after a filtered image has been downloaded, cropped and shown;
     * onApplyClicked refuses to save until then.
     */
    private boolean applied = false;
    private String outputUrl;
    /**
     * Static, so it outlives this instance and is shared by every instance; createSaveObserver
     * passes resultBitmap to it when a save succeeds.
     */
    public static BitmapConsumer listener;
    /**
     * Static id of the effect a rewarded video is playing for; "0" means none. It is set before
     * the ad is shown and read by both the reward listener and the dismiss callback, then reset.
     */
    private static String adId = "0";


    /**
     * Holds the art request observer; the second holds the confirm-save observer, the third the
     * back-save observer. onDestroy clears all three, which disposes them so no callback reaches a
     * destroyed activity.
     */
    private final CompositeDisposable callOneDisposable = new CompositeDisposable();
    private final CompositeDisposable callTwoDisposable = new CompositeDisposable();
    private final CompositeDisposable callThreeDisposable = new CompositeDisposable();


    /**
     * Although called on an instance, this writes the static field, so the last caller wins for
     * all instances.
     */
    public void setResultListener(BitmapConsumer listener) {
        this.listener = listener;
    }

    /**
     * Shows one thumbnail per effect in artEffectList, with a lock overlay on effects not yet
     * accessible, and routes taps to the unlock dialog or straight to applyEffect.
     */
    private class ArtEffectAdapter extends RecyclerView.Adapter<ArtEffectAdapter.ArtViewHolder> {

        @NonNull
        @Override
        public ArtEffectAdapter.ArtViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bbpitem_art, parent, false);
            return new ArtViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ArtEffectAdapter.ArtViewHolder holder, int position) {
            try {
                // The drawable name is the effect's art value with hyphens turned into
                // underscores, because resource names cannot contain hyphens; an art value of
                // "oil-paint" looks up drawable "oil_paint".
                int resId = getResources().getIdentifier(artEffectList.get(position).getArtValue().replace("-", "_"), "drawable", getPackageName());
                holder.imageView.setImageResource(resId);
                // The relativeLocked overlay is hidden for accessible effects and shown for locked
                // ones; the same check is repeated on click so a later unlock is honoured.
                if (appUtils.isArtAccessible(artEffectList.get(position).getId())) {
                    holder.relativeLayout.setVisibility(View.GONE);
                } else
                    holder.relativeLayout.setVisibility(View.VISIBLE);

                // The position is captured at bind time, so the list must not be reordered without
                // a rebind.
                holder.imageView.setOnClickListener(v -> onEffectClicked(position, v));
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        /**
         * A locked effect opens a non-cancelable dialog offering a rewarded video; an accessible
         * one is applied at once with its art value.
         */
        private void onEffectClicked(int position, View v) {
            if (!appUtils.isArtAccessible(artEffectList.get(position).getId())) {
                Dialog dialog = new Dialog(BbpArtActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_rewarded_video);
                FrameLayout cancel = dialog.findViewById(R.id.cardViewCancel);
                ImageView imageViewFeature = dialog.findViewById(R.id.imageViewFeature);
                TextView textViewFeature = dialog.findViewById(R.id.textViewFeature);
                TextView textViewMessage = dialog.findViewById(R.id.textViewMessage);
                FrameLayout watch = dialog.findViewById(R.id.cardViewWatch);
                try {
                    int resId = getResources().getIdentifier(artEffectList.get(position).getArtValue().replace("-", "_"), "drawable", getPackageName());
                    imageViewFeature.setImageResource(resId);
                }catch (Exception | OutOfMemoryError e){
                    e.printStackTrace();
                }
                String tempString;
                tempString = getString(R.string.watch_a_video)+" "+ getString(R.string.art_effect);
                textViewMessage.setText(tempString);
                tempString = getString(R.string.unlock)+" "+ getString(R.string.art_effect);
                textViewFeature.setText(tempString);

                cancel.setOnClickListener(button -> {
                    if (dialog.isShowing())
                        dialog.dismiss();
                });
                // The dialog closes before the ad shows. With no loaded ad a new load is started
                // and the user is told none is available, so a second tap may succeed.
                watch.setOnClickListener(button -> {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    if (appUtils.isNetworkAvailable()) {
                        if (rewardedAd != null) {
                            // The effect id must be stored before show() because the reward and
                            // dismiss callbacks read adId, not the position.
                            adId = artEffectList.get(position).getId();
                            rewardedAd.show(BbpArtActivity.this, rewardListener);
                        } else {
                            loadRewardedAd();
                            appUtils.showToast(getString(R.string.no_video_available));
                        }
                    } else {
                        appUtils.showToast(getString(R.string.no_internet));
                    }
                });
                dialog.show();
            } else {
                applyEffect(artEffectList.get(position).getArtValue());
            }
        }

        @Override
        public int getItemCount() {
            return artEffectList.size();
        }


        class ArtViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            RelativeLayout relativeLayout;

            public ArtViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView);
                relativeLayout = itemView.findViewById(R.id.relativeLocked);
            }
        }
    }

    /**
     * Asynchronous Retrofit call for the effect list; it also dismisses the progress dialog that
     * onCreate showed before calling it, on every path.
     */
    private void loadEffects() {
        artEffectList = new ArrayList<>();
        Call<ArtEffectsData> callArtEffects = appUtils.apiService.getArtEffects(AppUtils.signature);
        callArtEffects.enqueue(new Callback<ArtEffectsData>() {
            @Override
            public void onResponse(@NonNull Call<ArtEffectsData> call, @NonNull Response<ArtEffectsData> response) {

                try {
                    // Only a response code of "1" counts as success. Any other code shows the
                    // server's message, and a null body throws and lands in the catch with a
                    // generic toast.
                    if (response.body().getResponseCode().equalsIgnoreCase("1")) {
                        artEffectList = new ArrayList<>();
                        artEffectList = response.body().getArtEffects();

                        // The adapter and a horizontal layout manager are attached only once a
                        // non-empty list arrives; an empty or null list leaves the strip blank.
                        if (artEffectList != null && artEffectList.size() > 0) {
                            artEffectAdapter = new ArtEffectAdapter();
                            recyclerView.setAdapter(artEffectAdapter);
                            recyclerView.setLayoutManager(new LinearLayoutManager(BbpArtActivity.this, LinearLayoutManager.HORIZONTAL, false));

                        }

                        appUtils.dismissProgressDialog();
                    } else {
                        appUtils.dismissProgressDialog();
                        appUtils.showToast(response.body().getResponseMsg());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    appUtils.dismissProgressDialog();
                    appUtils.showToast(getString(R.string.something_went_wrong));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ArtEffectsData> call, @NonNull Throwable t) {
                appUtils.dismissProgressDialog();
                appUtils.showToast(getString(R.string.something_went_wrong));
            }
        });
    }

    /**
     * Entry point used by both the adapter and the reward dismiss callback; it sends the prepared
     * base64Image under the given art name.
     */
    private void applyEffect(String artName) {
        try {
            requestArt(base64Image, artName);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the applying dialog first, then runs the upload on an io thread and delivers its
     * string to the main thread; the observer goes into callOneDisposable so onDestroy can cancel
     * it.
     */
    private void requestArt(String base64Image, String artName) {
        showApplyingDialog();
        DisposableObserver<String> artObserver = createArtObserver();
        buildArtRequest(base64Image, artName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(artObserver);
        callOneDisposable.add(artObserver);
    }

    /**
     * Receives the file reference returned by uploadArtImage and turns it into a displayed,
     * cropped bitmap, or into an error message.
     */
    private DisposableObserver<String> createArtObserver() {

        return new DisposableObserver<String>() {
            @Override
            public void onNext(@io.reactivex.rxjava3.annotations.NonNull String result) {
                // Empty means the JSON lacked the configured key and "error" means the post threw;
                // both end as a failed effect.
                if (!AppUtils.isEmptyString(result) && !result.equalsIgnoreCase("error")) {
                    try {
                        // The download URL is the outputUrl field (art base URL plus configured
                        // folder) followed by the returned name.
                        Glide.with(BbpArtActivity.this)
                                .asBitmap()
                                .load(outputUrl+result)
                                .into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        // drop the 30px band prepareImage added at the top
                                        Bitmap bitmapCopy = resource.copy(resource.getConfig(), true);
                                        // The returned image must be taller than 30px, or
                                        // createBitmap throws. A 960x670 result becomes 960x640.
                                        Bitmap croppedBitmap = Bitmap.createBitmap(bitmapCopy, 0, 30, bitmapCopy.getWidth(), bitmapCopy.getHeight() - 30);
                                        imageViewArt.setImageBitmap(croppedBitmap);
                                        // From here on resultBitmap is what a confirm saves and
                                        // hands to the listener.
                                        resultBitmap = null;
                                        resultBitmap = croppedBitmap;
                                        appUtils.dismissProgressDialog();
                                        applied = true;
                                        // These panes exist only when the native-ad dialog was
                                        // built; swapping them reveals the OK button, which is the
                                        // only way to close that non-cancelable dialog.
                                        if (progressLayout!=null && okLayout!=null){
                                            progressLayout.setVisibility(View.GONE);
                                            okLayout.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {

                                    }

                                    // A result that can't be fetched ends the wait as a failed
                                    // effect does.
                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                        appUtils.dismissProgressDialog();
                                        appUtils.showToast(getString(R.string.something_went_wrong));
                                        if (progressLayout!=null && okLayout!=null){
                                            progressLayout.setVisibility(View.GONE);
                                            okLayout.setVisibility(View.VISIBLE);
                                            messageView.setText(R.string.art_not_applied);
                                        }
                                    }
                                });

                    } catch (Exception e) {
                        e.printStackTrace();
                        appUtils.dismissProgressDialog();
                        appUtils.showToast(getString(R.string.something_went_wrong));
                        if (progressLayout!=null && okLayout!=null){
                            progressLayout.setVisibility(View.GONE);
                            okLayout.setVisibility(View.VISIBLE);
                            messageView.setText(R.string.art_not_applied);
                        }
                    }
                } else {
                    appUtils.dismissProgressDialog();
                    appUtils.showToast(getString(R.string.something_went_wrong));
                    if (progressLayout!=null && okLayout!=null){
                        progressLayout.setVisibility(View.GONE);
                        okLayout.setVisibility(View.VISIBLE);
                        messageView.setText(R.string.art_not_applied);
                    }
                }
            }

            // Only dismisses and toasts; unlike the failure branches of onNext it does not swap
            // the dialog panes.
            @Override
            public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                appUtils.dismissProgressDialog();
                appUtils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onComplete() {
            }
        };
    }


    /**
     * A single-item stream, so the blocking network work in map runs on whichever scheduler
     * subscribes to it.
     */
    private Observable<String> buildArtRequest(String base64Image, String artName) {

        return Observable.just(true)
                .map(ignored -> uploadArtImage(base64Image, artName, ignored));

    }

    /**
     * Runs off the main thread and returns either the output file reference or the string "error";
     * every exception is swallowed here and never reaches onError.
     */
    private String uploadArtImage(String base64Image, String artName, Boolean ignored) {

        ArrayList<ArtModel> artModels = new ArrayList<>();
        // The form field name comes from remote config and the value is the base64 JPEG built by
        // prepareImage.
        artModels.add(new ArtModel(AppUtils.getRemoteConfig("art_file_to_upload_key"), base64Image));

        // This local shadows the outputUrl field; the field holds the download base and is not
        // changed here.
        String outputUrl = "error";
        try {
            // The endpoint is the art base URL, then the effect name, then a remote-configured
            // suffix.
            JSONObject jsonObject = (new ArtApiClient()).postArt(artUrl + artName + AppUtils.getRemoteConfig("art_url_key"), artModels);
            // optString yields an empty string when the key is absent, which createArtObserver
            // treats as failure.
            outputUrl = jsonObject.optString(AppUtils.getRemoteConfig("art_output_file_link_key"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputUrl;
    }

    /**
     * Single-item stream that writes the pending final bitmap when subscribed; used when leaving
     * with back.
     */
    private Observable<Boolean> buildSaveObservable() {

        return Observable.just(true)
                .map(ignored -> saveFinalBitmap(ignored));

    }
    /**
     * Single-item stream that writes resultBitmap and emits its path; used when the user confirms.
     */
    private Observable<String> buildPathObservable() {

        return Observable.just(true)
                .map(ignored -> saveCurrentBitmap(ignored));

    }

    /**
     * Writes BbpFinalActivity.pendingBitmap as PNG into the pictures directory. It returns true
     * even when there is no bitmap or the write fails, so the exit observer still finishes.
     */
    private Boolean saveFinalBitmap(Boolean ignored) {
        if (BbpFinalActivity.pendingBitmap != null) {
            try {
                String folder = appUtils.getPicturesDirPath();
                // Same file name as saveCurrentBitmap, so whichever save runs last overwrites the
                // other's output.
                File outFile = new File(folder, AppConstants.editedFolder + ".png");

                // createNewFile does nothing when the file exists; the stream below truncates and
                // overwrites it.
                outFile.createNewFile();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                BbpFinalActivity.pendingBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bytes);
                byte[] bitmapData = bytes.toByteArray();
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    fos.write(bitmapData);
                    fos.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Writes resultBitmap as PNG and returns the file path. The path is set before writing, so it
     * is returned even if the write throws. With no bitmap it returns null, which RxJava 3's map
     * turns into an error that reaches the save observer's onError.
     */
    private String saveCurrentBitmap(Boolean ignored) {
        String path = null;
        if (resultBitmap != null) {
            try {
                String folder = appUtils.getPicturesDirPath();
                File outFile = new File(folder, AppConstants.editedFolder + ".png");
                path = outFile.getPath();

                outFile.createNewFile();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                resultBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bytes);
                byte[] bitmapData = bytes.toByteArray();
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    fos.write(bitmapData);
                    fos.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }


    /**
     * Fits the image into 960 pixels on its longer side and adds a 30-pixel strip on top. The
     * padded image is encoded as JPEG quality 100 in base64 for upload, and the unpadded version
     * is shown meanwhile.
     */
    private void prepareImage() {
        if (originalBitmap != null) {
            int bitmapHeight = originalBitmap.getHeight();
            int bitmapWidth = originalBitmap.getWidth();
            int height = 960;
            int width = 960;
            // the image is drawn 30px down, leaving a strip the service output is cropped by
            int offset = 15;
            Bitmap newImg;
            // A 1920x1080 image gives width 960 and height 960*1080/1920 = 540; a 1080x1920 one
            // gives height 960 and width 540. Square images take the else branch and stay 960x960.
            if (bitmapWidth > bitmapHeight) {
                height = width * bitmapHeight / bitmapWidth;
            } else {
                width = height * bitmapWidth / bitmapHeight;
            }
            // The source is first stretched to the padded height, 960x570 for the landscape
            // example, and copied as mutable ARGB_8888 so a Canvas can draw on it.
            newImg = Bitmap.createScaledBitmap(originalBitmap, width, height + 2 * offset, false).copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(newImg);
            // Shrinking the stretched copy back to width x height (960x540) gives the displayed
            // image and replaces originalBitmap.
            originalBitmap = Bitmap.createScaledBitmap(newImg, width, height, false);
            imageViewArt.setImageBitmap(originalBitmap);
            // Drawing it 30 pixels down covers rows 30 to 569 of the padded image, leaving the top
            // 30 rows as the stretched image's top; createArtObserver later crops those rows from
            // the result.
            canvas.drawBitmap(originalBitmap, 0, 2 * offset, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            newImg.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            base64Image = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        }
    }

    /**
     * Saves only after an effect has been applied; otherwise asks the user to add art first.
     */
    private void onApplyClicked(View view) {

        if (applied){
            try {
                saveCurrentArt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else{
            appUtils.showToast(getResources().getString(R.string.please_add_art));
        }

    }

    /**
     * Native-ad applying dialog and its views, set only when showApplyingDialog builds that
     * dialog; the art observer and the OK handler read them.
     */
    private Dialog dialog;
    private NativeAd nativeAd;
    private LinearLayout progressLayout;
    private RelativeLayout okLayout;
    private TextView messageView;

    @SuppressLint("InflateParams")
    private void showApplyingDialog(){

        // With a native ad ready, a custom dialog shows the ad and a progress pane. Without one,
        // AppUtils' plain loading dialog is used and the fields below are left untouched.
        if (nativeAd!=null) {
            try {
                dialog = new Dialog(BbpArtActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.bbpdialog_art_applying);
                FrameLayout ad = dialog.findViewById(R.id.frameAd);
                NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.bbpad_unified_dialog, null);
                appUtils.populateNativeAd(nativeAd, adView);
                ad.removeAllViews();
                ad.addView(adView);
                progressLayout = dialog.findViewById(R.id.linearProgress);
                okLayout = dialog.findViewById(R.id.linearOk);
                messageView = dialog.findViewById(R.id.textViewMessage);
                CardView cardView = dialog.findViewById(R.id.cardViewOk);
                cardView.setOnClickListener(v -> onDialogOkClicked(v));
                dialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            // The same progress dialog that createArtObserver dismisses on every outcome.
            appUtils.showLoadingDialog(getResources().getString(R.string.applying_art));
        }

    }

    /**
     * Closes the ad dialog and destroys the shown native ad, then requests a new one. Until it
     * loads, further effects use the plain loading dialog.
     */
    private void onDialogOkClicked(View view) {
        if (dialog.isShowing()) {
            dialog.dismiss();
            nativeAd.destroy();
            nativeAd = null;
            refreshNativeAd();
        }
    }

    /**
     * Null until a load succeeds and again after each dismissal; the unlock dialog checks it to
     * decide whether a video can be shown.
     */
    private RewardedAd rewardedAd = null;
    /**
     * Grants the unlock for the stored adId; applying the effect waits until the ad is dismissed.
     */
    private final OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            appUtils.unlockArt(adId);
        }
    };

    /**
     * Loads a rewarded ad only when none is held and attaches the dismissal callback. A failed
     * load leaves rewardedAd null, so the next watch tap tries again.
     */
    private void loadRewardedAd() {
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // A rewarded ad shows once, so the reference is dropped and a fresh load follows
                // below.
                rewardedAd = null;
                // The unlock is checked in storage rather than assumed, so closing the video early
                // applies nothing.
                if (appUtils.isArtUnlockedInDb(adId)) {
                    if (artEffectAdapter != null)
                        artEffectAdapter.notifyDataSetChanged();

                    String value = null;
                    // Finds the art value for the unlocked id, comparing without case; if several
                    // entries match, the last one wins.
                    for (int i = 0; i < artEffectList.size(); i++) {
                        if (adId.equalsIgnoreCase(artEffectList.get(i).getId()))
                            value = artEffectList.get(i).getArtValue();
                    }

                    if (value != null && !value.isEmpty())
                        applyEffect(value);
                }
                // Reset so a later reward cannot unlock this effect again by mistake.
                adId = "0";
                loadRewardedAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
            }
        };
        if (rewardedAd == null) {
            RewardedAd.load(this, getString(R.string.reward_ad_id),
                    AppUtils.buildAdRequest(), new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NotNull RewardedAd rewardedAd) {
                            BbpArtActivity.this.rewardedAd = rewardedAd;
                            BbpArtActivity.this.rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                        }
                    });
        }
    }

    private void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    private void refreshNativeAd() {
        loadNativeAd();
    }

    /**
     * Requests one native ad; when it arrives it is stored for the next applying dialog. Errors
     * are swallowed, leaving nativeAd as it was.
     */
    public void loadNativeAd() {
        try {
            AdLoader.Builder builder = new AdLoader.Builder(this, getString(R.string.ad_unit_id));

            builder.forNativeAd(nativeAd -> setNativeAd(nativeAd));

            // Video in the native ad starts with sound on.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(false)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build();

            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.build();

            adLoader.loadAd(AppUtils.buildAdRequest());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes BbpFinalActivity.pendingBitmap to the edited file, then finishes whether the write succeeded or
     * not.
     */
    private void saveAndExit() {
        // The observer in callThreeDisposable finishes on success; onError only toasts and keeps
        // the screen open.
        appUtils.showLoadingDialog(getString(R.string.please_wait));

        DisposableObserver<Boolean> saveObserver = createExitObserver();

        buildSaveObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(saveObserver);
        callThreeDisposable.add(saveObserver);
    }

    /**
     * Any emitted value counts as success because saveFinalBitmap always returns true.
     */
    private DisposableObserver<Boolean> createExitObserver() {

        return new DisposableObserver<Boolean>() {
            @Override
            public void onNext(@io.reactivex.rxjava3.annotations.NonNull Boolean result) {
                appUtils.dismissProgressDialog();
                finish();
            }

            @Override
            public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                appUtils.dismissProgressDialog();
                appUtils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onComplete() {

            }
        };
    }

    private AdView bannerAd;
    /**
     * Sizes the banner through AppUtils, loads and shows it; any failure, including out of memory,
     * is swallowed and leaves it as it was.
     */
    private void loadBanner() {
        try {
            AdSize adSize = AppUtils.getAdSize(this);
            bannerAd.setAdSize(adSize);
            bannerAd.loadAd(AppUtils.buildAdRequest());
            bannerAd.setVisibility(View.VISIBLE);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes resultBitmap on an io thread behind a please-wait dialog; the observer is tracked in
     * callTwoDisposable.
     */
    private void saveCurrentArt() {
        appUtils.showLoadingDialog(getString(R.string.please_wait));

        DisposableObserver<String> saveObserver = createSaveObserver();

        buildPathObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(saveObserver);
        callTwoDisposable.add(saveObserver);
    }

    /**
     * Back does not finish at once: it saves the pending final bitmap first, and the exit observer
     * finishes.
     */
    @Override
    public void onBackPressed() {
        saveAndExit();
    }

    /**
     * Hands the result to the static listener and closes only for a non-empty path; an empty one
     * just removes the dialog.
     */
    private DisposableObserver<String> createSaveObserver() {

        return new DisposableObserver<String>() {
            @Override
            public void onNext(@NotNull String result) {
                appUtils.dismissProgressDialog();
                if (!result.equalsIgnoreCase("")) {
                    if (listener != null)
                        listener.onBitmap(resultBitmap);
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

    /**
     * Ads are started first. An empty art_url from remote config closes the screen; otherwise the
     * effect list is fetched while the image is compressed, decoded and prepared.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbpactivity_art);
        appUtils = new AppUtils(this);
        appUtils.logModuleEvent("Art Activity");
        loadRewardedAd();
        boolean proceed = true;
        imageViewArt = findViewById(R.id.imageViewArt);
        CardView cardViewNext = findViewById(R.id.cardViewNext);
        recyclerView = findViewById(R.id.recyclerView);

        LinearLayout adContainer = findViewById(R.id.banner_container);
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.banner_google));
        adContainer.addView(bannerAd);
        loadBanner();
        loadNativeAd();

        artUrl = MyApplication.remoteConfig.getString("art_url");

        // Base for downloading results; the art observer appends the file name returned by the
        // upload.
        outputUrl = artUrl + AppUtils.getRemoteConfig("art_output_file_link_key_folder");

        if (artUrl.isEmpty()){
            proceed = false;
            appUtils.showToast(getString(R.string.art_effect_down));
            // finish() does not stop this method, so the click listener at the end is still
            // attached.
            finish();
        }

        if (proceed) {
            appUtils.showLoadingDialog(getString(R.string.please_wait));
            loadEffects();
            String originalFilePath = AppConstants.editedFilePath;
            // For ".../photo.jpg" the name becomes "photo.jpg" and then "photo"; a name whose only
            // dot is first, such as ".img", keeps its dot because pos must be above 0.
            String filename = originalFilePath.substring(originalFilePath.lastIndexOf('/') + 1);

            int pos = filename.lastIndexOf(".");
            if (pos > 0)
                filename = filename.substring(0, pos);

            // The compressed copy is decoded instead of the original path; an empty result or a
            // failed decode closes the screen.
            String compressedFile = appUtils.compressAndSaveImage(originalFilePath, filename);

            if (!AppUtils.isEmptyString(compressedFile)) {
                Bitmap bitmap = BitmapFactory.decodeFile(compressedFile);
                if (bitmap != null) {
                    int height = bitmap.getHeight();
                    int width = bitmap.getWidth();
                    originalBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                } else {
                    appUtils.showToast(getString(R.string.image_invalid));
                    // Execution continues after finish(); originalBitmap stays null, so
                    // prepareImage does nothing.
                    finish();
                }
            } else {
                appUtils.showToast(getString(R.string.image_invalid));
                finish();
            }

            try {
                // onCreate already runs on the main thread, so runOnUiThread runs prepareImage
                // immediately and its exceptions reach this catch.
                runOnUiThread(() -> prepareImage());
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                appUtils.showToast(getString(R.string.something_went_wrong));
                finish();
            }

        }
        cardViewNext.setOnClickListener(v -> onApplyClicked(v));
    }

    /**
     * Banner is destroyed before the activity, and clearing the three containers disposes pending
     * observers so no late callback touches this activity's views.
     */
    @Override
    protected void onDestroy() {
        try{
            if (bannerAd!=null)
                bannerAd.destroy();
            super.onDestroy();
            applied = false;
            appUtils.dismissProgressDialog();

            callOneDisposable.clear();
            callTwoDisposable.clear();
            callThreeDisposable.clear();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Banner pauses and resumes with the activity so it does not refresh while hidden.
     */
    @Override
    public void onPause() {
        if(bannerAd!=null)
            bannerAd.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(bannerAd!=null)
            bannerAd.resume();
    }

}
