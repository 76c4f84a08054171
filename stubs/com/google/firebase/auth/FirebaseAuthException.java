/* Stand-in for Firebase Authentication (not served by any registry here); see README. */
package com.google.firebase.auth;

/** A failed sign-in. */
public class FirebaseAuthException extends Exception {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
