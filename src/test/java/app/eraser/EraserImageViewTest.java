/*
 * Checks on an xhdpi screen, where one dp is two pixels, that a new EraserImageView's eraser paint
 * starts 36 pixels wide.
 */
package app.eraser;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class EraserImageViewTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void theEraserStartsEighteenDpWide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // eraserPaint is read directly, which works because the test sits in the view's package.
        EraserImageView view = new EraserImageView(activity);
        // 18 dp at density 2.
        assertEquals(36f, view.eraserPaint.getStrokeWidth(), 0f);
    }
}
