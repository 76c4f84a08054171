/*
 * Runs the home and profile screen of a photo-posting feature. The bottom buttons swap a post list
 * or a profile fragment into one frame, and the add button requests storage and camera permission,
 * crops an image and passes its path to another activity. Sign-in through Google, Facebook or the
 * Twitter OAuth provider goes through Firebase Auth and ends in registerUser, which calls the
 * backend and keeps a single UserDetail row locally. A post runs processImage, which compresses
 * and decodes the image off the main thread, draws a caption watermark and saves it, then
 * uploadImage and finally postToServer with the returned URL. Fields such as watermarkBitmap,
 * pendingCredential, imagePath and fcmToken carry state between these asynchronous steps, and any
 * upload after the first is gated by a rewarded video whose reward flag onResume consumes.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import bbpdbmodel.UserDetail;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.orm.SugarRecord;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.GetUserData;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.ResponseCodeModel;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.UserData;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;

import app.config.AppConstants;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import app.post.PostFragment;
import app.post.ProfileFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.sheet.LoginSheetFragment;
import app.sheet.SettingsSheetFragment;
import app.sheet.TermsSheetFragment;
import app.sheet.UploadSheetFragment;
import listeners.TextPairListener;

/**
 * Also serves as the TextPairListener handed to upload sheets, and as the owner of every bottom
 * sheet and dialog this screen opens.
 */
public class HomePostActivity extends AppCompatActivity implements TextPairListener {

    /**
     * Bound in initViews. showPage swaps the home and profile icons to mark the selected tab, and
     * changeViewImage doubles as the layout toggle on home and the settings button on profile.
     */
    public ImageView homeImage, profileImage, changeViewImage;
    public CardView addCard;
    /**
     * onSignInChoice configures this button and then clicks it in code to start the Facebook
     * login, so the button itself is never tapped by the user for that flow.
     */
    LoginButton loginButton;
    /**
     * Created in setupFacebookLogin, so it stays null until the Facebook option is picked once,
     * which is why onActivityResult null-checks it before forwarding results.
     */
    private CallbackManager callbackManager;
    /**
     * Fragment most recently placed by showPage. onChangeViewClick checks whether it is a
     * PostFragment before asking it to release its adapter.
     */
    private Fragment currentFragment;
    /**
     * Holds "myPost" when showPage was asked to open the login sheet from that source. A
     * successful registerUser clears it and opens home instead of profile.
     */
    private String fromSource;
    private GoogleSignInClient googleClient;
    private AppUtils appUtils;
    /**
     * The last upload sheet shown. postToServer dismisses it once the post request gets any
     * response.
     */
    private UploadSheetFragment postDialog;
    /**
     * 1 means home and 2 means profile once showPage has run. onBackPressed and onChangeViewClick
     * branch on this value.
     */
    public int currentPage = 0;
    /**
     * Cropped image path kept by showUploadDialog so that onResume can reopen the upload sheet
     * after a rewarded video. A successful post sets it back to null.
     */
    private String imagePath;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Stays empty until the messaging token task succeeds. registerUser sends whatever value it
     * holds at that moment, so a login that finishes before the token arrives sends "".
     */
    private String fcmToken = "";
    /**
     * Written by addWatermarkToImage on an io thread and read on the main thread in the observer's
     * onNext. The observeOn hop between them orders the write before the read.
     */
    private Bitmap watermarkBitmap;
    /**
     * Facebook credential waiting to be linked to a Google-signed-in Firebase user after an
     * account collision. It is cleared when linking succeeds or fails, and when a Google sign-in
     * is cancelled.
     */
    private AuthCredential pendingCredential = null;

    /**
     * The Activity Result API requires launchers to be registered before the activity is started,
     * so all three are created as field initialisers, which run before onCreate.
     */
    ActivityResultLauncher<CropImageContractOptions> cropLauncher = registerForActivityResult(new CropImageContract(),
            this::onCropResult);
    /**
     * Launches the app-details settings screen. Its result is ignored, so the user has to tap add
     * again after changing permissions there.
     */
    ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            HomePostActivity::onSettingsResult);
    /**
     * Result goes to onGoogleSignInResult, which turns the returned intent into a
     * GoogleSignInAccount.
     */
    ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::onGoogleSignInResult);

    private RewardedAd rewardedAd;
    /**
     * Set by the ad's reward callback while the ad is on screen. onResume reads it and resets it
     * so that one reward opens exactly one upload sheet.
     */
    private boolean rewardEarned = false;
    /**
     * Kept as a field so every show of a rewarded ad reports to the same method.
     */
    private final OnUserEarnedRewardListener rewardListener = this::onRewardEarned;

    private ReviewManager reviewManager;
    /**
     * Null until requestReviewFlow succeeds. launchReviewFlow does nothing while it is null.
     */
    private ReviewInfo reviewInfo;

    private void onProfileClick(View v) {
        showPage(2, null);
    }

    /**
     * On the profile page the button shows a settings icon, so a tap opens the settings sheet.
     * Elsewhere it flips the stored feed-view preference, and the button stays disabled until
     * enableChangeView is called.
     */
    private void onChangeViewClick(View v) {
        if (currentPage == 2) {
            showProfileInfoDialog();
        } else {
            changeViewImage.setEnabled(false);
            AppUtils.setFeedViewEnabled(this, !AppUtils.isFeedViewEnabled(this));
            // The icon is swapped only when a PostFragment is showing. It reflects the preference
            // value that was just written, so ic_linear_view means the feed view is now enabled.
            if (currentFragment != null && currentFragment instanceof PostFragment) {
                ((PostFragment) currentFragment).releaseAdapter();
                changeViewImage.setImageResource(AppUtils.isFeedViewEnabled(this) ? R.drawable.ic_linear_view : R.drawable.ic_staggered_view);
            }
        }
    }

    private void onAddClick(View v) {
        checkAndRequestPermissions();
    }

    /**
     * Completion listener for the in-app review flow. It only logs, whatever the task result.
     */
    private static void logReviewResult(Task<?> task) {
        Log.d("launchReview", "launchReview: ");
    }

    /**
     * Sign-out and revoke completions need no handling. The listeners exist only to satisfy
     * addOnCompleteListener.
     */
    private static void onSignOutComplete(com.google.android.gms.tasks.Task<Void> t) {
    }

    private static void onRevokeComplete(com.google.android.gms.tasks.Task<Void> t) {
    }

    /**
     * Completes linking the pending Facebook credential to the Google-signed-in Firebase user. On
     * success the merged user registers with type "2", the same code the plain Facebook path uses,
     * and its Firebase uid as social_id.
     */
    private void onGoogleLinkResult(com.google.android.gms.tasks.Task<AuthResult> task) {
        appUtils.dismissProgressDialog();

        if (task.isSuccessful()) {
            pendingCredential = null;
            FirebaseUser linkedUser = appUtils.auth.getCurrentUser();

            if (linkedUser != null) {
                try {
                    appUtils.dismissProgressDialog();
                    String imageUrl = linkedUser.getPhotoUrl() != null ? linkedUser.getPhotoUrl().toString() : "";
                    registerUser(linkedUser.getUid(), linkedUser.getDisplayName(), linkedUser.getEmail(), "2", imageUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    appUtils.showToast(getString(R.string.something_went_wrong));
                }
            } else {
                appUtils.showToast(getString(R.string.something_went_wrong));
            }
        } else {
            // A failed link signs the user out of Facebook, Google and Firebase so that the next
            // sign-in attempt starts with no session and no pending credential.
            appUtils.showToast(getString(R.string.different_email_accounts));
            LoginManager.getInstance().logOut();
            // A separate client without an ID-token request is built here just to sign out and
            // revoke the Google session.
            GoogleSignInClient gso = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build());
            gso.signOut().addOnCompleteListener(this, HomePostActivity::onSignOutComplete);
            gso.revokeAccess().addOnCompleteListener(this, HomePostActivity::onRevokeComplete);
            appUtils.auth.signOut();
            pendingCredential = null;
        }
    }

    /**
     * Maps the choice from the login sheet: 2 is Facebook, 3 is Twitter, and 1 or any other value
     * falls through to Google.
     */
    private void onSignInChoice(int type) {
        switch (type) {
            case 2:
                // setupFacebookLogin must run before the click, because it sets the requested
                // permissions and registers the callback that receives the login result.
                setupFacebookLogin();
                loginButton.performClick();
                break;
            case 3:
                signInWithTwitter();
                break;
            case 1:
            default:
                startGoogleSignIn();
                break;
        }
    }

    /**
     * A cancelled or failed crop does nothing. If reading the file path throws, filePath stays
     * null and the user sees the invalid-image toast.
     */
    private void onCropResult(CropImageView.CropResult result) {
        if (result.isSuccessful()) {
            String filePath = null;
            try {
                filePath = result.getUriFilePath(this, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (filePath != null) {
                Intent intent = new Intent(this, BbpFirstActivity.class);
                intent.putExtra("filePath", filePath);
                startActivity(intent);
            } else {
                appUtils.showToast(getString(R.string.image_invalid));
            }
        }
    }

    private static void onSettingsResult(ActivityResult result) {
    }

    /**
     * Any result other than RESULT_OK means the Google picker was closed. If a Facebook link was
     * pending, the Facebook session is logged out and the credential dropped, so the link flow
     * must start over.
     */
    private void onGoogleSignInResult(ActivityResult result) {
        if (result != null && result.getResultCode() == RESULT_OK) {
            com.google.android.gms.tasks.Task<GoogleSignInAccount> signIn = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
            try {
                // getResult(ApiException.class) rethrows a failed sign-in as ApiException, which
                // the catch below turns into a toast and closes any loading dialog.
                GoogleSignInAccount account = signIn.getResult(ApiException.class);
                if (account != null) {
                    signInWithGoogle(account);
                } else {
                    appUtils.showToast(getString(R.string.something_went_wrong));
                }
            } catch (ApiException e) {
                appUtils.dismissProgressDialog();
                appUtils.showToast(getString(R.string.something_went_wrong));
            }
        } else {
            if (pendingCredential != null) {
                LoginManager.getInstance().logOut();
                pendingCredential = null;
            }
            appUtils.dismissProgressDialog();
        }
    }

    private void onRewardEarned(@NonNull RewardItem rewardItem) {
        rewardEarned = true;
    }

    /**
     * A failed token fetch leaves fcmToken at "", and registerUser will send that empty value.
     */
    private void onFcmTokenResult(com.google.android.gms.tasks.Task<String> task) {
        if (!task.isSuccessful()) {
            return;
        }
        fcmToken = task.getResult();
    }

    /**
     * enabled carries the permanent-denial flag. When it is true, the system prompt would no
     * longer appear, so the app-details settings screen is opened; otherwise the permissions are
     * requested again.
     */
    private void onStoragePermissionChoice(boolean enabled, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (enabled) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            settingsLauncher.launch(intent);
            dialog.dismiss();
        } else {
            checkAndRequestPermissions();
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Caches the ReviewInfo on success so that launchReviewFlow can show the review prompt after
     * the next successful post.
     */
    private void onReviewFlowResult(Task<ReviewInfo> task) {
        String tag = "RateAppError";
        if (task.isSuccessful()) {
            reviewInfo = task.getResult();
            tag = "RateAppSuccess";
        }
        Log.d(tag, "rateApp: ");
    }

    /**
     * The user chose plain Google sign-in over linking. Facebook is logged out and
     * pendingCredential is left unset, so onGoogleSignInComplete registers a Google user instead
     * of linking.
     */
    private void onAccountGoogleClick(Dialog dialog, View view) {
        LoginManager.getInstance().logOut();
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        startGoogleSignIn();
    }

    /**
     * Stores the Facebook credential for linking. With a Firebase user already signed in it links
     * at once; otherwise Google sign-in runs first and onGoogleSignInComplete performs the link.
     */
    private void onAccountLinkClick(Dialog dialog, AuthCredential credential, View view) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        pendingCredential = credential;

        FirebaseUser currentUser = appUtils.auth.getCurrentUser();
        if (currentUser != null) {
            linkCredentialToUser(credential);
        } else {
            startGoogleSignIn();
        }
    }

    private static void dismissOnClick(Dialog dialog, View view) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * With no ad loaded the user gets a toast while a load starts, and has to tap again later.
     * When an ad is shown and its reward is earned, onResume opens the upload sheet.
     */
    private void onWatchVideoClick(Dialog dialog, View view) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        if (rewardedAd == null) {
            appUtils.showToast(getString(R.string.no_video_available));
            loadRewardedAd();
            return;
        }
        rewardedAd.show(this, rewardListener);
    }

    /**
     * Runs only after requestInAppReview has produced a ReviewInfo. postToServer calls it after a
     * successful post.
     */
    private void launchReviewFlow() {
        if (reviewManager == null || reviewInfo == null) {
            return;
        }
        reviewManager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(HomePostActivity::logReviewResult);
    }

    private void onHomeClick(View v) {
        showPage(1, null);
    }

    /**
     * Shows a loading dialog that onGoogleLinkResult dismisses. Without a signed-in Firebase user
     * nothing is linked and only an error toast appears.
     */
    private void linkCredentialToUser(AuthCredential credential) {
        FirebaseUser currentUser = appUtils.auth.getCurrentUser();
        if (currentUser != null) {
            appUtils.showLoadingDialog(getString(R.string.please_wait));
            currentUser.linkWithCredential(credential)
                    .addOnCompleteListener(this::onGoogleLinkResult);
        } else {
            appUtils.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Fetches a rewarded ad only while none is held. The content callback clears rewardedAd when
     * the ad is dismissed, because a rewarded ad can be shown once, and the next onResume then
     * loads a fresh one.
     */
    private void loadRewardedAd() {
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                rewardedAd = null;
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }
        };
        if (rewardedAd == null) {
            RewardedAd.load(this, getString(R.string.reward_ad_id), AppUtils.buildAdRequest(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd ad) {
                    rewardedAd = ad;
                    rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                }
            });
        }
    }

    /**
     * Each call creates a new CallbackManager and registers it again. On success a loading dialog
     * opens and the access token is exchanged with Firebase, while a cancel or error leaves the
     * screen unchanged.
     */
    private void setupFacebookLogin() {
        loginButton.setPermissions(Arrays.asList("public_profile", "email"));
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                appUtils.showLoadingDialog(getString(R.string.please_wait));
                signInWithFacebook(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {

            }
        });
    }

    /**
     * Skips the dialog when the activity is finishing or destroyed, since a dialog cannot be
     * attached to a window that is going away.
     */
    private void showStoragePermissionDialog(boolean isPermanentlyDenied) {
        if (isDestroyed() || isFinishing()) return;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.need_storage_permission));
        alertDialog.setMessage(getString(R.string.suit_need_storage_permission));
        // Passes the permanent-denial flag through to onStoragePermissionChoice, which decides
        // between opening settings and asking again.
        alertDialog.setPositiveButton(getString(R.string.grant), (dialog, which) -> onStoragePermissionChoice(isPermanentlyDenied, dialog, which));
        alertDialog.setNegativeButton(getString(R.string.cancel), HomePostActivity::dismissDialog);
        alertDialog.show();
    }

    /**
     * The review flow is requested at startup so that its ReviewInfo is ready by the time a post
     * succeeds.
     */
    private void requestInAppReview() {
        reviewManager = ReviewManagerFactory.create(this);
        reviewManager.requestReviewFlow().addOnCompleteListener(this::onReviewFlowResult);
    }

    private void showAccountExistsDialog(AuthCredential credential, String email) {
        Dialog dialog = new Dialog(this);
        // 1 is Window.FEATURE_NO_TITLE, and ColorDrawable(0) makes the window background
        // transparent so the card layout shows its own shape.
        dialog.requestWindowFeature(1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Not cancelable, so the user has to pick one of the two cards: sign in with Google
        // instead, or link the Facebook credential.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_account_exist);

        CardView googleCard = dialog.findViewById(R.id.cardViewGoogle);
        CardView linkCard = dialog.findViewById(R.id.cardViewLink);

        googleCard.setOnClickListener(v -> onAccountGoogleClick(dialog, v));
        linkCard.setOnClickListener(v -> onAccountLinkClick(dialog, credential, v));

        dialog.show();
    }

    /**
     * Builds a Firebase credential from the Google ID token with no access token. This depends on
     * initViews having requested an ID token for default_web_client_id.
     */
    private void signInWithGoogle(GoogleSignInAccount account) {
        AuthCredential credential = null;
        try {
            credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (credential == null) {
            appUtils.showToast(getString(R.string.something_went_wrong));
            return;
        }

        appUtils.auth.signInWithCredential(credential).addOnCompleteListener(this, task -> {
            onGoogleSignInComplete(account, task);
        });
    }

    /**
     * An upload sheet the system recreated sends its image and description here.
     */
    @Override
    public void onTextPair(String path, String description) {
        processImage(path, description);
    }

    /**
     * The loading dialog opened here stays up across the whole chain of watermark, upload and
     * post. Each failure branch down that chain dismisses it.
     */
    private void processImage(String path, String description) {
        appUtils.showLoadingDialog(getString(R.string.please_wait));
        DisposableObserver<String> disposableObserver = createWatermarkObserver(description);
        // Compressing and decoding run on an io thread, while onNext runs on the main thread
        // because it draws, writes toasts and starts network calls that touch views.
        createWatermarkObservable(path)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(disposableObserver);
        disposables.add(disposableObserver);
    }

    /**
     * The description is captured here and carried through saveWatermarkedImage and uploadImage to
     * postToServer.
     */
    private DisposableObserver<String> createWatermarkObserver(String description) {
        return new DisposableObserver<String>() {
            @Override
            public void onNext(@NotNull String path) {
                // watermarkBitmap is null when BitmapFactory cannot decode the compressed file,
                // and that case ends in the invalid-image toast.
                if (watermarkBitmap != null && !watermarkBitmap.isRecycled()) {
                    saveWatermarkedImage(HomePostActivity.this, watermarkBitmap, getString(R.string.app_name_watermark), path, description);
                } else {
                    appUtils.dismissProgressDialog();
                    appUtils.showToast(getString(R.string.invalid_image));
                }
            }

            @Override
            public void onError(@NotNull Throwable e) {
                appUtils.dismissProgressDialog();
                appUtils.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onComplete() {
            }
        };
    }

    private Observable<String> createWatermarkObservable(String path) {
        // Observable.just(true) emits a single item that map turns into the compressed image path.
        // An exception thrown in addWatermarkToImage reaches onError.
        return Observable.just(true).map(unused -> addWatermarkToImage(path, unused));
    }

    /**
     * When all three permissions are granted, the cropper opens with no source URI, so it obtains
     * the image itself. Otherwise the retry dialog is shown, or for a permanent denial the settings
     * variant instead.
     */
    private void checkAndRequestPermissions() {
        Dexter.withContext(this)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continuing without showing a rationale lets the system permission prompt
                        // appear directly.
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Passing a null source to the cropper leaves the choice of image, from
                        // gallery or camera, to the cropper's own picker.
                        if (report.areAllPermissionsGranted()) {
                            CropImageOptions options = new CropImageOptions();
                            CropImageContractOptions contractOptions = new CropImageContractOptions(null, options);
                            cropLauncher.launch(contractOptions);
                        } else if (!report.isAnyPermissionPermanentlyDenied()) {
                            showStoragePermissionDialog(false);
                        }

                        if (report.isAnyPermissionPermanentlyDenied()) {
                            showStoragePermissionDialog(true);
                        }
                    }
                }).check();
    }

    /**
     * The credential is kept in the completion lambda so that a collision can offer to link it to
     * an existing account.
     */
    private void signInWithFacebook(AccessToken token) {
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        appUtils.auth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> onFacebookSignInComplete(credential, task));
    }

    /**
     * Used by both Twitter paths, which re-sign in with the provider's returned credential. The
     * result is handled as login type "3".
     */
    private void signInWithCredential(AuthCredential credential) {
        appUtils.auth.signInWithCredential(credential)
                .addOnCompleteListener(this, this::onTwitterSignInComplete);
    }

    /**
     * getPendingAuthResult returns a task when an earlier provider sign-in is still in progress,
     * for example after the activity was recreated. That task is reused rather than starting a
     * second flow.
     */
    private void signInWithTwitter() {
        try {
            OAuthProvider.Builder builder = OAuthProvider.newBuilder("twitter.com");
            com.google.android.gms.tasks.Task<AuthResult> pendingAuthResult = appUtils.auth.getPendingAuthResult();
            if (pendingAuthResult != null) {
                pendingAuthResult
                        .addOnSuccessListener(this::onTwitterPendingSuccess)
                        .addOnFailureListener(this::onTwitterPendingFailure);
                return;
            }

            appUtils.auth.startActivityForSignInWithProvider(this, builder.build())
                    .addOnSuccessListener(this::onTwitterSignInSuccess)
                    .addOnFailureListener(this::onTwitterSignInFailure);
        } catch (Exception e) {
            e.printStackTrace();
            appUtils.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Binds the bottom bar and sets the toggle icon from the stored feed preference. The Google
     * client is built with an ID-token request, which signInWithGoogle needs.
     */
    private void initViews() {
        loginButton = findViewById(R.id.fb_login_button);
        homeImage = findViewById(R.id.imageViewHome);
        addCard = findViewById(R.id.cardViewAdd);
        profileImage = findViewById(R.id.imageViewProfile);
        changeViewImage = findViewById(R.id.imageViewChangeView);
        changeViewImage.setEnabled(true);
        changeViewImage.setImageResource(AppUtils.isFeedViewEnabled(this) ? R.drawable.ic_linear_view : R.drawable.ic_staggered_view);
        homeImage.setOnClickListener(this::onHomeClick);
        profileImage.setOnClickListener(this::onProfileClick);
        changeViewImage.setOnClickListener(this::onChangeViewClick);
        addCard.setOnClickListener(this::onAddClick);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();


        try {
            googleClient = GoogleSignIn.getClient(this, gso);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When pendingCredential is set, this Google sign-in was only the step before linking
     * Facebook, so it links instead of registering. Otherwise it registers with type "1", using
     * the Google account id rather than the Firebase uid as social_id.
     */
    private void onGoogleSignInComplete(GoogleSignInAccount account, com.google.android.gms.tasks.Task<AuthResult> task) {
        if (task.isSuccessful()) {
            FirebaseUser signedInUser = appUtils.auth.getCurrentUser();
            if (signedInUser == null) {
                return;
            }

            if (pendingCredential != null) {
                linkCredentialToUser(pendingCredential);
            } else {
                String email = signedInUser.getEmail() != null ? signedInUser.getEmail() : "";
                String fullName = signedInUser.getDisplayName();
                String photoUrl = signedInUser.getPhotoUrl() != null ? signedInUser.getPhotoUrl().toString() : "";
                registerUser(account.getId(), fullName, email, "1", photoUrl);
            }
        } else {
            appUtils.showToast(getString(R.string.something_went_wrong));
        }
    }

    /**
     * Runs on an io thread. It compresses the picked image under a millisecond-timestamp name,
     * decodes that file into the shared watermarkBitmap and returns the compressed path. The
     * Boolean parameter exists only to fit the map call.
     */
    private String addWatermarkToImage(String path, Boolean unused) {
        String imagePath = appUtils.compressAndSaveImage(path, String.valueOf(System.currentTimeMillis()));
        Bitmap bitmap;
        bitmap = BitmapFactory.decodeFile(imagePath);
        watermarkBitmap = bitmap;
        return imagePath;
    }

    /**
     * A FirebaseAuthUserCollisionException means the email already belongs to an account signed in
     * through another provider, so the user gets the choice dialog instead of an error.
     */
    private void onFacebookSignInComplete(AuthCredential credential, com.google.android.gms.tasks.Task<AuthResult> task) {
        appUtils.dismissProgressDialog();
        if (task.isSuccessful()) {
            FirebaseUser firebaseUser = appUtils.auth.getCurrentUser();
            if (firebaseUser != null) {
               try {
                    appUtils.dismissProgressDialog();
                    String imageUrl = firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : "";
                    registerUser(firebaseUser.getUid(), firebaseUser.getDisplayName(), firebaseUser.getEmail(), "2", imageUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                    appUtils.showToast(getString(R.string.something_went_wrong));
                }
            } else {
                appUtils.showToast(getString(R.string.something_went_wrong));
            }
        } else {
            Exception exception = task.getException();
            if (exception instanceof FirebaseAuthUserCollisionException) {
                showAccountExistsDialog(credential, ((FirebaseAuthUserCollisionException) exception).getEmail());
            } else {
                String errorMessage = getString(R.string.something_went_wrong);
                // Prefers the exception's localized message and falls back to the generic string
                // when there is no exception or its message is empty.
                if (exception != null && !TextUtils.isEmpty(exception.getLocalizedMessage())) {
                    errorMessage = exception.getLocalizedMessage();
                }
                appUtils.showToast(errorMessage);
            }
        }
    }

    /**
     * A successful Twitter sign-in registers with type "3" and the Firebase uid as social_id. A
     * missing email is sent as "".
     */
    private void onTwitterSignInComplete(com.google.android.gms.tasks.Task<AuthResult> task) {
        if (task.isSuccessful()) {
            FirebaseUser twitterUser = appUtils.auth.getCurrentUser();
            if (twitterUser == null) {
                appUtils.showToast(getString(R.string.something_went_wrong));
                return;
            }

            String email = twitterUser.getEmail() == null ? "" : twitterUser.getEmail();
            String profilePhoto = twitterUser.getPhotoUrl() != null ? twitterUser.getPhotoUrl().toString() : "";
            registerUser(twitterUser.getUid(),
                    twitterUser.getDisplayName(),
                    email,
                    "3",
                    profilePhoto);
        } else {
            appUtils.showToast(getString(R.string.something_went_wrong));
        }
    }

    private void onTwitterPendingSuccess(AuthResult pendingResult) {
        signInWithCredential(pendingResult.getCredential());
    }

    private void onTwitterPendingFailure(Exception e) {
        appUtils.showToast(getString(R.string.something_went_wrong));
    }

    private void onTwitterSignInSuccess(AuthResult authResult) {
        signInWithCredential(authResult.getCredential());
    }

    private void onTwitterSignInFailure(Exception e) {
        appUtils.showToast(getString(R.string.something_went_wrong));
    }

    public void showLoginChoiceDialog() {
        // The sheet reports the chosen provider code back through onSignInChoice.
        new LoginSheetFragment(this, this::onSignInChoice).show(getSupportFragmentManager(), LoginSheetFragment.class.getSimpleName());
    }

    public void showProfileInfoDialog() {
        new SettingsSheetFragment().show(getSupportFragmentManager(), SettingsSheetFragment.class.getSimpleName());
    }

    /**
     * The preference file and its key share the same name. The terms sheet opens on every launch
     * until that boolean is true.
     */
    public void showWelcomeDialog() {
        SharedPreferences sp = getSharedPreferences(AppConstants.termsPrefName, MODE_PRIVATE);
        if (sp.getBoolean(AppConstants.termsPrefName, false)) {
            return;
        }
        new TermsSheetFragment(this).show(getSupportFragmentManager(), TermsSheetFragment.class.getSimpleName());
    }

    /**
     * Any failure to get or launch the intent, such as googleClient being null after a failed
     * init, is only printed.
     */
    public void startGoogleSignIn() {
        try {
            Intent signInIntent = googleClient.getSignInIntent();
            signInLauncher.launch(signInIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 2 shows the profile page and any other value shows home. A bundle whose "from" is set
     * also opens the login sheet; for example, "myPost" records fromSource and returns before any
     * fragment change, so home shows only after registerUser succeeds.
     */
    public void showPage(int type, Bundle bundle) {
        if (bundle != null && !TextUtils.isEmpty(bundle.getString("from"))) {
            try {
                showLoginChoiceDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bundle.getString("from").equalsIgnoreCase("myPost")) {
                fromSource = bundle.getString("from");
                return;
            }
        }
        TextView title = findViewById(R.id.textViewTitle);
        currentPage = type;
        if (currentPage == 2) {
            changeViewImage.setImageResource(R.drawable.ic_settings);
            // With no stored user there are no settings to open, so the button is hidden.
            // INVISIBLE keeps its space in the layout.
            changeViewImage.setVisibility(appUtils.hasUserDetail() ? View.VISIBLE : View.INVISIBLE);
            homeImage.setImageResource(R.drawable.ic_home);
            profileImage.setImageResource(R.drawable.ic_profile_selected);
            title.setText(getString(R.string.my_profile));
            currentFragment = new ProfileFragment();
        } else {
            changeViewImage.setImageResource(R.drawable.ic_linear_view);
            homeImage.setImageResource(R.drawable.ic_home_selected);
            profileImage.setImageResource(R.drawable.ic_profile);
            title.setText(getString(R.string.home_title_suit));
            currentFragment = new PostFragment();
        }

        if (bundle == null) {
            bundle = new Bundle();
        }
        // A launch intent carrying type 2 is forwarded in the fragment's arguments.
        if (getIntent().getIntExtra("type", -1) == 2) {
            bundle.putInt("type", 2);
        }
        currentFragment.setArguments(bundle);
        invalidateOptionsMenu();
        try {
            // Every page switch adds a back-stack entry. commitAllowingStateLoss lets this run
            // from network callbacks that may arrive after onSaveInstanceState without throwing.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frameLayout, currentFragment);
            transaction.addToBackStack(currentFragment.getClass().getName());
            transaction.commitAllowingStateLoss();
        } catch (Exception ex) {
        }
    }

    /**
     * Publishes a post whose image has already been uploaded. A null or empty description is sent
     * as "", and post_app_url comes from the remote config key app_link.
     */
    public void postToServer(String social_id, String user_id, String post_description, String image_url) {
        HashMap<String, String> map = new HashMap<>();
        map.put("social_id", social_id);
        map.put("user_id", user_id);
        if (post_description != null && !post_description.equalsIgnoreCase("")) {
            map.put("post_description", post_description);
        } else {
            map.put("post_description", "");
        }
        map.put("post_image_url", image_url);
        map.put("post_app_url", AppUtils.getRemoteConfig("app_link"));
        map.put("app_name", getString(R.string.app_name));

        // With no valid signature no request is sent. A fresh signature is computed and the user
        // is asked to try again.
        if (AppUtils.isValidString(AppUtils.signature)) {
            Call<ResponseCodeModel> call = appUtils.apiService.addPost(AppUtils.signature, map);
            call.enqueue(new Callback<ResponseCodeModel>() {
                @Override
                public void onResponse(@NonNull Call<ResponseCodeModel> call, @NonNull Response<ResponseCodeModel> response) {
                    try {
                        appUtils.showToast(response.body().getResponseMsg());
                        if (response.body().getResponseCode().equalsIgnoreCase("1")) {
                            imagePath = null;
                            // On success the stored user's uploads counter goes up by one, for
                            // example "0" to "1", which makes the next showUploadDialog require a
                            // rewarded video. A value that does not parse throws into the outer
                            // catch, so the counter is not saved.
                            List<UserDetail> lst = SugarRecord.listAll(UserDetail.class);
                            if (lst != null && lst.size() > 0) {
                                int uploads = Integer.parseInt(lst.get(0).uploads);
                                uploads = uploads + 1;
                                lst.get(0).uploads = String.valueOf(uploads);
                                try {
                                    lst.get(0).save();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                showPage(1, null);
                            } catch (Exception e) {
                                appUtils.showToast(getString(R.string.something_went_wrong));
                            }
                            launchReviewFlow();
                        } else {
                            appUtils.showToast(response.body().getResponseMsg());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        appUtils.showToast(getString(R.string.something_went_wrong));
                    }
                    // The loading dialog and the upload sheet are closed after any response body
                    // is handled, whether the post succeeded or failed.
                    appUtils.dismissProgressDialog();
                    try {
                        postDialog.dismissAllowingStateLoss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseCodeModel> call, @NonNull Throwable t) {
                    appUtils.dismissProgressDialog();
                    appUtils.showToast(getString(R.string.something_went_wrong));
                }
            });
        } else {
            AppUtils.signature = appUtils.getAppSignature();
            appUtils.showToast(getString(R.string.invalid_request));
        }
    }

    /**
     * Draws caption in white at 15 dp, scaled by density, near the bottom-right corner and
     * overwrites savePath as PNG. It then compresses the result again and uploads it for the
     * stored user.
     */
    public void saveWatermarkedImage(Context context, Bitmap bitmap, String caption, String savePath, String description) {
        float scale = context.getResources().getDisplayMetrics().density;
        Bitmap bitmapDest;
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        // Decoded bitmaps can be immutable, and Canvas needs a mutable one, so drawing goes onto a
        // copy. A null config falls back to ARGB_8888.
        bitmapDest = bitmap.copy(config, true);

        Canvas canvas = new Canvas(bitmapDest);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(scale * 15);

        Rect bounds = new Rect();
        paint.getTextBounds(caption, 0, caption.length(), bounds);
        // The text ends 30 px from the right edge: a 1080-wide image with 200-px text gives x =
        // 850. The baseline is (height + textHeight) / 1.04: 2000 + 40 gives 1961, about 39 px
        // above the bottom.
        int x = (bitmapDest.getWidth() - bounds.width()) - 30;
        int y = (int) ((bitmapDest.getHeight() + bounds.height()) / 1.04);
        canvas.drawText(caption, x, y, paint);

        File file = new File(savePath);
        try {
            file.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmapDest.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bitmapData = bos.toByteArray();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bitmapData);
                fos.flush();
            }

            // The base name is taken from the last path segment without its extension, so
            // "/dir/123.jpg" gives "123". point > 0 keeps a leading dot that is part of the name.
            String name = savePath.substring(savePath.lastIndexOf('/') + 1);
            int point = name.lastIndexOf(".");
            if (point > 0) {
                name = name.substring(0, point);
            }
            String path = appUtils.compressAndSaveImage(savePath, name);
            if (!AppUtils.isEmptyString(path)) {
                File profileFile = new File(path);
                UserDetail userDetail = appUtils.getUserDetail();
                // Without a stored user there is no uid to upload under, so the flow stops and
                // asks the user to log in.
                if (userDetail != null) {
                    uploadImage(profileFile, userDetail.uid, description);
                } else {
                    appUtils.dismissProgressDialog();
                    appUtils.showToast(getString(R.string.please_login_first));
                }
            } else {
                appUtils.dismissProgressDialog();
                appUtils.showToast(getString(R.string.invalid_image));
            }
        } catch (Exception e) {
            e.printStackTrace();
            appUtils.dismissProgressDialog();
            appUtils.showToast(getString(R.string.something_went_wrong));
        }
    }

    public void setChangeViewVisible(boolean visible) {
        changeViewImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void enableChangeView() {
        changeViewImage.setEnabled(true);
    }

    /**
     * The path is stored even when it is empty. A non-empty path opens either the reward dialog or
     * the upload sheet, and the sheet calls processImage with the chosen description.
     */
    public void showUploadDialog(String path) {
        this.imagePath = path;
        if (TextUtils.isEmpty(path)) {
            appUtils.showToast(getString(R.string.image_invalid));
            return;
        }

        UserDetail detail = appUtils.getUserDetail();
        // Users who already uploaded must watch a rewarded video before the next upload
        if (!TextUtils.isEmpty(detail.uploads) && !detail.uploads.equalsIgnoreCase("0")) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(1);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_rewarded_video);

            CardView cardViewCancel = dialog.findViewById(R.id.cardViewCancel);
            CardView cardViewWatch = dialog.findViewById(R.id.cardViewWatch);

            cardViewCancel.setOnClickListener(view -> dismissOnClick(dialog, view));
            cardViewWatch.setOnClickListener(view -> onWatchVideoClick(dialog, view));
            dialog.show();
        } else {
            // The first upload goes straight to the sheet. Later uploads reach it through the
            // rewarded video and onResume.
            postDialog = new UploadSheetFragment(path, this::processImage);
            try {
                postDialog.show(getSupportFragmentManager(), UploadSheetFragment.class.getSimpleName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs in on the backend, where type is 1 for Google, 2 for Facebook including linked
     * accounts, and 3 for Twitter. On success every stored UserDetail row is deleted and replaced
     * by one, so getUserDetail reflects the new login.
     */
    public void registerUser(String social_id, String display_name, String email, String type, String image) {
        HashMap<String, String> map = new HashMap<>();
        map.put("social_id", social_id);
        map.put("full_name", display_name);
        map.put("user_name", display_name);
        map.put("email", email);
        map.put("type", type);
        map.put("image", image);
        map.put("fcm_code", fcmToken);
        map.put("app_name", getString(R.string.app_name));

        if (AppUtils.isValidString(AppUtils.signature)) {
            Call<GetUserData> call = appUtils.apiService.login(AppUtils.signature, map);
            call.enqueue(new Callback<GetUserData>() {
                @Override
                public void onResponse(@NonNull Call<GetUserData> call, @NonNull Response<GetUserData> response) {
                    if (response.isSuccessful()) {
                        try {
                            if (response.body().getResponseCode().equalsIgnoreCase("1")) {
                                UserData userData = response.body().getUserData();
                                if (userData != null) {
                                    List<UserDetail> lst = SugarRecord.listAll(UserDetail.class);
                                    if (lst != null && lst.size() > 0) {
                                        for (int i = 0; i < lst.size(); i++) {
                                            try {
                                                lst.get(i).delete();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    UserDetail userDetail = new UserDetail(userData.getUid(), userData.getSocialId(), userData.getStatus(), userData.getLoginType(), userData.getUserName(), userData.getFullName(), userData.getUserEmail(), userData.getUserToken(), userData.getUserImage(), userData.getCreatedDate(), userData.getUploads());
                                    try {
                                        // SugarRecord's save returns the row id, so 0 is treated
                                        // as a failed save. After saving, the user lands on home
                                        // when login started from "myPost", and on profile
                                        // otherwise.
                                        if (userDetail.save() != 0) {
                                            if (!TextUtils.isEmpty(fromSource) && fromSource.equalsIgnoreCase("myPost")) {
                                                fromSource = null;
                                                showPage(1, null);
                                            } else {
                                                showPage(2, null);
                                            }
                                        } else {
                                            appUtils.showToast(getString(R.string.something_went_wrong));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    appUtils.showToast(getString(R.string.something_went_wrong));
                                }
                            } else {
                                appUtils.showToast(response.body().getResponseMsg());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // A network failure is dropped here, and no toast is shown for it.
                @Override
                public void onFailure(@NonNull Call<GetUserData> call, @NonNull Throwable t) {
                }
            });
        } else {
            AppUtils.signature = appUtils.getAppSignature();
            appUtils.showToast(getString(R.string.invalid_request));
        }
    }

    /**
     * Sends the file as a multipart part named "file" with the filename image.jpg, plus user_id as
     * plain text. The response message carries the uploaded image URL that postToServer publishes.
     */
    public void uploadImage(File file, String user_id, String post_description) {
        RequestBody fileReq = RequestBody.create(MediaType.parse("image/*"), file);
        RequestBody userId = RequestBody.create(MediaType.parse("text/plain"), user_id);
        MultipartBody.Part multiPart = MultipartBody.Part.createFormData("file", "image.jpg", fileReq);

        if (AppUtils.isValidString(AppUtils.signature)) {
            Call<ResponseCodeModel> call = appUtils.apiService.uploadPhoto(AppUtils.signature, userId, multiPart);
            call.enqueue(new Callback<ResponseCodeModel>() {
                @Override
                public void onResponse(@NonNull Call<ResponseCodeModel> call, @NonNull Response<ResponseCodeModel> response) {
                    if (response.isSuccessful()) {
                        if ((Objects.requireNonNull(response.body()).getResponseCode() != null)) {
                            if (response.body().getResponseCode().equalsIgnoreCase("1")) {
                                if (response.body().getResponseMsg() != null) {
                                    // The local compressed copy is deleted once the server has the
                                    // image.
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    UserDetail user = appUtils.getUserDetail();
                                    if (user != null) {
                                        postToServer(user.social_id, user.uid, post_description, response.body().getResponseMsg());
                                    }
                                } else {
                                    appUtils.dismissProgressDialog();
                                    appUtils.showToast(getString(R.string.something_went_wrong));
                                }
                            } else {
                                appUtils.dismissProgressDialog();
                                appUtils.showToast(response.body().getResponseMsg());
                            }
                        } else {
                            appUtils.dismissProgressDialog();
                            appUtils.showToast(response.body().getResponseMsg());
                        }
                    } else {
                        appUtils.dismissProgressDialog();
                        appUtils.showToast(getString(R.string.something_went_wrong));
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResponseCodeModel> call, @NonNull Throwable t) {
                    appUtils.dismissProgressDialog();
                    appUtils.showToast(getString(R.string.check_internet));
                }
            });
        } else {
            AppUtils.signature = appUtils.getAppSignature();
            appUtils.showToast(getString(R.string.invalid_request));
        }
    }

    /**
     * Only RESULT_OK is forwarded to the Facebook CallbackManager. Any other result, including a
     * cancel, just closes a loading dialog that may be open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode == RESULT_OK) {
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
            } else if (resultCode == RESULT_CANCELED) {
                appUtils.dismissProgressDialog();
            } else {
                appUtils.dismissProgressDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            appUtils.dismissProgressDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // On profile, back returns home unless the activity was launched with "from" = "final",
        // where profile is the entry page and back closes the activity.
        if (currentPage == 2 && (TextUtils.isEmpty(getIntent().getStringExtra("from")) || !getIntent().getStringExtra("from").equalsIgnoreCase("final"))) {
            showPage(1, null);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_post);
        // appUtils must exist before initViews and showPage, which read the stored user and
        // preferences through it.
        appUtils = new AppUtils(this);
        appUtils.logModuleEvent("HomePostActivity");
        appUtils.clearExpiredPreferences();
        initViews();
        // A launch with "from" = "final" opens on the profile page, and any other launch opens on
        // home.
        showPage((!TextUtils.isEmpty(getIntent().getStringExtra("from")) && getIntent().getStringExtra("from").equalsIgnoreCase("final")) ? 2 : 1, null);
        showWelcomeDialog();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onFcmTokenResult);
        requestInAppReview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reward flag is consumed once, and the upload sheet reopens for the imagePath saved
        // before the video.
        if (rewardEarned) {
            rewardEarned = false;
            postDialog = new UploadSheetFragment(imagePath, this::processImage);
            try {
                postDialog.show(getSupportFragmentManager(), UploadSheetFragment.class.getSimpleName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on every resume so an ad is ready the next time one is needed. The null guard
        // inside stops it replacing an ad that is already loaded.
        loadRewardedAd();
    }
}
