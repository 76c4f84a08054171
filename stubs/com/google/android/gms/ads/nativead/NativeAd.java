/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): every ad loads; see README. */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** A native ad: a headline, a call-to-action text and a blank icon. */
public class NativeAd {
    private final String headline;
    private final String callToAction;
    private final Image icon = new Image();

    public NativeAd(Context context) {
        headline = "Sponsored";
        callToAction = "Open";
    }

    public String getHeadline() {
        return headline;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Image getIcon() {
        return icon;
    }

    public void destroy() {
    }

    /** The ad's icon. */
    public static class Image {
        private final Drawable drawable = new ColorDrawable(Color.LTGRAY);

        public Drawable getDrawable() {
            return drawable;
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
