package com.callavex.body.builder.photo.suit.editor.bbpmodels;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One art effect of getArtEffects.php: its id and the value the art service is called with.
 */
public class ArtEffect {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("artValue")
    @Expose
    private String artValue;

    public String getId() {
        return id;
    }

    public String getArtValue() {
        return artValue;
    }
}
