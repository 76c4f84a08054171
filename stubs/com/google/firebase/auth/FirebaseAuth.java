/* Stand-in for Firebase Authentication (not served by any registry here): it signs in with the credential it is given; see README. */
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Signs in with a credential and keeps the signed-in user until signOut. One account belongs to
 * one e-mail: another method's credential for a known e-mail collides, unless it is Google's or
 * was linked to that account.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;
    private final Map<String, Set<String>> providersByEmail = new HashMap<>();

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
            return Tasks.forException(new FirebaseAuthException("The credential names no account"));
        }
        String email = credential.getAccount().email;
        Set<String> providers = providersByEmail.computeIfAbsent(email, k -> new HashSet<>());
        if (!providers.isEmpty() && !providers.contains(credential.getProvider())
                && !GoogleAuthProvider.PROVIDER_ID.equals(credential.getProvider())) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(email));
        }
        providers.add(credential.getProvider());
        currentUser = new FirebaseUser(credential.getAccount(), this);
        return Tasks.forResult(new AuthResult(credential));
    }

    /** Adds the credential's method to the user's account. */
    Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        if (credential == null || credential.getAccount() == null) {
            return Tasks.forException(new FirebaseAuthException("The credential names no account"));
        }
        providersByEmail.computeIfAbsent(user.getEmail(), k -> new HashSet<>()).add(credential.getProvider());
        return Tasks.forResult(new AuthResult(credential));
    }

    /** A provider sign-in left running by an earlier screen; the stand-in keeps none. */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    /** Opens the provider's sign-in screen; the task completes with its credential. */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        SignInActivity.pendingProviderSignIn = source;
        activity.startActivity(SignInActivity.intentFor(activity, provider.getProviderId()));
        return source.getTask();
    }

    public void signOut() {
        currentUser = null;
    }
}
