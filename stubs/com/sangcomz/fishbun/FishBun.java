/* Stand-in for the FishBun image picker (not served by any registry here): it picks through the system picker; see README. */
package com.sangcomz.fishbun;

import android.app.Activity;

/** Starts building a picker for the activity, which gets the picked images back. */
public class FishBun {
    /** The request code the picked images come back with. */
    public static final int FISHBUN_REQUEST_CODE = 27;
    /** The result extra holding the picked Uris. */
    public static final String INTENT_PATH = "intent_path";

    public static FishBunCreator with(Activity activity) {
        return new FishBunCreator(activity);
    }
}
