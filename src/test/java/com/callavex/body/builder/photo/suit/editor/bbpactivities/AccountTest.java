/*
 * Drives sign-in and sign-out from the home screen's profile while the local backend runs. setUp
 * starts the server and opens home. chooseSignIn opens the login sheet and picks a provider, and
 * answerSignIn completes the sign-in screen that home launched and returns its result. The tests
 * then poll until AppUtils holds a UserDetail, and check its login_type, the profile texts or the
 * Firebase user.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.TestSupport;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import app.config.AppConstants;
import app.sheet.LoginSheetFragment;
import bbpdbmodel.UserDetail;

/**
 * Signing in and out from the profile, through the stand-in sign-in screen and the backend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {
    /**
     * Reassigned when a test recreates the screen, so that later helper calls act on the new
     * instance.
     */
    private HomePostActivity home;

    @Before
    public void setUp() throws Exception {
        // Starts the backend the first time it is called; if another server already holds the
        // port, that server is used instead.
        TestSupport.server();
        home = HomeSupport.openHome();
    }

    /** Opens the login sheet from the profile, ticks the privacy box and picks a sign-in. */
    private void chooseSignIn(int choice) {
        chooseSignIn(choice, true);
    }

    private void chooseSignIn(int choice, boolean privacyTicked) {
        home.findViewById(R.id.imageViewProfile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.linearLoginButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LoginSheetFragment sheet = HomeSupport.fragment(home, LoginSheetFragment.class);
        assertNotNull("the login sheet opens", sheet);
        ((CheckBox) sheet.requireView().findViewById(R.id.cb_privacy)).setChecked(privacyTicked);
        sheet.requireView().findViewById(choice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the stand-in sign-in screen the home screen opened. */
    private void answerSignIn(String name, String email) {
        // The sign-in screen was started for a result, so its intent is taken from that queue and
        // used to build a real SignInActivity.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), request.intent.getComponent().getClassName());
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        screen.signIn(name, email);
        // The screen's result code and intent are passed back to home, as they would arrive in its
        // onActivityResult.
        shadowOf(home).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs out from the profile, after its question. */
    private void logout() {
        // Idling first lets pending work from the sign-in settle, so that the tap opens the logout
        // question.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.linearLoginButton).performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.message_logout),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String email() {
        // A random address on each call keeps accounts from earlier tests or runs apart on the
        // shared backend.
        return UUID.randomUUID() + "@example.test";
    }

    /** Taps the view where it is drawn in the dialog's window, as a finger would. */
    private static void tapInDialog(Dialog dialog, int viewId) {
        shadowOf(Looper.getMainLooper()).idle();
        View button = dialog.findViewById(viewId);
        int[] at = new int[2];
        // Window coordinates are used because the tap goes to the dialog's decor view, which
        // passes it to whatever is drawn at that spot.
        button.getLocationInWindow(at);
        TestSupport.tap(dialog.getWindow().getDecorView(), at[0] + button.getWidth() / 2f, at[1] + button.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutThePrivacyTickTheDialogAsksAndOnlyAgreeSignsIn() {
        chooseSignIn(R.id.relativeGoogle, false);
        Dialog privacy = ShadowDialog.getLatestDialog();
        tapInDialog(privacy, R.id.cardViewDisAgree);
        assertFalse(privacy.isShowing());
        // Disagree closes the dialog and starts no screen, so the started-for-result queue stays
        // empty.
        assertNull("Disagree starts no sign-in", shadowOf(home).peekNextStartedActivityForResult());

        LoginSheetFragment sheet = HomeSupport.fragment(home, LoginSheetFragment.class);
        sheet.requireView().findViewById(R.id.relativeGoogle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapInDialog(ShadowDialog.getLatestDialog(), R.id.cardViewAgree);
        assertEquals(SignInActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theLoginSheetTheSystemBringsBackStillShowsThePrivacyPolicy() {
        home.findViewById(R.id.imageViewProfile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.linearLoginButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating home restores the sheet as a fragment, and its terms link must still open the
        // privacy text.
        home = HomeSupport.recreateHome();
        HomeSupport.fragment(home, LoginSheetFragment.class).requireView().findViewById(R.id.ll_terms).performClick();
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) privacy.findViewById(R.id.textViewMessage)).getText().toString().startsWith("Privacy Policy"));
    }

    @Test
    public void googleSignInStoresTheUserAndShowsTheProfile() throws Exception {
        chooseSignIn(R.id.relativeGoogle);
        answerSignIn("Ann Lifter", email());
        AppUtils utils = new AppUtils(home);
        // The user is stored only after the backend answers, so the test polls while running the
        // looper.
        TestSupport.waitFor(() -> utils.getUserDetail() != null);
        UserDetail user = utils.getUserDetail();
        assertEquals("Ann Lifter", user.full_name);
        // In these tests Google sign-in yields login_type 1, Facebook 2 and Twitter 3.
        assertEquals("1", user.login_type);
        assertTrue(AppUtils.isValidString(user.uid));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Lifter", ((TextView) home.findViewById(R.id.textViewName)).getText().toString());
        assertEquals(home.getString(R.string.logout), ((TextView) home.findViewById(R.id.textViewLogin)).getText().toString());
    }

    @Test
    public void facebookWithAnEmailOfAnotherSignInOffersGoogleOrLinking() throws Exception {
        String email = email();
        chooseSignIn(R.id.relativeGoogle);
        answerSignIn("Bob", email);
        AppUtils utils = new AppUtils(home);
        TestSupport.waitFor(() -> utils.getUserDetail() != null);
        // Logging out leaves the Google account on the backend, so the Facebook attempt with the
        // same email runs into it.
        logout();

        chooseSignIn(R.id.relativeFacebook);
        answerSignIn("Bob", email);
        // The dialog with cardViewLink appears only after the backend has answered, so the wait is
        // for that view and not for any dialog.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.cardViewLink) != null);
        Dialog exists = ShadowDialog.getLatestDialog();
        exists.findViewById(R.id.cardViewLink).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answerSignIn("Bob", email);
        // Login type 2 shows that, after linking, the user was stored through the Facebook path.
        TestSupport.waitFor(() -> utils.getUserDetail() != null && "2".equals(utils.getUserDetail().login_type));
        // The linked sign-in leaves the shared address as the signed-in Firebase user.
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void twitterSignInAndLogout() throws Exception {
        chooseSignIn(R.id.relativeTwitter);
        // Twitter's screen is started plainly rather than for a result, and the test never hands
        // its result back to home.
        Intent twitter = shadowOf(home).getNextStartedActivity();
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, twitter).setup().get();
        screen.signIn("Cara", email());
        AppUtils utils = new AppUtils(home);
        TestSupport.waitFor(() -> utils.getUserDetail() != null);
        assertEquals("3", utils.getUserDetail().login_type);

        logout();
        // Logout clears both the stored user and the Firebase session, and the profile button goes
        // back to its login text.
        assertNull(utils.getUserDetail());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(home.getString(R.string.login), ((TextView) home.findViewById(R.id.textViewLogin)).getText().toString());
    }
}
