/*
 * Single-method callback through which an implementer receives one Bitmap.
 */
package listeners;

import android.graphics.Bitmap;

public interface BitmapConsumer
{
    void onBitmap(Bitmap bitmap);
}
