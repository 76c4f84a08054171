/*
 * Two bitmap helpers. One copies what a GLSurfaceView currently shows into an ARGB bitmap by
 * reading raw GL pixels and reordering them. The other crops a bitmap to the box around its
 * nonzero pixels. Both copy the whole image into an int array first, so memory grows with width
 * times height.
 */
package ja.burhanrashid52.photoeditor;

import android.graphics.Bitmap;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

class BitmapUtil {
    /**
     * glReadPixels reads the framebuffer of the GL context current on the calling thread, so this
     * must run where gl10 is valid. A GLException is logged and returns null.
     */
    static Bitmap createBitmapFromGLSurface(GLSurfaceView glSurfaceView, GL10 gl10) {
        int width = glSurfaceView.getWidth();
        int height = glSurfaceView.getHeight();
        // Two arrays of this size are allocated. For example, a 1080 by 1920 surface needs two
        // arrays of 2,073,600 ints each, about 8.3 MB apiece.
        int size = width * height;
        int[] source = new int[size];
        int[] flipped = new int[size];
        IntBuffer buffer = IntBuffer.wrap(source);
        ((Buffer) buffer).position(0);
        try {
            gl10.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
            // GL rows run bottom-up and in RGBA order: flip the rows and swap red with blue
            for (int y = 0; y < height; y++) {
                int sourceOffset = y * width;
                // Example: with height 4, source row 0 lands in target row 3 and row 3 in row 0.
                int targetRow = (height - y) - 1;
                for (int x = 0; x < width; x++) {
                    int pixel = source[sourceOffset + x];
                    // Alpha and green keep their bits while bits 0-7 and 16-23 trade places.
                    // Example: a red pixel read as 0xFF0000FF becomes 0xFFFF0000, which is opaque
                    // red in ARGB.
                    flipped[(targetRow * width) + x] = (pixel & 0xff00ff00) | (16711680 & (pixel << 16)) | ((pixel >> 16) & 255);
                }
            }
            return Bitmap.createBitmap(flipped, width, height, Bitmap.Config.ARGB_8888);
        } catch (GLException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Crops the bitmap to the bounds of its non-transparent pixels
    static Bitmap removeTransparency(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // firstX and firstY start at 0, and width and height start at the full size. The scans
        // below tighten them, with width and height serving as exclusive right and bottom bounds.
        int firstX = 0;
        int firstY = 0;

        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Any nonzero int counts as content, including a pixel with zero alpha but nonzero color
        // bits. A fully transparent bitmap keeps the defaults, so the whole bitmap is returned
        // uncropped.
        findFirstX:
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (pixels[x + (y * bitmap.getWidth())] != 0) {
                    firstX = x;
                    break findFirstX;
                }
            }
        }
        findFirstY:
        for (int y = 0; y < bitmap.getHeight(); y++) {
            // Starts at firstX, since the columns to its left are already known to be empty.
            for (int x = firstX; x < bitmap.getWidth(); x++) {
                if (pixels[(y * bitmap.getWidth()) + x] != 0) {
                    firstY = y;
                    break findFirstY;
                }
            }
        }
        findLastX:
        for (int x = bitmap.getWidth() - 1; x >= firstX; x--) {
            for (int y = bitmap.getHeight() - 1; y >= firstY; y--) {
                if (pixels[(y * bitmap.getWidth()) + x] != 0) {
                    width = x + 1;
                    break findLastX;
                }
            }
        }
        findLastY:
        for (int y = bitmap.getHeight() - 1; y >= firstY; y--) {
            for (int x = bitmap.getWidth() - 1; x >= firstX; x--) {
                if (pixels[(y * bitmap.getWidth()) + x] != 0) {
                    height = y + 1;
                    break findLastY;
                }
            }
        }
        // Example: content only in columns 2 to 5 and rows 3 to 7 of a 10 by 10 bitmap gives
        // firstX 2, firstY 3, width 6 and height 8, which is a 4 by 5 crop at (2,3).
        return Bitmap.createBitmap(bitmap, firstX, firstY, width - firstX, height - firstY);
    }
}
