/*
 * Single abstract method receiving a Bitmap, usable as a lambda target.
 */
package listeners;

import android.graphics.Bitmap;

public interface BitmapResultListener
{
    void onBitmapResult(Bitmap bitmap);
}
