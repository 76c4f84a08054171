/*
 * Wraps a server reply that carries a list of posts. Gson maps the four status keys (ResponseCode,
 * Result, ResponseMsg, TimeZone) to Strings and the "Post" array to a list of Post objects.
 * Callers read the status fields and then walk the list.
 */
package com.callavex.body.builder.photo.suit.editor.bbpmodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PostData {

    @SerializedName("ResponseCode")
    @Expose
    private String responseCode;
    @SerializedName("Result")
    @Expose
    private String result;
    @SerializedName("ResponseMsg")
    @Expose
    private String responseMsg;
    @SerializedName("TimeZone")
    @Expose
    private String timeZone;
    @SerializedName("Post")
    @Expose
    private List<Post> post = null;

    public List<Post> getPost() {
        return post;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public String getResult() {
        return result;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setPost(List<Post> post) {
        this.post = post;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

}
