/* Stand-in for the Zoomy library (not served by any registry here); see README. */
package com.ablanco.zoomy;

import android.view.View;

public interface DoubleTapListener {
    void onDoubleTap(View v);
}
