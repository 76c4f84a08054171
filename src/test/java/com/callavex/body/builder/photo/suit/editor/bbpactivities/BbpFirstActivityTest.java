/*
 * Robolectric tests of the suit editor. Each test opens it through open with a filePath extra
 * pointing to the cropped test photo written in setUp, then drives its tool buttons, lists and
 * touch handling. The photo sits in a ContrastImageView at index 0 of rl_main, and the tests read
 * its canvasBitmap and matrix directly; the suit is iv_suit and the background is iv_background.
 * One-finger drags go through TestSupport, while two-finger turns are built from raw MotionEvents
 * and sent through the window's decor view. The last test checks that Next writes a composed
 * picture to editedFilePath and starts the final screen.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.TestSupport;
import com.callavex.body.builder.photo.suit.editor.utils.ContrastImageView;
import com.canhub.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.config.AppConstants;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BbpFirstActivityTest {
    /**
     * Replaced on each call to open; the empty-photo test opens the editor twice and checks each
     * instance in turn.
     */
    private BbpFirstActivity activity;
    private File photoFile;

    @Before
    public void setUp() throws Exception {
        // Written before any editor opens; its width of 200 is checked against the photo view's
        // canvasBitmap.
        photoFile = TestSupport.writeCroppedPhoto();
        TestSupport.grantStorageAndCamera();
    }

    private BbpFirstActivity open(String path) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("filePath", path);
        activity = Robolectric.buildActivity(BbpFirstActivity.class, intent).setup().get();
        // Runs the tasks posted during setup, so the photo view and suit are in place before a
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private ContrastImageView photoView() {
        ViewGroup main = activity.findViewById(R.id.rl_main);
        return (ContrastImageView) main.getChildAt(0);
    }

    /**
     * Idles first so that taps and adapter changes are settled. The same rv_suit_back list shows
     * the suits or the backgrounds, depending on which tool was tapped last.
     */
    private RecyclerView list() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.rv_suit_back);
    }

    private static long redSum(Bitmap bitmap) {
        long sum = 0;
        // Samples every third pixel in both directions; a 200 by 300 bitmap gives 67 by 100
        // samples.
        for (int x = 0; x < bitmap.getWidth(); x += 3) {
            for (int y = 0; y < bitmap.getHeight(); y += 3) {
                sum += Color.red(bitmap.getPixel(x, y));
            }
        }
        return sum;
    }

    @Test
    public void opensOnThePhotoWithTheSecondSuit() {
        open(photoFile.getPath());
        assertNotNull(photoView());
        assertEquals(200, photoView().canvasBitmap.getWidth());
        ImageView suit = activity.findViewById(R.id.iv_suit);
        assertEquals(View.VISIBLE, suit.getVisibility());
        // With no choice made, the editor shows the second suit, suit_large2.
        assertEquals(R.drawable.suit_large2, shadowOf(suit.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anEmptyOrUnreadablePhotoClosesTheEditor() throws Exception {
        // An empty path shows the image_invalid toast and finishes the activity.
        open("");
        assertEquals(activity.getString(R.string.image_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        File broken = new File(photoFile.getParent(), "broken.png");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // Three bytes that are not an image, so decoding the file fails.
            out.write(new byte[]{1, 2, 3});
        }
        open(broken.getPath());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeSuitsShowAtOnceAndLockedOnesUnlockByVideo() {
        open(photoFile.getPath());
        activity.findViewById(R.id.imageViewSuitBottom).performClick();
        RecyclerView suits = list();
        assertEquals(6, suits.getAdapter().getItemCount());
        // Row 0 is a free suit and is applied at once as suit_large1.
        TestSupport.tapRow(suits, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView suit = activity.findViewById(R.id.iv_suit);
        assertEquals(R.drawable.suit_large1, shadowOf(suit.getDrawable()).getCreatedFromResId());

        View locked = suits.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.rl_locked_suit);
        assertEquals(View.VISIBLE, locked.getVisibility());
        TestSupport.tapRow(suits, 3);
        // Tapping the locked row 3 opens the offer dialog instead of applying the suit.
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.cardViewWatch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Watching applies the fourth suit, and row 3 is then recorded as unlocked.
        assertEquals(R.drawable.suit_large4, shadowOf(suit.getDrawable()).getCreatedFromResId());
        String stored = activity.getSharedPreferences(AppConstants.suitPrefName, Context.MODE_PRIVATE)
                .getString(AppConstants.suitPrefName, "");
        // The unlocked rows are stored as a string that begins with 3 and a comma.
        assertTrue(stored, stored.startsWith("3,"));
        // The list is read again so that the rebound row 3 shows its lock hidden.
        assertEquals(View.GONE, list().findViewHolderForAdapterPosition(3).itemView
                .findViewById(R.id.rl_locked_suit).getVisibility());
    }

    @Test
    public void theSuitAndThePhotoFollowTheFingers() {
        open(photoFile.getPath());
        // cardViewSuit makes the suit follow the drag; cardViewUser further down makes the photo
        // follow it.
        activity.findViewById(R.id.cardViewSuit).performClick();
        ImageView suit = activity.findViewById(R.id.iv_suit);
        float x = suit.getX();
        TestSupport.drag(suit, 100, 100, 140, 120);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(x + 40, suit.getX(), 1f);

        activity.findViewById(R.id.cardViewUser).performClick();
        ContrastImageView photo = photoView();
        float[] before = new float[9];
        photo.matrix.getValues(before);
        TestSupport.drag(photo, 100, 100, 130, 150);
        float[] after = new float[9];
        photo.matrix.getValues(after);
        // Value 2 of the matrix is its x translation, which the drag must change.
        assertNotEquals(before[2], after[2], 0.5f);

        int[] at = new int[2];
        photo.getLocationInWindow(at);
        // Turns about the photo's centre, given in window coordinates because the events go
        // through the decor view.
        twoFingerTurn(activity.getWindow().getDecorView(), at[0] + photo.getWidth() / 2f, at[1] + photo.getHeight() / 2f, 60, 3, 10);
        float[] turned = new float[9];
        photo.matrix.getValues(turned);
        // Value 1 of the matrix, the x skew, stays 0 without rotation, so a non-zero value shows
        // the photo has turned.
        assertNotEquals("two fingers turn the photo", 0f, turned[1], 0.01f);
        // A second turn keeps turning the photo about its own centre.
        float[] centre = {photo.getMeasuredWidth() / 2, photo.getMeasuredHeight() / 2};
        // The centre of the measured box is mapped before and after the second turn, and the two
        // results must agree within 1 pixel.
        float[] first = centre.clone();
        photo.matrix.mapPoints(first);
        twoFingerTurn(activity.getWindow().getDecorView(), at[0] + photo.getWidth() / 2f, at[1] + photo.getHeight() / 2f, 60, 3, 10);
        float[] second = centre.clone();
        photo.matrix.mapPoints(second);
        assertEquals(first[0], second[0], 1f);
        assertEquals(first[1], second[1], 1f);
    }

    @Test
    public void thePhotoKeepsItsPlaceWhenAPanelOpens() {
        open(photoFile.getPath());
        activity.findViewById(R.id.cardViewUser).performClick();
        TestSupport.drag(photoView(), 100, 100, 130, 150);
        float[] placed = new float[9];
        photoView().matrix.getValues(placed);
        // Opening the background and opacity panels must leave every matrix value as placed,
        // within 0.01.
        for (int tool : new int[]{R.id.imageViewBackground, R.id.imageViewOpacity}) {
            activity.findViewById(tool).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            float[] now = new float[9];
            photoView().matrix.getValues(now);
            assertArrayEquals(placed, now, 0.01f);
        }
    }

    /** Two fingers on the suit, turned about its centre step by step, sent through the window. */
    private static void twoFingerTurn(View root, float cx, float cy, float radius, int steps, float degreesPerStep) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 stay fixed for the whole gesture, so the view can follow each
            // finger.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        long t = SystemClock.uptimeMillis();
        for (int step = 0; step <= steps; step++) {
            double a = Math.toRadians(step * degreesPerStep);
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                coords[i] = new MotionEvent.PointerCoords();
                // The fingers sit at a + 90° and a - 90°, on opposite sides of the centre. With
                // radius 60 at step 0, finger 0 is at (cx, cy + 60) and finger 1 at (cx, cy - 60).
                double side = i == 0 ? Math.PI / 2 : -Math.PI / 2;
                coords[i].x = (float) (cx + radius * Math.cos(a + side));
                coords[i].y = (float) (cy + radius * Math.sin(a + side));
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            if (step == 0) {
                // ACTION_DOWN carries only the first pointer. ACTION_POINTER_DOWN then adds
                // pointer index 1, shifted into the action's pointer-index bits, with a count of
                // 2.
                root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
                root.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                        2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            } else {
                // Each move carries both pointers and comes 20 ms after the previous one.
                root.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20L, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
        }
    }

    @Test
    public void theSuitTurnsAsFarAsTheFingers() {
        open(photoFile.getPath());
        activity.findViewById(R.id.cardViewSuit).performClick();
        ImageView suit = activity.findViewById(R.id.iv_suit);
        int[] at = new int[2];
        suit.getLocationInWindow(at);
        float cx = at[0] + suit.getWidth() / 2f;
        float cy = at[1] + suit.getHeight() / 2f;
        twoFingerTurn(activity.getWindow().getDecorView(), cx, cy, 60, 4, 10);
        // Four steps of 10 degrees make 40, and the suit's rotation must match within 2 degrees.
        assertEquals(40f, suit.getRotation(), 2f);
    }

    @Test
    public void backgroundsGoBehindAndPickCropsOneInTheCropper() throws Exception {
        open(photoFile.getPath());
        activity.findViewById(R.id.imageViewBackground).performClick();
        RecyclerView backgrounds = list();
        // Four backgrounds are listed, and row 2 applies background_large3.
        assertEquals(4, backgrounds.getAdapter().getItemCount());
        TestSupport.tapRow(backgrounds, 2);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView background = activity.findViewById(R.id.iv_background);
        assertEquals(View.VISIBLE, background.getVisibility());
        assertEquals(R.drawable.background_large3, shadowOf(background.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.relativeNone).performClick();
        // relativeNone hides the background view.
        assertEquals(View.GONE, background.getVisibility());

        activity.findViewById(R.id.relativePick).performClick();
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The cropper's answer is built from the test photo, so the background then shows a
        // 200-pixel-wide bitmap.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, TestSupport.cropInCropper(crop, photoFile));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, background.getVisibility());
        assertEquals(200, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void opacityContrastAndFlipChangeThePhoto() {
        open(photoFile.getPath());
        activity.findViewById(R.id.imageViewOpacity).performClick();
        // The bars open at the photo's full opacity and contrast.
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.sb_opacity)).getProgress());
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.sb_contrast)).getProgress());
        ((SeekBar) activity.findViewById(R.id.sb_opacity)).setProgress(40);
        // A progress of 40 sets the photo's alpha to 0.4.
        assertEquals(0.4f, photoView().getAlpha(), 0.001f);
        Bitmap before = TestSupport.draw(photoView());
        ((SeekBar) activity.findViewById(R.id.sb_contrast)).setProgress(5);
        Bitmap after = TestSupport.draw(photoView());
        // The red totals are compared over the same sampled pixels before and after the contrast
        // change.
        assertTrue("a lower contrast darkens the photo", redSum(after) < redSum(before));

        activity.findViewById(R.id.imageViewFlip).performClick();
        // Flip toggles the y rotation between 180 and 0.
        assertEquals(180f, photoView().getRotationY(), 0f);
        activity.findViewById(R.id.imageViewFlip).performClick();
        assertEquals(0f, photoView().getRotationY(), 0f);
    }

    @Test
    public void nextComposesBackgroundPhotoAndSuitIntoEditedPng() throws Exception {
        open(photoFile.getPath());
        // The old file is deleted so that any file decoded afterwards was written by this Next.
        new File(AppConstants.editedFilePath).delete();
        activity.findViewById(R.id.cardViewNext).performClick();
        TestSupport.answerPermissionRequest(activity);
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BbpFinalActivity.class.getName(), next.getComponent().getClassName());
        Bitmap composed = BitmapFactory.decodeFile(AppConstants.editedFilePath);
        assertNotNull(composed);
        int suitColor = BitmapFactory.decodeResource(activity.getResources(), R.drawable.suit_large2).getPixel(150, 300);
        // The composed picture at half its width and three quarters of its height must hold the
        // suit's colour at (150, 300) of suit_large2, so the suit covers that point.
        assertEquals(suitColor, composed.getPixel(composed.getWidth() / 2, composed.getHeight() * 3 / 4));
    }
}
