/*
 * Callback interface whose only method passes a Bitmap to implementers.
 */
package listeners;

import android.graphics.Bitmap;

public interface BitmapOutputListener
{
    void onBitmapOutput(Bitmap bitmap);
}
