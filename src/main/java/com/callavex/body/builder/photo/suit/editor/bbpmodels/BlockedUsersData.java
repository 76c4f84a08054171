package com.callavex.body.builder.photo.suit.editor.bbpmodels;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of getBlockedUsers.php: ResponseCodeModel's status envelope plus the blocked users.
 */
public class BlockedUsersData extends ResponseCodeModel {

    @SerializedName("BlockedUsers")
    @Expose
    private List<BlockedUser> blockedUsers;

    public List<BlockedUser> getBlockedUsers() {
        return blockedUsers;
    }
}
