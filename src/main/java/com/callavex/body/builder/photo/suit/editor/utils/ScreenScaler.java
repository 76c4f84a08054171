/*
 * Fits a base design size to the device's aspect ratio and turns percentages into pixels of that
 * fitted size. init writes the base and device sizes into static fields and derives the output
 * size, so every instance shares one size and each init call replaces it. The percent and size
 * getters return zero until init has run.
 */
package com.callavex.body.builder.photo.suit.editor.utils;

import android.content.Context;

public class ScreenScaler {
    static int targetWidth = 1;
    static int targetHeight = 1;
    static int outputHeight;
    static int outputWidth;
    private static ScreenScaler instance;
    private static int baseWidth;
    private static int baseHeight;

    public static int dpToPixels(Context context, int dpValue) {
        // Scales by the display density, as the platform sizes dp, e.g. density 2 turns 10dp
        // into 20px.
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dpValue * scale);
    }

    public static ScreenScaler init(int[] base, int[] deviceMetrics) {
        if (instance == null) {
            instance = new ScreenScaler();
        }
        baseWidth = base[0];
        baseHeight = base[1];
        targetWidth = deviceMetrics[0];
        targetHeight = deviceMetrics[1];
        computeOutputSize();
        return instance;
    }

    /**
     * Keeps the base side on the device's longer axis and scales the other side by the device
     * ratio, truncating with integer division. For example, base {720, 1280} on a 1080x1920 device
     * gives height 1280 and width 1080*1280/1920 = 720.
     */
    private static void computeOutputSize() {
        if (targetWidth > targetHeight) {
            outputWidth = baseWidth;
            outputHeight = targetHeight * outputWidth / targetWidth;
        } else if (targetWidth < targetHeight) {
            outputHeight = baseHeight;
            outputWidth = targetWidth * outputHeight / targetHeight;
        } else {
            outputHeight = baseWidth;
            outputWidth = baseWidth;
        }
    }

    /**
     * Drops the alpha byte, so 0x80FF0000 becomes "#FF0000".
     */
    public String formatColor(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public float percentOfHeight(float percent) {
        return outputHeight * percent / 100.0f;
    }

    public float percentOfWidth(float percent) {
        return outputWidth * percent / 100.0f;
    }
}
