/*
 * One-method interface that hands a Bitmap to its implementer.
 */
package listeners;

import android.graphics.Bitmap;

public interface BitmapLoadedListener
{
    void onBitmapLoaded(Bitmap bitmap);
}
