/*
 * Robolectric tests that drive the eraser screen from the suit editor and back. Setup opens the
 * suit editor on a cropped test photo, taps its eraser tool, takes the started-for-result intent
 * and builds the eraser activity from that same intent, so every test starts with the working
 * image placed as the second child of main_rel. The helpers read that view, tap the auto tool with
 * its finger offset added, and drag strokes with the main looper idled between events. They also
 * wait on the view's private historyIndex, because undo and redo finish off the main thread. The
 * first test hands RESULT_OK back to the kept suit editor and checks that the erased image reached
 * its photo view.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.TestSupport;
import com.callavex.body.builder.photo.suit.editor.utils.ContrastImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.config.AppConstants;
import app.eraser.EraserImageView;

/**
 * The eraser, opened from the suit editor on the photo, and its result back in the suit editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BbpEraserActivityTest {
    /**
     * Kept after setup so a test can hand the eraser's result back to it with receiveResult and
     * then read its photo view.
     */
    private BbpFirstActivity suitEditor;
    /**
     * The request the suit editor started; its intent builds the eraser, and the same intent is
     * passed to receiveResult so the result is matched to this request.
     */
    private ShadowActivity.IntentForResult eraserRequest;
    private BbpEraserActivity eraser;

    @Before
    public void setUp() throws Exception {
        // The written photo has a red left part and a blue right part, and every pixel check below
        // relies on that split.
        File photoFile = TestSupport.writeCroppedPhoto();
        TestSupport.grantStorageAndCamera();
        suitEditor = Robolectric.buildActivity(BbpFirstActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("filePath", photoFile.getPath())).setup().get();
        // Runs the tasks posted during setup so the editor's views exist before the eraser tool is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        suitEditor.findViewById(R.id.imageViewEraser).performClick();
        // The launch does not happen within performClick, so the test waits until a request is
        // queued; getNextStartedActivityForResult then removes it from the queue.
        TestSupport.waitFor(() -> shadowOf(suitEditor).peekNextStartedActivityForResult() != null);
        eraserRequest = shadowOf(suitEditor).getNextStartedActivityForResult();
        assertEquals(BbpEraserActivity.class.getName(), eraserRequest.intent.getComponent().getClassName());
        // The editor has written the 200-pixel-wide photo to autoErasePath before starting the
        // eraser; the first test reads the eraser's saved result from this same path.
        assertEquals(200, BitmapFactory.decodeFile(AppConstants.autoErasePath).getWidth());

        eraser = Robolectric.buildActivity(BbpEraserActivity.class, eraserRequest.intent).setup().get();
        ViewGroup main = eraser.findViewById(R.id.main_rel);
        // The eraser view is added to main_rel only after setup returns; eraserView depends on
        // this wait, because it reads child index 1.
        TestSupport.waitFor(() -> main.getChildCount() == 2);
    }

    /**
     * Looked up again on each call rather than kept in a field. Its index 1 exists only because
     * setUp waited for main_rel to hold two children.
     */
    private EraserImageView eraserView() {
        ViewGroup main = eraser.findViewById(R.id.main_rel);
        return (EraserImageView) main.getChildAt(1);
    }

    /**
     * Undo and redo run on a worker thread; waits until the history has moved to the index, so a
     * next tap can't overtake them.
     */
    private void waitForHistory(int index) throws Exception {
        TestSupport.waitFor(() -> (int) TestSupport.field(eraserView(), "historyIndex") == index);
    }

    /** The pixel of the working image, at a point of the photo's red half. */
    private int redHalfPixel() {
        Bitmap image = eraserView().getFinalBitmap();
        // One eighth of each side: on a 200-pixel-wide image this reads x = 25, well inside the
        // red left part.
        return image.getPixel(image.getWidth() / 8, image.getHeight() / 8);
    }

    /** Taps the auto tool's point at (x, y) of the image; the finger sits the offset below it. */
    private void autoErase(float x, float y) throws Exception {
        EraserImageView view = eraserView();
        // The touch lands the tool's offset below the point, so with an offset of 100 the point
        // (10, 10) is tapped at view y 110.
        TestSupport.tap(view, x, y + view.getOffset());
        // The fill runs behind the loading dialog.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Drags a finger across the image; the view draws the stroke while the finger moves, and the
     * screen is laid out between events, as on a device.
     */
    private static void stroke(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // All four events share the down time t and move the event time on by 20 ms; the last
        // argument 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x1, y1, 0));
        // The view is drawn while the finger is still down, before ACTION_UP ends the stroke.
        TestSupport.draw(view);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void autoEraseUndoRedoAndTheResultInTheSuitEditor() throws Exception {
        // Before any tool runs, the red part reads pure opaque red.
        assertEquals(Color.RED, redHalfPixel());
        eraser.findViewById(R.id.imageViewAuto).performClick();
        // Point (10, 10) lies in the red part, so the fill starts from red.
        autoErase(10, 10);
        // Only the alpha is checked, because a cleared pixel only has to be transparent.
        TestSupport.waitFor(() -> Color.alpha(redHalfPixel()) == 0);
        Bitmap erased = eraserView().getFinalBitmap();
        assertEquals("the blue half stays", Color.BLUE, erased.getPixel(erased.getWidth() - 5, 10));

        eraser.findViewById(R.id.iv_undo).performClick();
        // Index -1 means no step is applied after the only fill is undone; redo brings the index
        // back to 0.
        waitForHistory(-1);
        TestSupport.waitFor(() -> redHalfPixel() == Color.RED);
        eraser.findViewById(R.id.iv_redo).performClick();
        waitForHistory(0);
        TestSupport.waitFor(() -> Color.alpha(redHalfPixel()) == 0);

        // Next finishes the eraser with RESULT_OK and writes the working image to autoErasePath;
        // (5, 5) lies in the erased red part.
        eraser.findViewById(R.id.cardViewNext).performClick();
        TestSupport.waitFor(eraser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(eraser).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(AppConstants.autoErasePath);
        assertEquals(0, Color.alpha(saved.getPixel(5, 5)));

        // The result carries an empty intent, so the photo check below shows the erased image
        // reached the editor without any extras.
        shadowOf(suitEditor).receiveResult(eraserRequest.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // The photo view is child 0 of rl_main in the suit editor, and its canvasBitmap holds the
        // pixels that are checked.
        ContrastImageView photo = (ContrastImageView) ((ViewGroup) suitEditor.findViewById(R.id.rl_main)).getChildAt(0);
        assertEquals(0, Color.alpha(photo.canvasBitmap.getPixel(5, 5)));

        suitEditor.findViewById(R.id.imageViewReset).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up again rather than reused, so the check sees whatever view sits at index 0
        // after the reset.
        photo = (ContrastImageView) ((ViewGroup) suitEditor.findViewById(R.id.rl_main)).getChildAt(0);
        assertEquals("reset brings the photo back", Color.RED, photo.canvasBitmap.getPixel(5, 5));
    }

    /**
     * The red part is filled and undone, then the blue part is filled from index -1. Undoing and
     * redoing must replay only the blue fill, so the red part, whose fill was undone first, stays
     * red.
     */
    @Test
    public void redoReplaysOnlyItsOwnFill() throws Exception {
        eraser.findViewById(R.id.imageViewAuto).performClick();
        autoErase(10, 10);
        // No wait is needed here: autoErase has already waited for the loading dialog to close.
        assertEquals(0, Color.alpha(redHalfPixel()));
        eraser.findViewById(R.id.iv_undo).performClick();
        waitForHistory(-1);
        TestSupport.waitFor(() -> redHalfPixel() == Color.RED);

        Bitmap before = eraserView().getFinalBitmap();
        // On a 200-pixel-wide image right is 195, and the tap at right - 5 = 190 lands in the blue
        // part.
        int right = before.getWidth() - 5;
        autoErase(right - 5, 10);
        Bitmap after = eraserView().getFinalBitmap();
        assertEquals(0, Color.alpha(after.getPixel(right, 5)));
        for (int x = 0; x < after.getWidth(); x++) {
            // Within the threshold of 30 of the blue picked: what the fill may clear.
            int was = before.getPixel(x, 10);
            // Only pixels that this fill turned transparent are judged; pixels that were already
            // transparent say nothing about it.
            if (Color.alpha(after.getPixel(x, 10)) == 0 && Color.alpha(was) != 0) {
                // Pure blue (0, 0, 255) passes this check, and red (255, 0, 0) fails it.
                assertTrue("the fill keeps to the blue", Color.red(was) <= 30 && Color.blue(was) >= 225);
            }
        }
        eraser.findViewById(R.id.iv_undo).performClick();
        waitForHistory(-1);
        // This waits for exact opaque blue, not just a non-zero alpha, so the undo must bring back
        // the original colour.
        TestSupport.waitFor(() -> eraserView().getFinalBitmap().getPixel(right, 5) == Color.BLUE);
        eraser.findViewById(R.id.iv_redo).performClick();
        waitForHistory(0);
        TestSupport.waitFor(() -> Color.alpha(eraserView().getFinalBitmap().getPixel(right, 5)) == 0);
        // The red fill that was undone before the blue fill is not replayed by this redo.
        assertEquals("the undone fill stays undone", Color.RED, redHalfPixel());
    }

    @Test
    public void autoEraseFillsFromTheRowUnderThePoint() throws Exception {
        EraserImageView view = eraserView();
        eraser.findViewById(R.id.imageViewEraser).performClick();
        ((SeekBar) eraser.findViewById(R.id.sb_seek_offset)).setProgress(100);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.draw(view);
        int row = view.getHeight() / 2;
        // The eraser clears a horizontal line across the middle row, from x 5 to 60.
        stroke(view, 5, row, 60, row);
        // The first row under the erased line that still has red.
        int below = row;
        // Walks down column 30 from the middle row; if the stroke cleared rows row to row + 3,
        // below ends at row + 4.
        while (Color.alpha(view.getFinalBitmap().getPixel(30, below)) == 0) {
            below++;
        }
        eraser.findViewById(R.id.imageViewAuto).performClick();
        // The tap point is the first still-red pixel under the line. It must be cleared, so the
        // fill has to start from that row even though the pixels just above it are transparent.
        autoErase(30, below);
        assertEquals(0, Color.alpha(view.getFinalBitmap().getPixel(30, below)));
    }

    @Test
    public void eraserRestoreZoomAndBackgroundTools() throws Exception {
        EraserImageView view = eraserView();
        eraser.findViewById(R.id.imageViewEraser).performClick();
        // Choosing the eraser shows its size and offset bars.
        assertEquals(View.VISIBLE, eraser.findViewById(R.id.ll_seekbar).getVisibility());
        ((SeekBar) eraser.findViewById(R.id.sb_seek_offset)).setProgress(100);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.draw(view);
        // Made through the window with the panel shown, which hides while the finger is down: the
        // stroke still erases under the finger.
        int[] at = new int[2];
        // The stroke goes through the decor view, so view-local points are shifted by the view's
        // place in the window.
        view.getLocationInWindow(at);
        int row = view.getHeight() / 2;
        stroke(eraser.getWindow().getDecorView(), at[0] + 5, at[1] + row, at[0] + 60, at[1] + row);
        assertEquals(0, Color.alpha(view.getFinalBitmap().getPixel(30, row)));
        // The panel, hidden while the finger is down, is shown again after the finger lifts.
        assertEquals(View.VISIBLE, eraser.findViewById(R.id.rl_seekbar).getVisibility());

        eraser.findViewById(R.id.imageViewRestore).performClick();
        TestSupport.draw(view);
        stroke(view, 5, row, 60, row);
        // Restore over the same line brings the erased pixel back to a non-zero alpha.
        assertNotEquals(0, Color.alpha(view.getFinalBitmap().getPixel(30, row)));

        eraser.findViewById(R.id.imageViewZoom).performClick();
        View main = eraser.findViewById(R.id.main_rel);
        TestSupport.drag(main, 100, 100, 140, 130);
        // A drag from (100, 100) to (140, 130) moves main_rel by (40, 30), within half a pixel.
        assertEquals(40f, main.getTranslationX(), 0.5f);
        assertEquals(30f, main.getTranslationY(), 0.5f);

        // backgroundBitmap is a static field, read here before and after the tap to show that the
        // tap replaced it.
        Bitmap first = BbpEraserActivity.backgroundBitmap;
        eraser.findViewById(R.id.imageViewBackground).performClick();
        Bitmap tbg1 = BitmapFactory.decodeResource(eraser.getResources(), R.drawable.tbg1);
        assertEquals(tbg1.getPixel(5, 5), BbpEraserActivity.backgroundBitmap.getPixel(5, 5));
        assertNotEquals(first.getPixel(5, 5), BbpEraserActivity.backgroundBitmap.getPixel(5, 5));
    }
}
