/* Stand-in for Play In-App Review (not served by any registry here): the review flow completes; see README. */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
