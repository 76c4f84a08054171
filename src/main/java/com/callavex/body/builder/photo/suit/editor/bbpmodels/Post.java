/*
 * Maps the same JSON post record as MyPostModel through Gson, with one field per key of the reply.
 * Unlike MyPostModel it is not Parcelable, it has a getter for reactionsAll, and it has no
 * constructor of its own, so Gson creates it and fills the fields directly. PostData holds a list
 * of these objects.
 */
package com.callavex.body.builder.photo.suit.editor.bbpmodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Post {

    @SerializedName("post_id")
    @Expose
    private String postId;
    @SerializedName("post_image")
    @Expose
    private String postImage;
    /**
     * Stored as text, as in MyPostModel, and with no setter here, so it changes only when the post
     * is parsed again.
     */
    @SerializedName("post_like_count")
    @Expose
    private String postLikeCount;
    @SerializedName("post_description")
    @Expose
    private String postDescription;
    @SerializedName("user_id")
    @Expose
    private String userId;
    @SerializedName("image_app_url")
    @Expose
    private String imageAppUrl;
    @SerializedName("created_date")
    @Expose
    private String createdDate;
    @SerializedName("full_name")
    @Expose
    private String fullName;
    @SerializedName("user_image")
    @Expose
    private String userImage;
    /**
     * Null when the JSON leaves out "liked", because Gson leaves a boxed field that is missing at
     * its default value.
     */
    @SerializedName("liked")
    @Expose
    private Integer liked;

    @SerializedName("reactionsAll")
    @Expose
    private String reactionsAll;

    @SerializedName("reaction")
    @Expose
    private String reaction;
    @SerializedName("post_date")
    @Expose
    private String postDate;
    @SerializedName("app_name")
    @Expose
    private String appName;

    /**
     * Returns the "reactionsAll" value as one raw String, without splitting it or checking its
     * format.
     */
    public String getReactionsAll() {
        return reactionsAll;
    }

    public String getAppName() {
        return appName;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getFullName() {
        return fullName;
    }

    public String getImageAppUrl() {
        return imageAppUrl;
    }

    public Integer getLiked() {
        return liked;
    }

    public String getPostDate() {
        return postDate;
    }

    public String getPostDescription() {
        return postDescription;
    }

    public String getPostId() {
        return postId;
    }

    public String getPostImage() {
        return postImage;
    }

    public String getPostLikeCount() {
        return postLikeCount;
    }

    public String getReaction() {
        return reaction;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setPostDate(String postDate) {
        this.postDate = postDate;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setPostImage(String postImage) {
        this.postImage = postImage;
    }

    public void setReaction(String reaction) {
        this.reaction = reaction;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

}
