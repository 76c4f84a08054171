/*
 * Holds one post as the server returns it: Gson fills each field from the JSON key named in its
 * @SerializedName, and @Expose marks every field for inclusion when Gson is set to require that
 * annotation. The class is Parcelable, so a post can be put into a Parcel by writeToParcel and
 * rebuilt through CREATOR, which calls the Parcel constructor. Those two methods must handle the
 * fields in the same order. Getters expose the values, and setters let callers change most of them
 * after loading.
 */
package com.callavex.body.builder.photo.suit.editor.bbpmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MyPostModel implements Parcelable {

    @SerializedName("post_id")
    @Expose
    private String postId;
    @SerializedName("post_image")
    @Expose
    private String postImage;
    /**
     * Kept as the String the JSON carries, so a caller that adds to or subtracts from the count
     * has to parse it first and write it back with setPostLikeCount.
     */
    @SerializedName("post_like_count")
    @Expose
    private String postLikeCount;
    @SerializedName("post_description")
    @Expose
    private final String postDescription;
    @SerializedName("user_id")
    @Expose
    private String userId;
    @SerializedName("image_app_url")
    @Expose
    private final String imageAppUrl;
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
     * Boxed Integer, so it stays null when the reply has no "liked" key; the Parcel code keeps
     * that null apart from any int value.
     */
    @SerializedName("liked")
    @Expose
    private Integer liked;
    @SerializedName("reaction")
    @Expose
    private String reaction;
    /**
     * Like postDescription and imageAppUrl, this can only be given a value by the constructor, by
     * Gson or by the Parcel constructor, since no setter writes it.
     */
    @SerializedName("reactionsAll")
    @Expose
    private final String reactionsAll;
    @SerializedName("post_date")
    @Expose
    private String postDate;
    @SerializedName("app_name")
    @Expose
    private String appName;

    /**
     * Fields declared final here (description, image URL, reactionsAll) can only be set through
     * this constructor or from a Parcel; the like count and liked flag follow each like reply.
     */
    public MyPostModel(String postId, String postImage, String postLikeCount, String postDescription, String userId, String imageAppUrl, String createdDate, String fullName, String userImage, Integer liked, String reaction, String reactionsAll, String postDate, String appName) {
        this.postId = postId;
        this.postImage = postImage;
        this.postLikeCount = postLikeCount;
        this.postDescription = postDescription;
        this.userId = userId;
        this.imageAppUrl = imageAppUrl;
        this.createdDate = createdDate;
        this.fullName = fullName;
        this.userImage = userImage;
        this.liked = liked;
        this.reaction = reaction;
        this.reactionsAll = reactionsAll;
        this.postDate = postDate;
        this.appName = appName;
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them, since a Parcel is a
     * plain sequence with no field names. Adding a field means adding it at the same position in
     * both methods; otherwise every later field is read from the wrong slot.
     */
    protected MyPostModel(Parcel in) {
        postId = in.readString();
        postImage = in.readString();
        postLikeCount = in.readString();
        postDescription = in.readString();
        userId = in.readString();
        imageAppUrl = in.readString();
        createdDate = in.readString();
        fullName = in.readString();
        userImage = in.readString();
        // A leading presence byte tells null apart from a number: writeToParcel sends 0 alone for
        // null, or 1 followed by the int. For liked = 1 the Parcel holds byte 1 then int 1, and
        // this line reads back 1.
        liked = in.readByte() == 0 ? null : in.readInt();
        reaction = in.readString();
        reactionsAll = in.readString();
        postDate = in.readString();
        appName = in.readString();
    }

    /**
     * Android looks up a public static field named CREATOR to rebuild Parcelable objects, for
     * example when a post is passed in an Intent extra.
     */
    public static final Creator<MyPostModel> CREATOR = new Creator<MyPostModel>() {
        @Override
        public MyPostModel createFromParcel(Parcel in) {
            return new MyPostModel(in);
        }

        @Override
        public MyPostModel[] newArray(int size) {
            // Gives back an array of nulls of the given length, which the Parcel then fills when
            // reading a typed array of posts.
            return new MyPostModel[size];
        }
    };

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

    public void setLiked(Integer liked) {
        this.liked = liked;
    }

    public void setPostLikeCount(String postLikeCount) {
        this.postLikeCount = postLikeCount;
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

    @Override
    public int describeContents() {
        // 0 declares that the flattened form holds no file descriptors, since every field is a
        // String or an int.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(postId);
        parcel.writeString(postImage);
        parcel.writeString(postLikeCount);
        parcel.writeString(postDescription);
        parcel.writeString(userId);
        parcel.writeString(imageAppUrl);
        parcel.writeString(createdDate);
        parcel.writeString(fullName);
        parcel.writeString(userImage);
        // The flag byte must come before the int so the Parcel constructor knows whether to read
        // one; this is the only field that can't go through writeString directly.
        if (liked == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeInt(liked);
        }
        parcel.writeString(reaction);
        parcel.writeString(reactionsAll);
        parcel.writeString(postDate);
        parcel.writeString(appName);
    }
}
