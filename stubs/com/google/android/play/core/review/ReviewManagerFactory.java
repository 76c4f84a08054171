/* Stand-in for Play In-App Review (not served by any registry here): the review flow completes; see README. */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
