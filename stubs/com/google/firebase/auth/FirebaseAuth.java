/* Stand-in for Firebase Authentication (not served by any registry here): it signs in with the credential it is given; see README. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Signs in with a credential and keeps the signed-in user until signOut. */
public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The user becomes the one the credential names; a credential naming no account fails. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null || credential.getAccount() == null) {
            return Tasks.forException(new IllegalArgumentException("The credential names no account"));
        }
        currentUser = new FirebaseUser(credential.getAccount());
        return Tasks.forResult(new AuthResult(currentUser, credential));
    }

    public void signOut() {
        currentUser = null;
    }
}
