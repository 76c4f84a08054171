/* Stand-in for Firebase Authentication (not served by any registry here); see README. */
package com.google.firebase.auth;

import android.net.Uri;

/** The signed-in user, as the sign-in account describes it. */
public class FirebaseUser {
    private final SignInAccount account;

    FirebaseUser(SignInAccount account) {
        this.account = account;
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
