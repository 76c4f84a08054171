/*
 * Gson fills the four private text fields from the JSON keys named in their annotations, and a key
 * that is missing leaves its field null.
 */
package com.callavex.body.builder.photo.suit.editor.bbpmodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One user that the signed-in user has blocked, as getBlockedUsers.php lists it.
 */
public class BlockedUser {

    @SerializedName("blocked_id")
    @Expose
    private String blockedId;
    @SerializedName("user_id")
    @Expose
    private String userId;
    @SerializedName("full_name")
    @Expose
    private String fullName;
    /**
     * This field and its getter keep the snake-case JSON name, while the other three fields use
     * camel case.
     */
    @SerializedName("user_image")
    @Expose
    private String user_image;

    public String getBlockedId() {
        return blockedId;
    }

    public String getUserId() {
        return userId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getUser_image() {
        return user_image;
    }
}
