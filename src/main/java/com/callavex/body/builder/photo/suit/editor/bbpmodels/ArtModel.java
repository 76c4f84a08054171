package com.callavex.body.builder.photo.suit.editor.bbpmodels;

/**
 * One form field that ArtApiClient posts to the art service: its name and its value.
 */
public class ArtModel {

    private final String artName;
    private String artValue;

    public ArtModel(String artName, String artValue) {
        this.artName = artName;
        this.artValue = artValue;
    }

    public String getArtName() {
        return artName;
    }

    public String getArtValue() {
        return artValue;
    }

    public void setArtValue(String artValue) {
        this.artValue = artValue;
    }
}
