package com.callavex.body.builder.photo.suit.editor.bbpmodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of login.php: the status envelope plus the signed-in user.
 */
public class GetUserData {

    @SerializedName("ResponseCode")
    @Expose
    private String responseCode;
    @SerializedName("ResponseMsg")
    @Expose
    private String responseMsg;
    /**
     * Null when the response has no "UserData" key.
     */
    @SerializedName("UserData")
    @Expose
    private UserData userData;

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public UserData getUserData() {
        return userData;
    }
}
