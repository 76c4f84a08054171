/*
 * Interface with a single method taking a Bitmap argument.
 */
package listeners;

import android.graphics.Bitmap;

public interface BitmapReadyListener
{
    void onBitmapReady(Bitmap bitmap);
}
