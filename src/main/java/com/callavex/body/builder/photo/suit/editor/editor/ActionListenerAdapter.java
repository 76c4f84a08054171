/*
 * Declares a package-private StickerTouchListener.GestureListener implementation with an empty
 * body.
 */
package com.callavex.body.builder.photo.suit.editor.editor;

class ActionListenerAdapter implements StickerTouchListener.GestureListener {
}
