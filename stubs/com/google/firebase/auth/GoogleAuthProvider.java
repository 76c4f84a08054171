/* Stand-in for Firebase Authentication (not served by any registry here); see README. */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    /** A credential for the account the Google sign-in screen issued the id token for. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, SignInAccount.forToken(idToken));
    }
}
