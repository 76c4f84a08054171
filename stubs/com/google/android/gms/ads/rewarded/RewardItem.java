/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): every ad loads; see README. */
package com.google.android.gms.ads.rewarded;

/** The reward a rewarded ad grants; the app only needs to know one was earned. */
public class RewardItem {
}
