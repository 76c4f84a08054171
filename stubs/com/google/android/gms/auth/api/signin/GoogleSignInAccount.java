/* Stand-in for Google Sign-In (not served by any registry here): it signs in through the stand-in sign-in screen; see README. */
package com.google.android.gms.auth.api.signin;

/** A signed-in Google account: its id and the id token for Firebase. */
public class GoogleSignInAccount {
    private final String id;
    private final String idToken;

    GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }
}
