/* Stand-in for Facebook Login (not served by any registry here): it signs in through the stand-in sign-in screen; see README. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
