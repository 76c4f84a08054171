/*
 * Robolectric tests of the final editing screen, which opens on the edited photo (200 by 300, red
 * at x 10, blue at x 190) and lays stickers, emojis and text over it. Each test starts from a
 * fresh activity built in setUp. Stickers and emojis come from the EmojiStickerDialog fragment,
 * whose two-page ViewPager is laid out by hand so that its RecyclerView rows can be clicked. Text
 * goes through the latest dialog, answered by a helper that picks the third font and the third
 * colour. The save paths wait on a permission request, which each test answers before it checks
 * the written files and the HomePostActivity that is started.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.TestSupport;
import com.callavex.body.builder.photo.suit.editor.editor.EditorView;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;
import com.callavex.body.builder.photo.suit.editor.utils.ClipArtView;
import com.callavex.body.builder.photo.suit.editor.utils.TextArtView;

import app.post.EmojiStickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/**
 * The edited photo and the permissions are in place before each activity is built, so the photo is
 * already on disk when the activity starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BbpFinalActivityTest {
    private BbpFinalActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.writeEditedPhoto(200, 300);
        TestSupport.grantStorageAndCamera();
        activity = Robolectric.buildActivity(BbpFinalActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensOnTheEditedPhoto() throws Exception {
        EditorView editor = activity.findViewById(R.id.photoEditorView);
        ImageView source = editor.getSource();
        // The source ImageView holds a BitmapDrawable, and its bitmap is what the pixel checks
        // read.
        Bitmap shown = ((BitmapDrawable) source.getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(10, 10));
        assertEquals(Color.BLUE, shown.getPixel(190, 10));
        TestSupport.screenshot(activity, "final");
    }

    private RecyclerView sheetPage(int page) {
        // The sheet is found among the activity's fragments by its type; null means it never
        // opened.
        EmojiStickerDialog sheet = (EmojiStickerDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EmojiStickerDialog).findFirst().orElse(null);
        assertNotNull("the sticker sheet opens", sheet);
        ViewPager pager = sheet.getDialog().findViewById(R.id.bottom_sheet_viewpager);
        // Page 0 holds the stickers and page 1 the emojis.
        assertEquals(2, pager.getAdapter().getCount());
        // Passing false jumps straight to the page with no scroll animation left running.
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = pager.getChildAt(page).findViewById(R.id.rvEmoji);
        // Measured and laid out at exactly 320 by 400, so the RecyclerView binds rows that
        // findViewHolderForAdapterPosition can return.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        return list;
    }

    @Test
    public void stickersAndEmojisAreAddedAndTheirHandlesWork() throws Exception {
        activity.findViewById(R.id.imageViewSticker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView stickers = sheetPage(0);
        assertTrue(stickers.getAdapter().getItemCount() > 0);
        // Clicking row 0 places the first sticker on the photo.
        stickers.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        EditorView editor = activity.findViewById(R.id.photoEditorView);
        ClipArtView sticker = null;
        // Scans every child and keeps the last ClipArtView found.
        for (int i = 0; i < editor.getChildCount(); i++) {
            if (editor.getChildAt(i) instanceof ClipArtView) {
                sticker = (ClipArtView) editor.getChildAt(i);
            }
        }
        assertNotNull("the sticker is on the image", sticker);

        // The sheet is opened again for the emoji page, because picking the sticker has closed it.
        activity.findViewById(R.id.imageViewSticker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView emojis = sheetPage(1);
        emojis.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        boolean emojiShown = false;
        for (int i = 0; i < editor.getChildCount(); i++) {
            TextView text = editor.getChildAt(i).findViewById(R.id.tv_emoji);
            // Any child with a tv_emoji holding this text counts, and the |= keeps the flag set
            // once one is found.
            emojiShown |= text != null && "\uD83D\uDE00".contentEquals(text.getText());
        }
        assertTrue("the emoji U+1F600 is on the image", emojiShown);

        // Copied with the copy constructor, because getLayoutParams returns the live object that
        // the drag changes.
        RelativeLayout.LayoutParams before = new RelativeLayout.LayoutParams(
                (RelativeLayout.LayoutParams) sticker.getLayoutParams());
        TestSupport.drag(sticker.findViewById(R.id.stikerimage), 100, 100, 120, 130);
        RelativeLayout.LayoutParams moved = (RelativeLayout.LayoutParams) sticker.getLayoutParams();
        // A drag of (20, 30) on the image moves the margins by the same amounts.
        assertEquals(before.leftMargin + 20, moved.leftMargin);
        assertEquals(before.topMargin + 30, moved.topMargin);

        int width = sticker.getWidth();
        TestSupport.drag(sticker.findViewById(R.id.zoom), 200, 200, 230, 200);
        // A 30-pixel drag of the zoom handle widens the sticker by 60, twice the drag.
        assertEquals(width + 60, sticker.getLayoutParams().width);

        TestSupport.drag(sticker.findViewById(R.id.rotate), 300, 100, 100, 300);
        assertTrue(sticker.getRotation() != 0f);
        // Turned, a drag along the sticker's own vertical axis grows its height by twice the drag.
        shadowOf(Looper.getMainLooper()).idle();
        int height = sticker.getHeight();
        // A drag of 40 along the turned vertical axis is (-40 sin θ, 40 cos θ); at θ = 90° that is
        // (-40, 0). The tolerance of 3 absorbs rounding.
        double turn = Math.toRadians(sticker.getRotation());
        TestSupport.drag(sticker.findViewById(R.id.zoom), 200, 200,
                200 - (float) (40 * Math.sin(turn)), 200 + (float) (40 * Math.cos(turn)));
        assertEquals(height + 80, sticker.getLayoutParams().height, 3);

        View image = sticker.findViewById(R.id.stikerimage);
        sticker.findViewById(R.id.flip).performClick();
        // Flip mirrors the sticker image by turning it 180 degrees about the y axis.
        assertEquals(180f, image.getRotationY(), 0f);
        sticker.findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Close removes the sticker view from the editor.
        assertEquals(null, sticker.getParent());
    }

    /**
     * Returns the first TextArtView among the editor's children, or null when none has been added.
     */
    private TextArtView findText(EditorView editor) {
        for (int i = 0; i < editor.getChildCount(); i++) {
            if (editor.getChildAt(i) instanceof TextArtView) {
                return (TextArtView) editor.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Fills the latest dialog with the text, picks font row 2 and colour child 2, then presses
     * Done. The tests expect these picks to give Color.RED and Typeface.SERIF.
     */
    private void answerTextDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextInput)).setText(text);
        RecyclerView fonts = dialog.findViewById(R.id.recyclerViewFonts);
        // The font list is measured at exactly 320 by 60 and laid out so that row 2 is bound and
        // clickable.
        fonts.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        fonts.layout(0, 0, 320, 60);
        fonts.findViewHolderForAdapterPosition(2).itemView.performClick();
        ((LinearLayout) dialog.findViewById(R.id.linearColors)).getChildAt(2).performClick();
        dialog.findViewById(R.id.textViewDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textIsAddedWithItsColourAndFontAndEditedByDoubleTap() throws Exception {
        activity.findViewById(R.id.imageViewText).performClick();
        answerTextDialog("Strong");
        EditorView editor = activity.findViewById(R.id.photoEditorView);
        TextArtView text = findText(editor);
        assertNotNull(text);
        assertEquals("Strong", text.textView.getText().toString());
        assertEquals(Color.RED, text.textView.getCurrentTextColor());
        assertEquals(Typeface.SERIF, text.textView.getTypeface());

        // A double tap reopens the text dialog with the current text filled in.
        TestSupport.doubleTap(text.textView, 10, 10);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Strong", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextInput)).getText().toString());
        answerTextDialog("Stronger");
        // The same TextArtView reference shows the new text, so the edit changes that view rather
        // than adding another.
        assertEquals("Stronger", text.textView.getText().toString());
    }

    @Test
    public void resetPutsTheOriginalPhotoBackIntoEditedPng() throws Exception {
        EditorView editor = activity.findViewById(R.id.photoEditorView);
        Bitmap green = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        // A green bitmap is handed in directly; the edited photo only turns green after the
        // permission request that follows is answered.
        activity.onBitmapLoaded(green);
        TestSupport.answerPermissionRequest(activity);
        assertEquals(Color.GREEN, TestSupport.readEditedPhoto().getPixel(10, 10));

        activity.findViewById(R.id.imageViewReset).performClick();
        TestSupport.answerPermissionRequest(activity);
        Bitmap saved = TestSupport.readEditedPhoto();
        // Checked on the middle row: x 5 in the red part and width - 5 in the blue part.
        assertEquals(Color.RED, saved.getPixel(5, saved.getHeight() / 2));
        assertEquals(Color.BLUE, saved.getPixel(saved.getWidth() - 5, saved.getHeight() / 2));
    }

    @Test
    public void nextSavesThePictureWithItsItemsAndOpensTheProfile() throws Exception {
        activity.findViewById(R.id.imageViewText).performClick();
        answerTextDialog("Gym");
        // Seconds since the epoch, taken before Next, so the number in the saved file's name
        // cannot be smaller.
        long before = System.currentTimeMillis() / 1000;
        activity.findViewById(R.id.cardViewNext).performClick();
        // Runs main-looper tasks delayed by up to 200 ms, so the permission request is pending
        // before it is answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestSupport.answerPermissionRequest(activity);

        File dir = new File(new AppUtils(activity).getAppDirPath());
        File[] saved = dir.listFiles((d, name) -> name.startsWith("BBPS_") && name.endsWith(".png"));
        assertEquals(1, saved.length);
        // substring(5, length - 4) drops the five-character prefix BBPS_ and the four-character
        // .png, so BBPS_123.png gives 123.
        long seconds = Long.parseLong(saved[0].getName().substring(5, saved[0].getName().length() - 4));
        assertTrue(seconds >= before);
        assertNotNull(BitmapFactory.decodeFile(saved[0].getPath()));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomePostActivity.class.getName(), next.getComponent().getClassName());
        // The started profile screen receives the extra from set to final.
        assertEquals("final", next.getStringExtra("from"));
    }
}
