/*
 * Robolectric tests of the profile screen reached from the home screen's profile icon. setUp signs
 * a fresh user in on the test server, writes the edited photo and two saved PNGs with fixed
 * modification times into the app directory, then opens the profile. The helper grid() waits for
 * the picture grid's first row, and zoom() taps a row and returns the dialog it opens. The tests
 * check the header and its counts, the grid's newest-first order and its refresh on resume,
 * sharing and deleting from the zoom dialog, and the upload sheet, including one the system
 * recreates.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.callavex.body.builder.photo.suit.editor.BackendClient;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.TestSupport;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.UUID;

import app.post.ProfileFragment;
import app.sheet.UploadSheetFragment;
import bbpdbmodel.UserDetail;

/**
 * The profile: who is signed in, the counts, the pictures the final editor saved and what can be
 * done with one of them, uploading included.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * Reassigned when a test recreates the activity, so helpers that read it see the new instance.
     */
    private HomePostActivity home;
    private UserDetail me;
    /**
     * The first eight characters of a random UUID; they make the user name, login and post
     * descriptions unique per run, so data other runs left on the server never matches.
     */
    private String tag;
    private File older;
    private File newer;

    /**
     * Writes a 60x80 PNG of one colour into the app directory; the name is appended to the path
     * string as is.
     */
    private File saved(String name, int color, long modified) throws Exception {
        Bitmap picture = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        File file = new File(new AppUtils(home).getAppDirPath() + name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Fixes each file's modification time, so the expected order does not depend on when the
        // writes ran; the boolean it returns is not checked.
        file.setLastModified(modified);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        tag = UUID.randomUUID().toString().substring(0, 8);
        // The account comes from the server; the first test expects this exact name in the profile
        // header.
        me = BackendClient.login("Pat " + tag, "pat-" + tag);
        me.save();
        home = HomeSupport.openHome();
        // The edited photo is written too, yet the profile is expected to count "2", so only the
        // two saved files below are counted.
        TestSupport.writeEditedPhoto(50, 50);
        // 1,000,000 ms is earlier than 2,000,000 ms, so "newer" is expected first in the grid.
        older = saved("BBPS_1000.png", Color.GREEN, 1_000_000L);
        newer = saved("BBPS_2000.png", Color.BLUE, 2_000_000L);
        home.findViewById(R.id.imageViewProfile).performClick();
        // Runs the work the click posted to the main thread before any test looks at the profile.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView grid() throws Exception {
        RecyclerView grid = home.findViewById(R.id.recyclerView);
        // Waits until the adapter is set and row 0 is bound; this needs at least one saved
        // picture.
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(0) != null);
        return grid;
    }

    /**
     * Taps the row and takes the newest dialog; imageView1 shows it is the zoom dialog.
     */
    private Dialog zoom(int position) throws Exception {
        TestSupport.tapRow(grid(), position);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertNotNull(zoom.findViewById(R.id.imageView1));
        return zoom;
    }

    @Test
    public void showsTheUserTheCountsAndTheSavedPicturesNewestFirst() throws Exception {
        assertEquals("Pat " + tag, ((TextView) home.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("2", ((TextView) home.findViewById(R.id.textViewPhotos)).getText().toString());
        RecyclerView grid = grid();
        assertEquals(2, grid.getAdapter().getItemCount());
        // The upload count arrives later than the other header fields, so this waits for it; a new
        // user has "0".
        TestSupport.waitFor(() -> "0".contentEquals(((TextView) home.findViewById(R.id.textViewUploads)).getText()));
        // The adapter's path list is read by reflection; row 0 holds the file with the larger
        // time.
        java.util.List<String> paths = TestSupport.field(grid.getAdapter(), "imagePaths");
        assertEquals(newer.getAbsolutePath(), paths.get(0));

        // A picture saved while the profile was paused is in the grid when it resumes.
        File newest = saved("BBPS_3000.png", Color.RED, 3_000_000L);
        ProfileFragment profile = HomeSupport.fragment(home, ProfileFragment.class);
        // Capping the fragment at STARTED pauses it, and raising the cap to RESUMED resumes it;
        // commitNow applies each step at once, so the count can be checked right away.
        home.getSupportFragmentManager().beginTransaction().setMaxLifecycle(profile, Lifecycle.State.STARTED).commitNow();
        home.getSupportFragmentManager().beginTransaction().setMaxLifecycle(profile, Lifecycle.State.RESUMED).commitNow();
        // Two earlier files plus the new one.
        assertEquals(3, grid.getAdapter().getItemCount());
        paths = TestSupport.field(grid.getAdapter(), "imagePaths");
        assertEquals(newest.getAbsolutePath(), paths.get(0));
    }

    @Test
    public void aPictureIsSharedOrDeletedFromItsZoomDialog() throws Exception {
        // Row 0 is "newer".
        Dialog zoom = zoom(0);
        zoom.findViewById(R.id.img_share).performClick();
        // Sharing starts a chooser; the SEND intent sits inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content Uri under the app's package plus ".provider", not a file Uri.
        assertEquals(home.getPackageName() + ".provider", picture.getAuthority());

        // Delete asks for confirmation first; the positive button confirms it.
        zoom.findViewById(R.id.img_delete).performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the zoomed picture goes; the other file stays, and the count drops from 2 to 1.
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals("1", ((TextView) home.findViewById(R.id.textViewPhotos)).getText().toString());
    }

    @Test
    public void theUploadSheetTheSystemBringsBackStillUploads() throws Exception {
        zoom(0).findViewById(R.id.iv_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is rebuilt while the sheet is open; the fragment manager restores the sheet
        // into the new activity.
        home = HomeSupport.recreateHome();
        UploadSheetFragment sheet = HomeSupport.fragment(home, UploadSheetFragment.class);
        ((EditText) sheet.requireView().findViewById(R.id.editTextDescription)).setText("Back day " + tag);
        sheet.requireView().findViewById(R.id.linearUpload).performClick();
        AppUtils utils = new AppUtils(home);
        // The stored user's upload count becomes "1" once the post reaches the server.
        TestSupport.waitFor(() -> "1".equals(utils.getUserDetail().uploads));
    }

    @Test
    public void uploadWatermarksPostsAndCountsThePicture() throws Exception {
        zoom(0).findViewById(R.id.iv_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UploadSheetFragment sheet = null;
        // Finds the sheet among the attached fragments; if there are several, the last one wins.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof UploadSheetFragment) {
                sheet = (UploadSheetFragment) f;
            }
        }
        // The sheet's view exists only after it has been created, so this is checked before
        // requireView.
        assertNotNull("the upload sheet opens", sheet);
        ((EditText) sheet.requireView().findViewById(R.id.editTextDescription)).setText("Leg day " + tag);
        sheet.requireView().findViewById(R.id.linearUpload).performClick();
        AppUtils utils = new AppUtils(home);
        TestSupport.waitFor(() -> "1".equals(utils.getUserDetail().uploads));

        Map<String, String> query = new java.util.HashMap<>();
        query.put("user_id", me.uid);
        // The server's posts for this user are read back to check the description that was sent.
        query.put("list_count", "0");
        Map<String, Object> answer = BackendClient.post("get_user_post.php", query);
        java.util.List<Map<String, Object>> posts = (java.util.List<Map<String, Object>>) answer.get("Post");
        assertEquals("Leg day " + tag, posts.get(0).get("post_description"));
        // After the upload, the home screen's current page is 1.
        assertEquals(1, home.currentPage);

        home.findViewById(R.id.imageViewProfile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the profile, a second upload of the same picture opens a different dialog.
        zoom(0).findViewById(R.id.iv_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog video = ShadowDialog.getLatestDialog();
        // cardViewWatch identifies the video offer rather than the upload sheet.
        assertNotNull("a second upload asks for a video first", video.findViewById(R.id.cardViewWatch));
    }
}
