package com.callavex.body.builder.photo.suit.editor.utils;

import app.config.AppConstants;

/**
 * The kinds of clip art a ClipArtView shows.
 */
public final class ClipArtConstants {

    public static final class ItemType {
        /** A sticker bitmap; the final editor passes AppConstants.stickerFolder. */
        public static final String IMAGE = AppConstants.stickerFolder;
        /** An emoji drawn as text. */
        public static final String EMOJI = AppConstants.emojiFolder;
    }
}
