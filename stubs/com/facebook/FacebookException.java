/* Stand-in for Facebook Login (not served by any registry here): it signs in through the stand-in sign-in screen; see README. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
