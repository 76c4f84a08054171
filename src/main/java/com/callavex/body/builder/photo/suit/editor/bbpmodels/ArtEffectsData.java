/*
 * A Gson model: the "ArtEffects" array fills artEffects, and when the key is missing from the
 * response the getter returns null.
 */
package com.callavex.body.builder.photo.suit.editor.bbpmodels;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of getArtEffects.php: ResponseCodeModel's status envelope plus the effects.
 */
public class ArtEffectsData extends ResponseCodeModel {

    @SerializedName("ArtEffects")
    @Expose
    private List<ArtEffect> artEffects;

    public List<ArtEffect> getArtEffects() {
        return artEffects;
    }
}
