/* Stand-in for Firebase Remote Config (not served by any registry here); see README. */
package com.google.firebase.remoteconfig;

/** Fetch settings; the stand-in keeps the library defaults. */
public class FirebaseRemoteConfigSettings {

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
