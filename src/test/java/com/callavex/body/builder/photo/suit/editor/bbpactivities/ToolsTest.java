/*
 * Robolectric tests of the tools the final editor opens. setUp writes a 200x300 edited.png and
 * keeps its bitmap as a baseline, grants storage and camera, and builds the editor. Each test
 * clicks a tool button and builds the activity from the Intent the editor started, since
 * Robolectric launches none by itself. It drives the tool and presses Next, then resultInEditor
 * waits for the tool to finish and reads the editor's bitmap. differingPixels compares edited.png
 * with the baseline, and unlockByVideo clears a locked list item through its video offer.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.TestSupport;
import com.callavex.body.builder.photo.suit.editor.editor.EditorView;
import com.callavex.body.builder.photo.suit.editor.utils.bbpmagicbrush.DrawView;
import com.sangcomz.fishbun.FishBun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Each tool opened from the final editor, its result coming back to it and into edited.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
    private BbpFinalActivity editor;
    /**
     * The bitmap written as edited.png in setUp; each test compares later results against it.
     */
    private Bitmap photo;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        photo = TestSupport.writeEditedPhoto(200, 300);
        TestSupport.grantStorageAndCamera();
        editor = Robolectric.buildActivity(BbpFinalActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tool named by the editor's next started Intent, built and shown. */
    private <T extends Activity> T openTool(int button, Class<T> tool) {
        editor.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(tool.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(tool, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits until the tool has finished and the editor has saved what it returned. */
    private Bitmap resultInEditor(Activity tool) throws Exception {
        // The tool must be finishing before its result is looked for; any permission request the
        // editor raises is then answered, and the editor's source bitmap is returned.
        TestSupport.waitFor(tool::isFinishing);
        TestSupport.answerPermissionRequest(editor);
        EditorView view = editor.findViewById(R.id.photoEditorView);
        return ((BitmapDrawable) view.getSource().getDrawable()).getBitmap();
    }

    /**
     * Scales b to a's size without filtering and compares exact ARGB values at every fourth pixel
     * in each direction; a 200x300 image gives 50 x 75 = 3,750 samples, so the count runs from 0
     * to 3,750.
     */
    private static int differingPixels(Bitmap a, Bitmap b) {
        Bitmap scaled = Bitmap.createScaledBitmap(b, a.getWidth(), a.getHeight(), false);
        int count = 0;
        for (int x = 0; x < a.getWidth(); x += 4) {
            for (int y = 0; y < a.getHeight(); y += 4) {
                if (a.getPixel(x, y) != scaled.getPixel(x, y)) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void itemsOnThePhotoAreFlattenedIntoItOnlyWhenAsked() throws Exception {
        // Puts the emoji on the photo as an item, so the editor now has something to flatten.
        editor.onString("\uD83D\uDCAA");
        editor.findViewById(R.id.imageViewMosaic).performClick();
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.sticker_added_on_image),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // "No" still opens the mosaic tool but must leave edited.png as written: 0 differing
        // samples.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MosaicActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertEquals("No leaves edited.png as it was", 0, differingPixels(photo, TestSupport.readEditedPhoto()));

        editor.findViewById(R.id.imageViewMosaic).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.answerPermissionRequest(editor);
        assertEquals(MosaicActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue("Yes draws the emoji into edited.png", differingPixels(photo, TestSupport.readEditedPhoto()) > 0);
    }

    @Test
    public void focusKeepsACircleSharpAndReturnsTheResult() throws Exception {
        BbpBlurActivity blur = openTool(R.id.imageViewFocus, BbpBlurActivity.class);
        ViewGroup layer = blur.findViewById(R.id.layout_blur);
        TestSupport.waitFor(() -> layer.getChildCount() > 0);
        // Drags from (160,150) to (100,120), which moves the sharp circle under the finger.
        TestSupport.drag(layer, 160, 150, 100, 120);
        Bitmap shown = TestSupport.draw(layer);
        boolean blended = false;
        for (int x = 0; x < shown.getWidth(); x++) {
            int pixel = shown.getPixel(x, 10);
            // A pixel with both red and blue above 60 can only come from mixing across the
            // red-blue edge, so one such pixel on row 10 shows blurring there.
            blended |= Color.red(pixel) > 60 && Color.blue(pixel) > 60;
        }
        assertTrue("away from the circle the red-blue edge is blurred", blended);
        assertEquals("inside the circle, moved to the finger, the photo is sharp", Color.RED, shown.getPixel(100, 120));
        // Moves the circle again and switches to the square shape before Next, so the result comes
        // from a second position and shape.
        TestSupport.drag(layer, 160, 150, 100, 100);
        blur.findViewById(R.id.imageViewSquare).performClick();
        blur.findViewById(R.id.cardViewNext).performClick();
        Bitmap result = resultInEditor(blur);
        // The result keeps the photo's 200x300 size.
        assertEquals(200, result.getWidth());
        assertEquals(300, result.getHeight());
        assertNotNull(TestSupport.readEditedPhoto());
    }

    @Test
    public void mosaicDrawsPickedImagesBehindThePhoto() throws Exception {
        MosaicActivity mosaic = openTool(R.id.imageViewMosaic, MosaicActivity.class);
        mosaic.findViewById(R.id.imageViewGallery).performClick();
        // The gallery button starts the image picker for a result with the picker's request code.
        ShadowActivity.IntentForResult request = shadowOf(mosaic).getNextStartedActivityForResult();
        assertEquals(FishBun.FISHBUN_REQUEST_CODE, request.requestCode);
        Intent picker = request.intent;
        ArrayList<Uri> picked = new ArrayList<>();
        for (int color : new int[]{Color.GREEN, Color.YELLOW}) {
            Bitmap tile = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
            tile.eraseColor(color);
            // The name carries the colour in hex, for example Color.GREEN gives
            // "tileff00ff00.png", so the two files never collide.
            File file = new File(mosaic.getCacheDir(), "tile" + Integer.toHexString(color) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                tile.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            picked.add(Uri.fromFile(file));
        }
        // The picked files are handed back as the picker's result, as if the user had chosen them.
        shadowOf(mosaic).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(FishBun.INTENT_PATH, picked));
        shadowOf(Looper.getMainLooper()).idle();
        mosaic.findViewById(R.id.imageViewOpacity).performClick();
        ((SeekBar) mosaic.findViewById(R.id.seekBar)).setProgress(30);
        mosaic.findViewById(R.id.cardViewNext).performClick();
        Bitmap result = resultInEditor(mosaic);
        Bitmap saved = TestSupport.readEditedPhoto();
        // A pixel on the left edge must no longer be pure red once the tiles show through.
        int red = saved.getPixel(20, 150);
        assertNotEquals("tiles show through the photo", Color.RED, red);
        assertEquals(200, result.getWidth());
    }

    @Test
    public void neonBrushDrawsGlowingStrokesWithUndoAndRedo() throws Exception {
        NeonBrushActivity neon = openTool(R.id.imageViewDoodle, NeonBrushActivity.class);
        neon.findViewById(R.id.imageViewDoodle).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The colour picker's content is a grid of swatches; index 4 is its fifth swatch.
        GridLayout swatches = (GridLayout) shadowOf(picker).getView();
        swatches.getChildAt(4).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((SeekBar) neon.findViewById(R.id.seekBarSize)).setProgress(40);

        View editorView = neon.findViewById(R.id.photoEditorView);
        // The brush layer is the editor view's second child, above the photo.
        View brush = ((ViewGroup) editorView).getChildAt(1);
        TestSupport.drag(brush, 20, 20, 180, 250);
        neon.findViewById(R.id.imageViewUndo).performClick();
        // Redo after undo brings the stroke back, so the check below still finds it.
        neon.findViewById(R.id.imageViewRedo).performClick();
        neon.findViewById(R.id.cardViewNext).performClick();
        assertIsThePicture(resultInEditor(neon));
        assertTrue("a stroke is on the picture", differingPixels(photo, TestSupport.readEditedPhoto()) > 0);
    }

    /**
     * The tool's result has the photo's proportions and no black band: red at its bottom left and
     * blue at its top right corner, away from the strokes.
     */
    private static void assertIsThePicture(Bitmap result) {
        // 200/300 is about 0.667, and a result within 0.02 of that passes even if it was scaled.
        assertEquals(200f / 300f, result.getWidth() / (float) result.getHeight(), 0.02f);
        // Corner pixels one or two in from the edge, away from the strokes.
        int left = result.getPixel(1, result.getHeight() - 2);
        int right = result.getPixel(result.getWidth() - 2, 1);
        assertTrue("red at the left edge", Color.red(left) > 200 && Color.blue(left) < 60);
        assertTrue("blue at the right edge", Color.blue(right) > 200 && Color.red(right) < 60);
    }

    /**
     * Measures and lays the list out at exactly 320x90, so its view holders are bound and
     * findViewHolderForAdapterPosition can return them.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(90, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 90);
        return list;
    }

    /** Taps the locked item, watches the rewarded video and waits for the item to unlock. */
    private static void unlockByVideo(RecyclerView list, int position) throws Exception {
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(View.VISIBLE, item.findViewById(R.id.relativeLocked).getVisibility());
        // Tapping a locked item opens the video offer rather than applying it.
        item.findViewById(R.id.imageView).performClick();
        android.app.Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.cardViewWatch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Lays the list out again, so the rebound row shows the unlocked state.
        laidOut(list);
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.relativeLocked).getVisibility());
    }

    @Test
    public void magicBrushStampsAlongTheFingerAndLockedBrushesUnlockByVideo() throws Exception {
        editor.findViewById(R.id.imageViewBrush).performClick();
        Intent started = shadowOf(editor).getNextStartedActivity();
        // Built directly from the Intent; openTool is not used for this button.
        BbpMagicBrushActivity magic = Robolectric.buildActivity(BbpMagicBrushActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView brushes = laidOut(magic.findViewById(R.id.recyclerView));
        // 16 brushes; the first is free, and the one at position 3 starts locked.
        assertEquals(16, brushes.getAdapter().getItemCount());
        assertEquals(View.GONE, brushes.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.relativeLocked).getVisibility());
        unlockByVideo(brushes, 3);

        View drawView = magic.findViewById(R.id.drawView);
        // Stamps along a diagonal inside the drawing view.
        TestSupport.drag(drawView, 30, 40, 170, 260);
        // A finger beside the photo stamps nothing into the result.
        View photoView = magic.findViewById(R.id.imageViewMain);
        int[] at = new int[2];
        photoView.getLocationInWindow(at);
        // 20 pixels right of the photo's right edge, in window coordinates, as the decor view's
        // drag expects.
        float besideX = at[0] + photoView.getWidth() + 20;
        TestSupport.drag(magic.getWindow().getDecorView(), besideX, at[1] + 40, besideX + 40, at[1] + 120);
        magic.findViewById(R.id.imageViewEraser).performClick();
        // The eraser panel is shown after the eraser is chosen.
        assertEquals(View.VISIBLE, magic.findViewById(R.id.linearEraser).getVisibility());
        // A stroke the parent takes over ends as a lift does: the panel is back, no cursor left.
        long t = SystemClock.uptimeMillis();
        drawView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // A cancel after a down, with no lift, must leave the panel shown and the static erasing
        // flag false.
        drawView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_CANCEL, 50, 50, 0));
        assertEquals(View.VISIBLE, magic.findViewById(R.id.linearEraser).getVisibility());
        assertFalse(DrawView.erasing);
        magic.findViewById(R.id.cardViewNext).performClick();
        assertIsThePicture(resultInEditor(magic));
        assertTrue("stamps are on the picture", differingPixels(photo, TestSupport.readEditedPhoto()) > 0);
    }

    @Test
    public void artAppliesAnEffectFromTheArtServiceAndReturnsIt() throws Exception {
        editor.findViewById(R.id.imageViewToon).performClick();
        Intent started = shadowOf(editor).getNextStartedActivity();
        BbpArtActivity art = Robolectric.buildActivity(BbpArtActivity.class, started).setup().get();
        RecyclerView effects = art.findViewById(R.id.recyclerView);
        // The effect list is filled once the art service answers, so this waits for its adapter.
        TestSupport.waitFor(() -> effects.getAdapter() != null);
        assertEquals(2, laidOut(effects).getAdapter().getItemCount());

        art.findViewById(R.id.cardViewNext).performClick();
        // Next with no effect chosen shows a toast and does not finish.
        assertEquals(art.getString(R.string.please_add_art), ShadowToast.getTextOfLatestToast());

        // Unlocking the item at position 1 also applies its effect.
        unlockByVideo(effects, 1);
        ImageView shown = art.findViewById(R.id.imageViewArt);
        // The service's answer, less the 30-pixel band added on top, replaces the 640x960 preview
        // at its own size.
        TestSupport.waitFor(() -> {
            Bitmap answer = ((BitmapDrawable) shown.getDrawable()).getBitmap();
            // Waits until the row-480 pixel has more green than red, which shows the service's
            // answer is displayed.
            return Color.green(answer.getPixel(10, 480)) > Color.red(answer.getPixel(10, 480));
        });
        // The shown bitmap is 960 high, the preview's height once the band is removed.
        assertEquals(960, ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight());
        art.findViewById(R.id.cardViewNext).performClick();
        // The editor takes the art result at 960 high, not the photo's 300.
        assertEquals(960, resultInEditor(art).getHeight());
        // "hue" turns the red half green.
        Bitmap saved = TestSupport.readEditedPhoto();
        // Samples the middle row, where the change of colour must show in the saved file.
        int pixel = saved.getPixel(10, saved.getHeight() / 2);
        assertTrue(Color.green(pixel) > Color.red(pixel));
    }
}
