package com.callavex.body.builder.photo.suit.editor.bbpmodels;

/**
 * A post of the "All" feed. It carries the same fields as MyPostModel; the feed's adapters tell
 * the two lists apart by this type.
 */
public class BbpAllPostModel extends MyPostModel {

    public BbpAllPostModel(String postId, String postImage, String postLikeCount, String postDescription, String userId, String imageAppUrl, String createdDate, String fullName, String userImage, Integer liked, String reaction, String reactionsAll, String postDate, String appName) {
        super(postId, postImage, postLikeCount, postDescription, userId, imageAppUrl, createdDate, fullName, userImage, liked, reaction, reactionsAll, postDate, appName);
    }
}
