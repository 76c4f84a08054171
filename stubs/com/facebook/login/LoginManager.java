/* Stand-in for Facebook Login (not served by any registry here): it signs in through the stand-in sign-in screen; see README. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.google.firebase.auth.SignInActivity;

/** Runs Facebook Login: the login screen's answer reaches the registered callback. */
public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Opens the login screen; its answer comes back through the activity's onActivityResult. */
    public void logIn(Activity activity) {
        activity.startActivityForResult(SignInActivity.intentFor(activity, "facebook.com"), REQUEST_CODE);
    }

    /** The login screen's answer: a token on success, else a cancel. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_TOKEN);
        if (resultCode == Activity.RESULT_OK && token != null) {
            callback.onSuccess(new LoginResult(new AccessToken(token)));
        } else {
            callback.onCancel();
        }
        return true;
    }

    /** Nothing stays signed in between logins. */
    public void logOut() {
    }
}
