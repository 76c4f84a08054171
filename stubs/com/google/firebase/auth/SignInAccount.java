/* Stand-in for Firebase Authentication (not served by any registry here); see README. */
package com.google.firebase.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An account that a stand-in sign-in screen has signed in, kept under the token it issued, so
 * that a credential built from that token names it.
 */
public final class SignInAccount {
    private static final Map<String, SignInAccount> BY_TOKEN = new ConcurrentHashMap<>();

    public final String id;
    public final String name;
    public final String email;
    public final String photoUrl;

    public SignInAccount(String id, String name, String email, String photoUrl) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    /** Keeps the account under the token that the sign-in screen hands back. */
    public static void register(String token, SignInAccount account) {
        BY_TOKEN.put(token, account);
    }

    /** The account a token was issued for, or null. */
    public static SignInAccount forToken(String token) {
        return token == null ? null : BY_TOKEN.get(token);
    }
}
