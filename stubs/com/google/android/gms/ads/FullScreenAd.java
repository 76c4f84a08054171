/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): every ad loads; see README. */
package com.google.android.gms.ads;

import android.app.Activity;

/** What the full-screen ads share: showing calls shown, then dismissed. */
public abstract class FullScreenAd {
    private FullScreenContentCallback callback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Shows the ad on the activity; onShown runs between shown and dismissed. */
    protected void showAd(Activity activity, Runnable onShown) {
        FullScreenContentCallback current = callback;
        if (activity == null) {
            if (current != null) {
                current.onAdFailedToShowFullScreenContent(new AdError(0, "No activity to show the ad on"));
            }
            return;
        }
        if (current != null) {
            current.onAdShowedFullScreenContent();
        }
        if (onShown != null) {
            onShown.run();
        }
        if (current != null) {
            current.onAdDismissedFullScreenContent();
        }
    }
}
