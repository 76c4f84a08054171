/* Stand-in for Facebook Login (not served by any registry here): it signs in through the stand-in sign-in screen; see README. */
package com.facebook;

/** The token Facebook Login answered with. */
public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
