/*
 * Tests the parts of the home screen outside the feed: the terms sheet on first run, the settings
 * sheet with the blocked-user list, and the + button. The + button leads through the cropper to
 * the suit editor. The terms tests build HomePostActivity directly instead of through
 * HomeSupport.openHome, so the accepted-terms preference is unset and the sheet appears. Each test
 * starts the server itself. The settings test seeds a block through BackendClient before the
 * screen opens, so the blocked list starts with exactly one user.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.callavex.body.builder.photo.suit.editor.BackendClient;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.TestSupport;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;
import com.canhub.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.config.AppConstants;
import app.sheet.SettingsSheetFragment;
import app.sheet.TermsSheetFragment;
import bbpdbmodel.UserDetail;

/**
 * The first-run terms, the settings sheet with the blocked users, and the + button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreensTest {

    @Test
    public void theTermsShowOnFirstRunUntilAccepted() throws Exception {
        TestSupport.server();
        TestSupport.startLibraryProviders();
        // setup() runs the activity through create, start and resume. Idling afterwards lets the
        // terms sheet be added.
        ActivityController<HomePostActivity> controller = Robolectric.buildActivity(HomePostActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the terms sheet shows on the first run", HomeSupport.fragment(controller.get(), TermsSheetFragment.class));
        // The sheet the system brings back after a configuration change works the same.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        HomePostActivity home = controller.get();
        TermsSheetFragment terms = HomeSupport.fragment(home, TermsSheetFragment.class);
        TextView link = terms.requireView().findViewById(R.id.tv_t_and_c);
        assertEquals("Privacy Policy and Terms and Conditions", link.getText().toString());
        UnderlineSpan[] underlines = ((Spanned) link.getText()).getSpans(0, link.length(), UnderlineSpan.class);
        // Two underlined spans in the one TextView make two separate links within the text.
        assertEquals(2, underlines.length);

        // Clicking the terms row opens a dialog whose message starts with the privacy text. Its OK
        // button closes it before accepting.
        terms.requireView().findViewById(R.id.ll_terms).performClick();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) privacy.findViewById(R.id.textViewMessage)).getText().toString().startsWith("Privacy Policy"));
        privacy.findViewById(R.id.textViewOk).performClick();

        terms.requireView().findViewById(R.id.linearAccept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // termsPrefName serves as both the preferences file name and the key. A true value there
        // is what lets later launches skip the sheet.
        assertTrue(home.getSharedPreferences(AppConstants.termsPrefName, Context.MODE_PRIVATE)
                .getBoolean(AppConstants.termsPrefName, false));
        // Dismissing a fragment may still be in progress right after the click, so either state
        // counts as closed.
        assertTrue(terms.isRemoving() || !terms.isAdded());

        // A second, fresh activity reads the stored flag and must not add the sheet.
        HomePostActivity again = Robolectric.buildActivity(HomePostActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, HomeSupport.fragment(again, TermsSheetFragment.class));
    }

    @Test
    public void exitOnTheTermsClosesTheApp() throws Exception {
        TestSupport.server();
        TestSupport.startLibraryProviders();
        HomePostActivity home = Robolectric.buildActivity(HomePostActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        HomeSupport.fragment(home, TermsSheetFragment.class).requireView().findViewById(R.id.linearExit).performClick();
        // Exiting finishes the activity instead of only dismissing the sheet.
        assertTrue(home.isFinishing());
    }

    @Test
    public void settingsKeepNotificationsAndBlockedUsersAreUnblocked() throws Exception {
        TestSupport.server();
        String tag = UUID.randomUUID().toString().substring(0, 8);
        UserDetail me = BackendClient.login("Kim " + tag, "kim-" + tag);
        UserDetail rude = BackendClient.login("Rude " + tag, "rude-" + tag);
        BackendClient.addPost(rude, android.graphics.Color.BLACK, "rude post " + tag);
        // list_count "0" asks for the first page of the rude user's posts, whose first entry is
        // the post just added.
        Map<String, Object> page = BackendClient.post("get_user_post.php", map("user_id", rude.uid, "list_count", "0"));
        String postId = (String) ((java.util.List<Map<String, Object>>) page.get("Post")).get(0).get("post_id");
        // isBlocked "1" turns this report into a block of the rude user by the signed-in user.
        // That block is the single entry the blocked list must show.
        BackendClient.post("addReportedPost.php", map("postId", postId, "reason", "Spam", "userId", me.uid,
                "appName", "x", "isBlocked", "1", "reportedUserid", rude.uid));
        me.save();
        HomePostActivity home = HomeSupport.openHome();
        // The two clicks, in this order, bring up the settings sheet, which the next lines check
        // is present.
        home.findViewById(R.id.imageViewProfile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.imageViewChangeView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsSheetFragment settings = HomeSupport.fragment(home, SettingsSheetFragment.class);
        assertNotNull(settings);
        // Post notifications start enabled, and one tap on the switch turns them off.
        assertTrue(AppUtils.isPostNotificationEnabled(home));
        settings.requireView().findViewById(R.id.imageViewSwitch).performClick();
        assertFalse(AppUtils.isPostNotificationEnabled(home));

        settings.requireView().findViewById(R.id.linearBlock).performClick();
        // Robolectric records the started intent but does not launch it, so the blocked-user
        // screen is built from that intent here.
        Intent blockedIntent = shadowOf(home).getNextStartedActivity();
        BlockedUserActivity blocked = Robolectric.buildActivity(BlockedUserActivity.class, blockedIntent).setup().get();
        RecyclerView list = blocked.findViewById(R.id.recyclerView);
        // The list loads from the server, so the test waits until the first row has a holder.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Rude " + tag, ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.textViewUsername)).getText().toString());
        // Without a valid signature the server is not asked, so the user stays listed.
        AppUtils.signature = null;
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linearUnblock).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(blocked.getString(R.string.invalid_request), ShadowToast.getTextOfLatestToast());
        // The refused unblock leaves the single row in place, and it is waited on before the
        // second attempt.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.linearUnblock).performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second confirm goes to the server. The test waits until getBlockedUsers stops
        // answering ResponseCode "1", then expects the list to be empty.
        TestSupport.waitFor(() -> !"1".equals(blockedOf(me)));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /**
     * Asks the server for the user's blocked list and returns only its ResponseCode. A failed
     * request becomes an AssertionError, which fails the test.
     */
    private static String blockedOf(UserDetail user) {
        try {
            return (String) BackendClient.post("getBlockedUsers.php", map("userId", user.uid)).get("ResponseCode");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads the arguments as key, value pairs, so map("a", "1", "b", "2") gives {a=1, b=2}. A
     * repeated key keeps its last value, and an odd count throws on the last key.
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void plusCropsAPictureAndOpensTheSuitEditorOnIt() throws Exception {
        TestSupport.server();
        // Storage and camera permissions are granted up front, and the request the + button raises
        // is answered right after the click.
        TestSupport.grantStorageAndCamera();
        HomePostActivity home = HomeSupport.openHome();
        home.findViewById(R.id.cardViewAdd).performClick();
        TestSupport.answerPermissionRequest(home);
        // The cropper is started for a result, so its intent is taken from the for-result queue,
        // not the plain started-activity queue.
        ShadowActivity.IntentForResult crop = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());

        File picked = TestSupport.writeCroppedPhoto();
        // Feeding the cropper's OK result back to the home screen starts the editor with the path
        // of the cropped file.
        shadowOf(home).receiveResult(crop.intent, Activity.RESULT_OK, TestSupport.cropInCropper(crop.intent, picked));
        shadowOf(Looper.getMainLooper()).idle();
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(BbpFirstActivity.class.getName(), editor.getComponent().getClassName());
        // The cropper hands over a copy of the cropped picture, by default the whole of it.
        Bitmap cropped = BitmapFactory.decodeFile(editor.getStringExtra("filePath"));
        // 200 by 300 is the full size of the picture written above, so a result of that size shows
        // nothing was cut away.
        assertEquals(200, cropped.getWidth());
        assertEquals(300, cropped.getHeight());
    }
}
