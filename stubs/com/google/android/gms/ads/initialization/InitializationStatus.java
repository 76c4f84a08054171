/* Stand-in for the Google Mobile Ads SDK (not served by any registry here): every ad loads; see README. */
package com.google.android.gms.ads.initialization;

/** The state handed to the initialisation listener; the stand-in has no adapters. */
public class InitializationStatus {
}
