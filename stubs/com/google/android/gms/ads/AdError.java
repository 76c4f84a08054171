/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): every ad loads; see README. */
package com.google.android.gms.ads;

/** Why an ad failed to load or show. */
public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
