package com.callavex.body.builder.photo.suit.editor.editor;

/**
 * Told when items are added to or removed from the editor, or touched.
 */
public interface EditorActionListener {
    /**
     * The number of items left on the image after one was removed.
     */
    void onLayerChanged(int count);

    void onItemAdded(ItemType type, int count);

    void onItemRemoved(ItemType type);

    void onItemTouched(ItemType type);
}
