/*
 * Extends PointF with two helpers: one scales a vector to unit length in place, and the other
 * measures the signed angle in degrees between two vectors.
 */
package com.callavex.body.builder.photo.suit.editor.editor;

import android.graphics.PointF;

public class Vector2D extends PointF {

    public Vector2D() {
        super();
    }

    /**
     * Normalizes both arguments in place, so callers' vectors come back changed. The result is
     * atan2(b) minus atan2(a), converted to degrees and not wrapped, so it can fall anywhere in
     * (-360, 360). For a = (1, 0) and b = (0, 1) it gives 90 - 0 = 90, and swapping them gives
     * -90.
     */
    public static float angleBetween(Vector2D a, Vector2D b) {
        a.normalize();
        b.normalize();
        return (float) ((Math.atan2(b.y, b.x) - Math.atan2(a.y, a.x)) *
                (180.0 / Math.PI));
    }

    public void normalize() {
        // For the zero vector dist is 0, and both divisions give NaN, which angleBetween then
        // passes on.
        float dist = (float) Math.sqrt(x * x + y * y);
        x /= dist;
        y /= dist;
    }

}
