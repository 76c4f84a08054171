/*
 * Gson reads it from the "UserData" object of GetUserData: each private field takes the JSON key
 * named in its annotation, and the getters return what was read, null for any key the response
 * left out. The fields follow the same order as UserDetail's constructor parameters, so the
 * getters map onto that constructor one to one.
 */
package com.callavex.body.builder.photo.suit.editor.bbpmodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One user as login.php answers it; every field is text.
 */
public class UserData {

    @SerializedName("uid")
    @Expose
    private String uid;
    @SerializedName("social_id")
    @Expose
    private String socialId;
    /**
     * Status is kept as the text the server sent, not as a boolean or a number.
     */
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("login_type")
    @Expose
    private String loginType;
    @SerializedName("user_name")
    @Expose
    private String userName;
    @SerializedName("full_name")
    @Expose
    private String fullName;
    @SerializedName("user_email")
    @Expose
    private String userEmail;
    @SerializedName("user_token")
    @Expose
    private String userToken;
    @SerializedName("user_image")
    @Expose
    private String userImage;
    /**
     * The date stays as the server's text; nothing here parses it.
     */
    @SerializedName("created_date")
    @Expose
    private String createdDate;
    @SerializedName("uploads")
    @Expose
    private String uploads;

    public String getUid() {
        return uid;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getStatus() {
        return status;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getUserName() {
        return userName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getUserImage() {
        return userImage;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getUploads() {
        return uploads;
    }
}
