package com.callavex.body.builder.photo.suit.editor.bbpmodels;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of getArtEffects.php: the status envelope plus the effects.
 */
public class ArtEffectsData {

    @SerializedName("ResponseCode")
    @Expose
    private String responseCode;
    @SerializedName("ResponseMsg")
    @Expose
    private String responseMsg;
    @SerializedName("ArtEffects")
    @Expose
    private List<ArtEffect> artEffects;

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public List<ArtEffect> getArtEffects() {
        return artEffects;
    }
}
