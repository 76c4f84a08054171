/* Stand-in for Google Sign-In (not served by any registry here): it signs in through the stand-in sign-in screen; see README. */
package com.google.android.gms.auth.api.signin;

/** What the sign-in asks for; the stand-in's screen always answers an id token and e-mail. */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
