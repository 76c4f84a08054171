/* Stand-in for Firebase Authentication (not served by any registry here); see README. */
package com.google.firebase.auth;

/** The credential's e-mail already belongs to an account of another sign-in method. */
public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    private final String email;

    public FirebaseAuthUserCollisionException(String email) {
        super("An account already exists with the same e-mail address but a different sign-in method");
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
