/* Stand-in for Firebase Authentication (not served by any registry here); see README. */
package com.google.firebase.auth;

/** The outcome of a sign-in: the user and the credential used. */
public class AuthResult {
    private final FirebaseUser user;
    private final AuthCredential credential;

    AuthResult(FirebaseUser user, AuthCredential credential) {
        this.user = user;
        this.credential = credential;
    }

    public FirebaseUser getUser() {
        return user;
    }

    public AuthCredential getCredential() {
        return credential;
    }
}
