package com.callavex.body.builder.photo.suit.editor.editor;

/**
 * What an item added on top of the editor's image is.
 */
public enum ItemType {
    TEXT,
    IMAGE,
    EMOJI
}
