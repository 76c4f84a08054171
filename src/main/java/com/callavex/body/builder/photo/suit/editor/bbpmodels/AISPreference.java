package com.callavex.body.builder.photo.suit.editor.bbpmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Turns bitmaps into bytes and back, so that saved items can hold their image.
 */
public class AISPreference {
    private static AISPreference instance;

    public static synchronized AISPreference getInstance(Context context) {
        if (instance == null) {
            instance = new AISPreference();
        }
        return instance;
    }

    /**
     * The bitmap as PNG bytes, or null for no bitmap.
     */
    public byte[] serializeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public Bitmap deserializeBitmap(byte[] bytes) {
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
