package com.callavex.body.builder.photo.suit.editor.bbpmodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of eraser.php: a status flag, the image as Base64 and a message.
 */
public class EraserData {

    @SerializedName("status")
    @Expose
    private boolean status;
    @SerializedName("img")
    @Expose
    private String img;
    @SerializedName("message")
    @Expose
    private String message;

    public boolean getStatus() {
        return status;
    }

    public String getImg() {
        return img;
    }

    public String getMessage() {
        return message;
    }
}
