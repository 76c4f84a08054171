/* Stand-in for Firebase Authentication (not served by any registry here); see README. */
package com.google.firebase.auth;

/** The outcome of a sign-in: the credential used. */
public class AuthResult {
    private final AuthCredential credential;

    AuthResult(AuthCredential credential) {
        this.credential = credential;
    }

    public AuthCredential getCredential() {
        return credential;
    }
}
