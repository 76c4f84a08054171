/* Stand-in for Play In-App Review (not served by any registry here): the review flow completes; see README. */
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

/** Asks for a review: the request is granted and the flow completes. */
public class ReviewManager {

    public Task<ReviewInfo> requestReviewFlow() {
        return Task.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        Log.i("ReviewManager", "Review flow shown on " + activity.getClass().getSimpleName());
        return Task.forResult(null);
    }
}
