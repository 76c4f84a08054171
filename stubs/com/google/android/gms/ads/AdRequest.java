/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): every ad loads; see README. */
package com.google.android.gms.ads;

/** One ad request; the stand-in needs no targeting. */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
