/* Stand-in for Firebase Authentication (not served by any registry here); see README. */
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    /** A credential for the account the Facebook login screen issued the access token for. */
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, SignInAccount.forToken(accessToken));
    }
}
