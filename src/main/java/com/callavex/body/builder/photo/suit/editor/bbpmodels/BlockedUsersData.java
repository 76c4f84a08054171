package com.callavex.body.builder.photo.suit.editor.bbpmodels;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of getBlockedUsers.php: the status envelope plus the blocked users.
 */
public class BlockedUsersData {

    @SerializedName("ResponseCode")
    @Expose
    private String responseCode;
    @SerializedName("ResponseMsg")
    @Expose
    private String responseMsg;
    @SerializedName("BlockedUsers")
    @Expose
    private List<BlockedUser> blockedUsers;

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public List<BlockedUser> getBlockedUsers() {
        return blockedUsers;
    }
}
