/* Stand-in for Facebook Login (not served by any registry here): it signs in through the stand-in sign-in screen; see README. */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

/** Hands the login screen's result on to the callback registered with it. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }
}
