/* Stand-in for Firebase Authentication (not served by any registry here); see README. */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

/** The signed-in user, as the sign-in account describes it. */
public class FirebaseUser {
    private final SignInAccount account;
    private final FirebaseAuth auth;

    FirebaseUser(SignInAccount account, FirebaseAuth auth) {
        this.account = account;
        this.auth = auth;
    }

    /** Lets the credential's method sign in to this account too. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return auth.link(this, credential);
    }

    public String getUid() {
        return account.id;
    }

    public String getDisplayName() {
        return account.name;
    }

    public String getEmail() {
        return account.email;
    }

    public Uri getPhotoUrl() {
        return account.photoUrl == null ? null : Uri.parse(account.photoUrl);
    }
}
