/* Stand-in for Firebase Authentication (not served by any registry here); see README. */
package com.google.firebase.auth;

/** A provider's proof of sign-in: the provider and the account its token stands for. */
public class AuthCredential {
    private final String provider;
    private final SignInAccount account;

    AuthCredential(String provider, SignInAccount account) {
        this.provider = provider;
        this.account = account;
    }

    public String getProvider() {
        return provider;
    }

    SignInAccount getAccount() {
        return account;
    }
}
