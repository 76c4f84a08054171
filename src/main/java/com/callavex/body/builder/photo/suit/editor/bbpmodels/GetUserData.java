package com.callavex.body.builder.photo.suit.editor.bbpmodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of login.php: ResponseCodeModel's status envelope plus the signed-in user.
 */
public class GetUserData extends ResponseCodeModel {

    /**
     * Null when the response has no "UserData" key.
     */
    @SerializedName("UserData")
    @Expose
    private UserData userData;

    public UserData getUserData() {
        return userData;
    }
}
