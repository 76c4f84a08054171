/* Stand-in for Google Sign-In (not served by any registry here): it signs in through the stand-in sign-in screen; see README. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.SignInActivity;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
    }

    /** Opens the stand-in sign-in screen for Google. */
    public Intent getSignInIntent() {
        return SignInActivity.intentFor(context, "google.com");
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        return Tasks.forResult(null);
    }
}
