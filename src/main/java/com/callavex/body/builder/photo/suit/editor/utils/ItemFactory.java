/*
 * Serializable data holders for the stickers and text boxes on the canvas, plus factory methods
 * that fill them with defaults. Each item records position, size, rotation, a 0/1 flip flag and a
 * LayoutParamsSnapshot of its view's params. The view writes these after each change and reads
 * them back to restore itself. ImageItem keeps its picture as a byte array converted through
 * AISPreference, since Bitmap itself is not Serializable.
 */
package com.callavex.body.builder.photo.suit.editor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.callavex.body.builder.photo.suit.editor.bbpmodels.AISPreference;

import java.io.Serializable;

public class ItemFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    public static class ImageItem implements Serializable {
        private float left;
        private float top;
        private float width;
        private float height;
        /**
         * Holds 0 or 1, flipped by toggleFlagged and read by isFlagged.
         */
        private int flagged;
        private float rotation;
        private int alpha;
        /**
         * A snapshot is kept because RelativeLayout.LayoutParams itself is not Serializable.
         */
        LayoutParamsSnapshot layoutSnapshot;
        private int index;
        private boolean locked;
        private String tag;
        private String type;
        private static final long serialVersionUID = 1L;
        /**
         * Stays null until setBitmap is called.
         */
        private byte[] bitmapBytes;

        public void toggleFlagged() {
            flagged = flagged == 0 ? 1 : 0;
        }

        /**
         * Returns null when no bytes are stored, and otherwise decoding is delegated to
         * AISPreference.
         */
        public Bitmap getBitmap(Context context) {
            if (bitmapBytes == null) return null;
            return AISPreference.getInstance(context).deserializeBitmap(bitmapBytes);
        }

        public boolean isFlagged() {
            return flagged == 1;
        }

        public float getHeight() {
            return height;
        }

        /**
         * Each call builds new params from the snapshot, so changing the returned object does not
         * alter the stored item.
         */
        public RelativeLayout.LayoutParams getLayoutParams() {
            return layoutSnapshot == null ? null : layoutSnapshot.toLayoutParams();
        }

        public float getRotation() {
            return rotation;
        }

        public float getWidth() {
            return width;
        }

        public float getLeft() {
            return left;
        }

        public float getTop() {
            return top;
        }

        public void setBitmap(Context context, Bitmap bitmap) {
            // Replaces any previously stored bytes.
            this.bitmapBytes = AISPreference.getInstance(context).serializeBitmap(bitmap);
        }

        public void setType(String type) {
        }

        public void setLocked(boolean b) {
        }

        public void setAlpha(int i) {
        }

        /**
         * The values are copied into a new snapshot, so later edits to p, which the view keeps
         * mutating, do not change the saved state.
         */
        public void setLayoutParams(RelativeLayout.LayoutParams p) {
            this.layoutSnapshot = new LayoutParamsSnapshot();
            this.layoutSnapshot.fromLayoutParams(p);
        }

        public void setRotation(float a) {
            rotation = a;
        }
    }

    public static class TextItem implements Serializable {
        private float paddingLeft;
        private float paddingTop;
        private float width;
        private float height;
        /**
         * Uses the same 0/1 convention as ImageItem's flagged.
         */
        private int flipped;
        private float rotation;
        private int alpha;
        private LayoutParamsSnapshot layoutSnapshot;
        private String text;
        private String hint;
        private String color;
        private String fontName;
        private float offsetX;
        private float offsetY;
        private float shadowRadius;
        private String shadowColor;
        private String extra;
        private int mode;
        private String fontFamily;
        private String fontStyle;
        private float letterSpacing;
        private static final long serialVersionUID = 1L;
        private int gravity;

        public float getRotation() {
            return rotation;
        }

        public void setFontFamily(String fontFamily) {
            this.fontFamily = fontFamily;
        }

        public String getFontFamily() {
            return fontFamily;
        }

        public String getShadowColor() {
            return shadowColor;
        }

        public float getOffsetX() {
            return offsetX;
        }

        public RelativeLayout.LayoutParams getLayoutParams() {
            return layoutSnapshot == null ? null : layoutSnapshot.toLayoutParams();
        }

        public float getOffsetY() {
            return offsetY;
        }

        public void setAlpha(int i) {
        }

        public float getShadowRadius() {
            return shadowRadius;
        }

        public float getHeight() {
            return height;
        }

        public float getWidth() {
            return width;
        }

        public float getPaddingLeft() {
            return paddingLeft;
        }

        public float getPaddingTop() {
            return paddingTop;
        }

        public void setText(String s) {
            text = s;
        }

        public void setGravity(int i) {
        }

        public void setLayoutParams(RelativeLayout.LayoutParams p) {
            this.layoutSnapshot = new LayoutParamsSnapshot();
            this.layoutSnapshot.fromLayoutParams(p);
        }

        public void setRotation(float a) {
            rotation = a;
        }

        public void toggleFlipped() {
            flipped = flipped == 0 ? 1 : 0;
        }

        public boolean isFlipped() {
            return flipped == 1;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * Defaults are 5 padding, a 50x30 size, no rotation, black text, alpha 100 and centred
     * gravity. With no snapshot set, getLayoutParams returns null until a view stores one.
     */
    public static TextItem createTextItem(String text) {
        TextItem textItem = new TextItem();
        textItem.paddingLeft = 5;
        textItem.paddingTop = 5;
        textItem.width = 50;
        textItem.height = 30;
        textItem.rotation = 0f;
        textItem.text = text;
        textItem.hint = "Double tap to edit";
        textItem.color = "#000000";
        textItem.fontName = "";
        textItem.letterSpacing = 0f;
        textItem.extra = "";
        textItem.alpha = 100;
        textItem.fontFamily = "";
        textItem.fontStyle = "";
        textItem.offsetX = 0f;
        textItem.offsetY = 0f;
        textItem.shadowRadius = 0f;
        textItem.shadowColor = "";
        textItem.mode = 0;
        textItem.flipped = 0;
        textItem.layoutSnapshot = null;
        textItem.gravity = Gravity.CENTER;

        return textItem;
    }

    /**
     * Defaults are a 30x30 item at left 2 and top 2, alpha 255, index -1, unflipped and unlocked.
     * With no snapshot, ClipArtView.setItem builds its first layout from these four numbers.
     */
    public static ImageItem createImageItem(String type) {
        ImageItem imageItem = new ImageItem();
        imageItem.left = 2;
        imageItem.top = 2;
        imageItem.width = 30;
        imageItem.height = 30;
        imageItem.rotation = 0;
        imageItem.tag = "";
        imageItem.alpha = 255;
        imageItem.flagged = 0;
        imageItem.index = -1;
        imageItem.type = type;
        imageItem.locked = false;
        imageItem.layoutSnapshot = null;

        return imageItem;
    }
}
