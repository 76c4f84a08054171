/* Stand-in for Play In-App Review (not served by any registry here): the review flow completes; see README. */
package com.google.android.play.core.review;

/** Permission to show the review dialog once. */
public class ReviewInfo {
}
