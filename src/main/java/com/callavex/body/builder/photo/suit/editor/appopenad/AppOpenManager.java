/*
 * Keeps at most one preloaded app-open ad and shows it when the whole process returns to the
 * foreground. Activity callbacks record the most recently started or resumed activity, which is
 * where the ad is shown. The process lifecycle's onStart triggers showAdIfAvailable. When an ad is
 * dismissed or fails to show, the held ad is cleared and a new load starts. If no ad is ready,
 * nothing is shown and a load is started instead. isShowingAd is static, so it is shared by every
 * instance.
 */
package com.callavex.body.builder.photo.suit.editor.appopenad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import org.jetbrains.annotations.NotNull;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

    /**
     * Null until a load succeeds, and reset to null when a show attempt ends; loadAd only requests
     * a new ad while this is null.
     */
    private AppOpenAd appOpenAd = null;
    /**
     * Set on every start and resume, and cleared when any activity is destroyed, not only the one
     * stored here.
     */
    private Activity currentActivity;
    private final Application application;
    /**
     * True only from onAdShowedFullScreenContent until dismissal or show failure, so a second
     * onStart while an ad is on screen takes the else branch.
     */
    private static boolean isShowingAd = false;

    public interface AdDismissCallback {
        void onDismiss();
    }

    private static void noOp() {
    }

    /**
     * Registration happens here, so the instance receives lifecycle callbacks for the rest of the
     * process.
     */
    public AppOpenManager(Application myApplication) {
        application = myApplication;
        application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Returns early while an ad is held, so repeated calls do not replace a ready ad. A successful
     * load stores the ad, and a failed load leaves the field null so the next call tries again.
     * Ads load in portrait using the start_app_id string as the ad unit.
     */
    public void loadAd() {
        if (isAdAvailable()) {
            return;
        }

        AppOpenAd.AppOpenAdLoadCallback loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                    }
                };
        AdRequest request = AppUtils.buildAdRequest();
        AppOpenAd.load(application, application.getString(R.string.start_app_id), request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    public boolean isAdAvailable() {
        return appOpenAd != null;
    }

    /**
     * The callback runs right away when no ad is shown, or later on dismissal or show failure; it
     * is not called when the ad appears.
     */
    public void showAdIfAvailable(@Nullable final AdDismissCallback callback) {
        if (!isShowingAd && isAdAvailable()) {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Cleared before loadAd, because loadAd returns at once while
                            // appOpenAd is non-null.
                            appOpenAd = null;
                            isShowingAd = false;
                            if (callback != null) {
                                callback.onDismiss();
                            }
                            loadAd();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(@NotNull AdError adError) {
                            appOpenAd = null;
                            isShowingAd = false;
                            if (callback != null) {
                                callback.onDismiss();
                            }
                            loadAd();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Set only once the ad is on screen, not when show is called.
                            isShowingAd = true;
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(currentActivity);
        } else {
            // Reached when an ad is already showing or none is loaded; the caller continues at
            // once, and loadAd does nothing if an ad is already held.
            if (callback != null) {
                callback.onDismiss();
            }
            loadAd();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        currentActivity = null;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    /**
     * ProcessLifecycleOwner calls onStart when the first activity becomes visible after the app
     * was fully in the background, so each return to the foreground tries to show an ad. The
     * passed callback does nothing.
     */
    @Override
    public void onStart(@NonNull @NotNull LifecycleOwner owner) {
        showAdIfAvailable(() -> noOp());
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }
}
