/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): every ad loads; see README. */
package com.google.android.gms.ads;

/** Told when a banner or native ad loads or fails. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
