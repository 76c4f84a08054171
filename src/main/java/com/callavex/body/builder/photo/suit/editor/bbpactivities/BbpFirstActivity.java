/*
 * Lets the user dress a photo in a suit, with a choice of background, an eraser and opacity and
 * contrast controls, then exports the composed picture. onCreate decodes the image named by the
 * "filePath" extra into a ContrastImageView inside mainLayout, with a suit ImageView and a
 * background ImageView layered in the same capture layout. The field mode (1 suit list, 2
 * background list) decides what a list tap or a tap on the empty area acts on. Erasing, export and
 * ad display run through RxJava observers, activity-result launchers and ad callbacks, and they
 * share the editorView, savedBitmap and pendingRewardIndex fields. Locked suits open only after a
 * rewarded ad has been watched.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.bbpmodels.EraserData;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;
import com.callavex.body.builder.photo.suit.editor.utils.ContrastImageView;
import com.callavex.body.builder.photo.suit.editor.utils.MultiTouchListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.adapter.SuitAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.config.AppConstants;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;

import listeners.RecyclerItemTouchListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements View.OnClickListener so that a single onClick handles every toolbar button that
 * onCreate wires to this activity.
 */
public class BbpFirstActivity extends AppCompatActivity implements View.OnClickListener {

    private int mode = 0; //0 = none, 1 = suit, 2=background

    /**
     * Opened on the termsPrefName file in onCreate and written by the reward listener when no suit
     * unlock is pending.
     */
    private SharedPreferences preferences;
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    /**
     * originalBitmap is the photo decoded in onCreate and is the target of a reset; savedBitmap
     * holds the last eraser result, and only while it is non-null does a confirmed reset rebuild
     * the editor from originalBitmap.
     */
    private Bitmap originalBitmap, savedBitmap;
    private AppUtils appHelper;
    private View rootView;

    private CardView suitCard, userCard;
    private RecyclerView recyclerView;

    private ImageView suitButton;
    private ImageView userButton;

    private LinearLayout recyclerContainer;
    private RelativeLayout captureLayout, mainLayout, pickLayout;
    private AppCompatSeekBar opacitySeekBar, contrastSeekBar;
    private LinearLayout opacityContrastLayout;

    private ImageView backButton, opacityButton, zoomButton, flipButton, eraserButton,
            suitBottomButton, resetButton, backgroundButton, suitImage, backgroundImage;

    private ContrastImageView editorView;
    private SuitAdapter adapter;
    /**
     * The suit lists are reassigned by showSuitList and showSuitAt rather than filled, so they are
     * not final, unlike the background lists, which are filled in place with addAll.
     */
    private ArrayList<Integer> suitSmallIds = new ArrayList<>();
    private ArrayList<Integer> suitLargeIds = new ArrayList<>();
    private final ArrayList<Integer> backgroundSmallIds = new ArrayList<>();
    private final ArrayList<Integer> backgroundLargeIds = new ArrayList<>();

    /**
     * Index of the locked suit whose rewarded ad is being shown, or -1 when none is; the reward
     * listener reads it and the rewarded ad's dismissal callback resets it.
     */
    private int pendingRewardIndex = -1;
    /**
     * subscriptions holds export observers and editSubscriptions holds erase observers; onDestroy
     * clears both, which disposes any observer still waiting, so no callback reaches this activity
     * after it has been destroyed.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private final CompositeDisposable editSubscriptions = new CompositeDisposable();

    /**
     * Used only by the erase path with a non-zero code; the upload callbacks dismiss it once the
     * server has answered or the request has failed.
     */
    Dialog loadingDialog;

    /**
     * The launchers are registered as field initializers, so registration happens before the
     * activity starts, which the Activity Result API requires.
     */
    ActivityResultLauncher<Intent> eraserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onEraserResult(result)
    );
    ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onSettingsReturn(result)
    );
    ActivityResultLauncher<CropImageContractOptions> cropLauncher = registerForActivityResult(
            new CropImageContract(), result -> onCropResult(result)
    );
    /**
     * Runs when the user earns the reward; a pending suit index is written to the suit preferences
     * and the suit is shown, and otherwise the terms preference is set.
     */
    private final OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            // A value of -1 means the ad was not started from a locked suit, so the else branch
            // records the terms flag instead.
            if (pendingRewardIndex != -1) {
                SharedPreferences prefs;
                try {
                    // Record the unlocked suit index together with the current time
                    prefs = getSharedPreferences(AppConstants.suitPrefName, MODE_PRIVATE);
                    String values = prefs.getString(AppConstants.suitPrefName, "");
                    if (values != null && !values.isEmpty()) {
                        String[] split = values.split(",");
                        // Only the text before the first comma is kept, which drops the old
                        // timestamp: a stored "3,<time>" plus index 5 becomes "3#5", and
                        // "3#5,<time>" plus 7 becomes "3#5#7".
                        values = split[0] + "#" + pendingRewardIndex;
                    } else {
                        values = String.valueOf(pendingRewardIndex);
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    // A timestamp is appended after a comma, so the example above is stored as
                    // "3#5,<time>"; on an empty store, unlocking 5 stores "5,<time>".
                    editor.putString(AppConstants.suitPrefName, values + "," + appHelper.getCurrentDateTime());
                    editor.apply();
                    // Rebinding the adapter lets it redraw list items from the newly stored unlock
                    // data.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The suit opens only if appHelper now reports it as accessible, so the new
                    // preference value must already be applied.
                    if (appHelper.isSuitAccessible(pendingRewardIndex)) {
                        appHelper.showLoadingDialog(getString(R.string.please_wait));
                        showSuitAt(pendingRewardIndex);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                try {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(AppConstants.termsPrefName, "true" + "," + appHelper.getCurrentDateTime());
                    editor.apply();
                } catch (Exception ex) {
                }
            }
        }
    };

    /**
     * Toggles a horizontal mirror by rotating the editor 180 degrees about the Y axis; a rotation
     * of exactly 180 returns to 0, and any other value, including 0, becomes 180.
     */
    public void flipImage() {
        try {
            if (editorView != null) {
                if (editorView.getRotationY() == 180f) {
                    editorView.setRotationY(0f);
                } else {
                    editorView.setRotationY(180f);
                }
            }
        } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called from a tap on the empty layout: in suit mode the suit overlay is hidden, and in mode
     * 0 or 2 the background overlay is hidden instead.
     */
    private void hideOverlay(View view) {
        if (mode == 1) {
            suitImage.setVisibility(View.GONE);
            return;
        }
        backgroundImage.setVisibility(View.GONE);
    }

    /**
     * Opens the cropper with no source uri and default options; the outcome arrives in
     * onCropResult through cropLauncher.
     */
    private void startCrop(View view) {
        cropLauncher.launch(new CropImageContractOptions(null, new CropImageOptions()));
    }

    /**
     * Switches to moving the user's photo: resetEditor re-enables its transform, and
     * setEditMode(0) removes the suit's touch listener so that only one layer responds to
     * gestures.
     */
    private void onUserTabClick(View view) {
        resetEditor();
        setEditMode(0);
        userButton.setColorFilter(ContextCompat.getColor(this, R.color.pink));
        suitButton.setColorFilter(ContextCompat.getColor(this, R.color.iconColor));
    }

    /**
     * The parameter shadows the mode field and is used only here; a fresh MultiTouchListener is
     * attached to the suit for 1, and any other value detaches it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setEditMode(int mode) {
        suitImage.setOnTouchListener(mode == 1 ? new MultiTouchListener() : null);
    }

    /**
     * The reverse of onUserTabClick: the photo stops transforming and the suit gets the
     * multi-touch listener.
     */
    private void onSuitTabClick(View view) {
        disableTransformMode();
        setEditMode(1);
        suitButton.setColorFilter(ContextCompat.getColor(this, R.color.pink));
        userButton.setColorFilter(ContextCompat.getColor(this, R.color.iconColor));
    }

    /**
     * The positive button of the permission dialog; a permanent denial can only be undone in the
     * app's settings screen, whose return is handled by onSettingsReturn, while a plain denial
     * asks again.
     */
    private void onPermissionDialogClick(boolean isPermanentlyDenied, int mode, DialogInterface builder, int which) {
        builder.dismiss();
        if (isPermanentlyDenied) {
            Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
            settingsLauncher.launch(settingsIntent);
            builder.dismiss();
        } else {
            // Asks again with the same mode, so a granted retry continues the flow that first
            // asked.
            checkPermissionsThen(mode);
        }
    }

    /**
     * Connects both seek bars to the editor: contrast progress goes straight to set_contrast, and
     * opacity progress sets the view alpha.
     */
    private void setupSeekBars() {
        contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (editorView != null) {
                    try {
                        editorView.set_contrast(progress);
                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Progress is treated as a percentage of alpha, so 50 gives 0.5 and 100 gives
                    // full opacity; any failure, including a null editorView, is swallowed.
                    editorView.setAlpha((progress / 100f));
                } catch (Exception ex) {
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Hands the saved PNG path to BbpEraserActivity under "eraseImage"; the result comes back to
     * onEraserResult.
     */
    private void openEraser(String path) {
        Intent intent = new Intent(BbpFirstActivity.this, BbpEraserActivity.class);
        intent.putExtra("eraseImage", path);
        eraserLauncher.launch(intent);
    }

    /**
     * Returns the photo to transform mode and, when the editor is locked and holds a bitmap,
     * recomputes invertedMatrix as the inverse of its current matrix.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void resetEditor() {
        if (editorView != null) {
            editorView.enableTransform();
            try {
                if (editorView.isLocked()) {
                    if (editorView.canvasBitmap != null) {
                        editorView.matrix.invert(editorView.invertedMatrix);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Called at the start of every onClick, so each button begins with the suit/user tabs, the
     * opacity panel and the list all hidden.
     */
    private void hidePanels() {
        suitCard.setVisibility(View.GONE);
        userCard.setVisibility(View.GONE);
        opacityContrastLayout.setVisibility(View.GONE);
        recyclerContainer.setVisibility(View.GONE);
    }

    /**
     * The same dialog serves both kinds of denial; isPermanentlyDenied and mode are passed on to
     * the click handler, which chooses between the settings screen and a fresh request.
     */
    private void showPermissionRationale(boolean isPermanentlyDenied, int mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.need_storage_permission));
        builder.setMessage(getString(R.string.suit_need_storage_permission));
        builder.setPositiveButton(getString(R.string.grant), (dialog, which) -> onPermissionDialogClick(isPermanentlyDenied, mode, dialog, which));
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dismissDialog(dialog, which));
        builder.show();
    }

    /**
     * Captures the composed layout on an IO thread and handles the saved path on the main thread;
     * the loading dialog shown first is dismissed by the observer in both of its outcomes.
     */
    private void exportAndOpenFinal() {
        appHelper.showLoadingDialog(getString(R.string.please_wait));
        DisposableObserver<String> observer = createExportObserver();
        createExportObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        subscriptions.add(observer);
    }

    /**
     * The background thumbnails are loaded only once, into the final list; the picker appears only
     * when there are at least two entries, and one or none leaves it hidden.
     */
    private void showBackgroundList() {
        try {
            if (backgroundSmallIds.size() <= 0) {
                backgroundSmallIds.addAll(appHelper.getResourceIdList("background_small"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (backgroundSmallIds.size() > 1) {
            // pickLayout is visible only in background mode, which lets a tap on it start the
            // cropper to use a photo of the user's own as background.
            pickLayout.setVisibility(View.VISIBLE);
            recyclerContainer.setVisibility(View.VISIBLE);
            mode = 2;
            adapter = new SuitAdapter(this, backgroundSmallIds, 2);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            // The click handler reads the mode field when a tap arrives, not when it was
            // registered, so it acts on whichever list, suit or background, was opened last.
            recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, recyclerView, new RecyclerItemTouchListener.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (mode == 2) {
                        showBackgroundAt(position);
                    } else if (mode == 1) {
                        // An accessible suit is shown at once; a locked one opens the
                        // rewarded-video dialog built below.
                        if (appHelper.isSuitAccessible(position)) {
                            appHelper.showLoadingDialog(getString(R.string.please_wait));
                            showSuitAt(position);
                        } else {
                            Dialog dialog = new Dialog(BbpFirstActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            // The dialog cannot be dismissed by tapping outside or pressing back;
                            // only its two cards close it.
                            dialog.setCancelable(false);
                            dialog.setContentView(R.layout.dialog_rewarded_video);
                            CardView cardViewCancel = dialog.findViewById(R.id.cardViewCancel);
                            ImageView imageViewFeature = dialog.findViewById(R.id.imageViewFeature);
                            TextView textViewFeature = dialog.findViewById(R.id.textViewFeature);
                            TextView textViewMessage = dialog.findViewById(R.id.textViewMessage);
                            CardView cardViewWatch = dialog.findViewById(R.id.cardViewWatch);
                            try {
                                imageViewFeature.setImageResource(suitSmallIds.get(position));
                            } catch (Exception | OutOfMemoryError ex) {
                                ex.printStackTrace();
                            }
                            String watchMessage = getString(R.string.watch_a_video) + " " + getString(R.string.suit);
                            String unlockSuit = getString(R.string.unlock) + " " + getString(R.string.suit);
                            textViewMessage.setText(watchMessage);
                            textViewFeature.setText(unlockSuit);
                            cardViewCancel.setOnClickListener(button -> {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            });
                            // Watching needs a network and an ad already loaded;
                            // pendingRewardIndex is set just before the ad is shown so that the
                            // reward listener knows which suit to unlock.
                            cardViewWatch.setOnClickListener(button -> {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                if (appHelper.isNetworkAvailable()) {
                                    if (rewardedAd != null) {
                                        pendingRewardIndex = position;
                                        rewardedAd.show(BbpFirstActivity.this, rewardListener);
                                    } else {
                                        // With no ad available a new load is requested, so a later
                                        // tap may find one ready.
                                        loadRewardedAd();
                                        appHelper.showToast(getString(R.string.no_video_available));
                                    }
                                } else {
                                    appHelper.showToast(getString(R.string.no_internet));
                                }
                            });
                            dialog.show();
                        }
                    }
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            }));
        }
    }

    /**
     * The large background images are loaded lazily on first use, and the tapped position indexes
     * them directly, so the large list must line up with the small thumbnail list; an index
     * outside the list is caught and only logged.
     */
    private void showBackgroundAt(int position) {
        if (backgroundLargeIds.size() <= 0) {
            backgroundLargeIds.addAll(appHelper.getResourceIdList("background_large"));
        }
        if (backgroundLargeIds.size() > 0) {
            try {
                backgroundImage.setVisibility(View.VISIBLE);
                backgroundImage.setImageResource(backgroundLargeIds.get(position));
                // Dismisses any loading dialog that appHelper is showing, on success and on
                // failure alike.
                appHelper.dismissProgressDialog();
            } catch (Exception | OutOfMemoryError ex) {
                ex.printStackTrace();
                appHelper.dismissProgressDialog();
            }
        } else {
            if (rootView != null) {
                appHelper.showSnackbar(rootView, getString(R.string.something_went_wrong));
            } else {
                appHelper.showToast(getString(R.string.something_went_wrong));
            }
        }
    }

    /**
     * Sets every bottom toolbar icon back to the neutral colour; onClick then tints only the
     * tapped one pink.
     */
    private void resetIconColors() {
        opacityButton.setColorFilter(ContextCompat.getColor(this, R.color.iconColor));
        backButton.setColorFilter(ContextCompat.getColor(this, R.color.iconColor));
        flipButton.setColorFilter(ContextCompat.getColor(this, R.color.iconColor));
        resetButton.setColorFilter(ContextCompat.getColor(this, R.color.iconColor));
        zoomButton.setColorFilter(ContextCompat.getColor(this, R.color.iconColor));
        eraserButton.setColorFilter(ContextCompat.getColor(this, R.color.iconColor));
        suitBottomButton.setColorFilter(ContextCompat.getColor(this, R.color.iconColor));
        backgroundButton.setColorFilter(ContextCompat.getColor(this, R.color.iconColor));
    }

    /**
     * Like showBackgroundList, but here a single entry is enough, and pickLayout is hidden, since
     * the cropper applies only to backgrounds.
     */
    private void showSuitList() {
        if (suitSmallIds != null && suitSmallIds.size() <= 0) {
            // The list is replaced by the helper's result; a null result skips the rest of the
            // method on this call and all later ones.
            suitSmallIds = appHelper.getResourceIdList("suit_small");
        }
        if (suitSmallIds != null && suitSmallIds.size() > 0) {
            appHelper.dismissProgressDialog();
            pickLayout.setVisibility(View.GONE);
            recyclerContainer.setVisibility(View.VISIBLE);
            mode = 1;
            adapter = new SuitAdapter(this, suitSmallIds, 1);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, recyclerView, new RecyclerItemTouchListener.ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Suit mode is tested first here; the handler registered by showBackgroundList
                    // tests background mode first, with the same outcome for each mode.
                    if (mode == 1) {
                        if (appHelper.isSuitAccessible(position)) {
                            appHelper.showLoadingDialog(getString(R.string.please_wait));
                            showSuitAt(position);
                        } else {
                            Dialog dialog = new Dialog(BbpFirstActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            dialog.setCancelable(false);
                            dialog.setContentView(R.layout.dialog_rewarded_video);
                            CardView cardViewCancel = dialog.findViewById(R.id.cardViewCancel);
                            ImageView imageViewFeature = dialog.findViewById(R.id.imageViewFeature);
                            TextView textViewFeature = dialog.findViewById(R.id.textViewFeature);
                            TextView textViewMessage = dialog.findViewById(R.id.textViewMessage);
                            CardView cardViewWatch = dialog.findViewById(R.id.cardViewWatch);
                            try {
                                imageViewFeature.setImageResource(suitSmallIds.get(position));
                            } catch (Exception | OutOfMemoryError ex) {
                                ex.printStackTrace();
                            }
                            String watchMessage = getString(R.string.watch_a_video) + " " + getString(R.string.suit);
                            String unlockSuit = getString(R.string.unlock) + " " + getString(R.string.suit);
                            textViewMessage.setText(watchMessage);
                            textViewFeature.setText(unlockSuit);
                            cardViewCancel.setOnClickListener(button -> {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            });
                            cardViewWatch.setOnClickListener(button -> {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                if (appHelper.isNetworkAvailable()) {
                                    if (rewardedAd != null) {
                                        pendingRewardIndex = position;
                                        rewardedAd.show(BbpFirstActivity.this, rewardListener);
                                    } else {
                                        loadRewardedAd();
                                        appHelper.showToast(getString(R.string.no_video_available));
                                    }
                                } else {
                                    appHelper.showToast(getString(R.string.no_internet));
                                }
                            });
                            dialog.show();
                        }
                    } else if (mode == 2) {
                        showBackgroundAt(position);
                    }
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            }));
        }
    }

    /**
     * Shows the large suit at position, loading the large list the first time; onCreate calls it
     * with 1, which also fills suitLargeIds before the Next button checks it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showSuitAt(int position) {
        if (suitLargeIds != null && suitLargeIds.size() <= 0) {
            suitLargeIds = appHelper.getResourceIdList("suit_large");
        }
        if (suitLargeIds != null && suitLargeIds.size() > 0) {
            try {
                suitImage.setImageResource(suitLargeIds.get(position));
                suitImage.setVisibility(View.VISIBLE);
                appHelper.dismissProgressDialog();
            } catch (Exception | OutOfMemoryError ex) {
                ex.printStackTrace();
                appHelper.dismissProgressDialog();
            }
        }
    }

    /**
     * Freezes the photo's transform while the sliders are in use; onClick has already hidden the
     * panels, so the panel becomes visible again here.
     */
    private void showOpacityPanel() {
        if (editorView != null) {
            editorView.transformEnabled = false;
        }
        opacityContrastLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Stops gestures from moving the photo and redraws it at once to reflect the change.
     */
    private void disableTransformMode() {
        if (editorView != null) {
            editorView.transformEnabled = false;
            editorView.invalidate();
        }
    }

    /**
     * Code 0 is the local eraser path: appHelper's loading dialog is shown and the saved PNG then
     * opens the eraser screen. Any other code uses loadingDialog, and the PNG is uploaded instead.
     */
    private void startErase(Bitmap bitmap, int code) {
        if (code == 0) {
            appHelper.showLoadingDialog(getString(R.string.please_wait));
        } else {
            loadingDialog = new Dialog(this);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(loadingDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
            loadingDialog.setContentView(R.layout.dialog_loading_eraser);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            // setLayout is called after show() so that the full width set here is applied to the
            // window the dialog has created.
            loadingDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        DisposableObserver<String> observer = createEraseObserver(code);
        createEraseObservable(bitmap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
        // Adding the observer lets onDestroy dispose it if the save is still running when the
        // activity ends.
        editSubscriptions.add(observer);
    }

    private DisposableObserver<String> createEraseObserver(int code) {
        return new DisposableObserver<String>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(@NotNull Throwable e) {
                // Each code closes the dialog that startErase opened for it, so no spinner is left
                // on screen after a failure.
                if (code == 0) {
                    appHelper.dismissProgressDialog();
                } else {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
                appHelper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(@NotNull String path) {
                // Only the appHelper dialog closes here; for upload, loadingDialog stays up until
                // uploadImage gets a response.
                if (code == 0) {
                    appHelper.dismissProgressDialog();
                }
                try {
                    if (!AppUtils.isEmptyString(path)) {
                        if (code == 0) {
                            if (interstitialAd != null) {
                                // The eraser opens only after the interstitial is dismissed or
                                // fails to show. The
                                // ad is then cleared and reloaded, because an interstitial object
                                // is shown once.
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        super.onAdDismissedFullScreenContent();
                                        interstitialAd = null;
                                        loadInterstitialAd();
                                        openEraser(path);
                                    }

                                    // An ad that can't show moves on as a dismissed one does.
                                    @Override
                                    public void onAdFailedToShowFullScreenContent(@NotNull AdError adError) {
                                        onAdDismissedFullScreenContent();
                                    }
                                });
                                interstitialAd.show(BbpFirstActivity.this);
                            } else {
                                openEraser(path);
                            }
                        } else {
                            uploadImage(path);
                        }
                    } else {
                        // An empty path ends the whole screen rather than just reporting the
                        // error.
                        appHelper.showToast(getString(R.string.something_went_wrong));
                        finish();
                    }
                } catch (Exception ex) {
                    appHelper.showToast(getString(R.string.something_went_wrong));
                    finish();
                }
            }
        };
    }

    /**
     * Receives the exported PNG path and opens BbpFinalActivity with it under "editedFile",
     * showing the interstitial first when one is loaded.
     */
    private DisposableObserver<String> createExportObserver() {
        return new DisposableObserver<String>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(@NotNull Throwable e) {
                appHelper.dismissProgressDialog();
                appHelper.showToast(getString(R.string.something_went_wrong));
            }

            @Override
            public void onNext(@NotNull String path) {
                appHelper.dismissProgressDialog();
                if (!AppUtils.isEmptyString(path)) {
                    // As in the erase observer, navigation waits for the interstitial to close or
                    // fail, and the used ad is replaced with a new load.
                    if (interstitialAd != null) {
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                interstitialAd = null;
                                loadInterstitialAd();
                                Intent intent = new Intent(BbpFirstActivity.this, BbpFinalActivity.class);
                                intent.putExtra("editedFile", path);
                                startActivity(intent);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NotNull AdError adError) {
                                onAdDismissedFullScreenContent();
                            }
                        });
                        interstitialAd.show(BbpFirstActivity.this);
                    } else {
                        Intent intent = new Intent(BbpFirstActivity.this, BbpFinalActivity.class);
                        intent.putExtra("editedFile", path);
                        startActivity(intent);
                    }
                }
            }
        };
    }

    /**
     * The single true value only triggers the map so that the save runs on the scheduler given to
     * subscribeOn; saveBitmapToFile ignores it. A null path from the mapper makes RxJava signal
     * onError.
     */
    private Observable<String> createEraseObservable(Bitmap bitmap) {
        return Observable.just(true).map(value -> saveBitmapToFile(bitmap, value));
    }

    /**
     * Same pattern as for erasing: a null from saveCapturedView reaches the observer's onError,
     * not onNext.
     */
    private Observable<String> createExportObservable() {
        return Observable.just(true).map(this::saveCapturedView);
    }

    /**
     * Sends the saved PNG as multipart part "img" with file name image.jpg, next to a plain-text
     * id, and passes AppUtils.signature with the request.
     */
    private void uploadImage(String path) {
        File imageFile = new File(path);
        RequestBody fileRequest = RequestBody.create(MediaType.parse("image/*"), imageFile);
        RequestBody imageId = RequestBody.create(MediaType.parse("text/plain"), "#123");
        MultipartBody.Part image = MultipartBody.Part.createFormData("img", "image.jpg", fileRequest);
        if (AppUtils.isValidString(AppUtils.signature)) {
            // enqueue runs the call asynchronously and delivers onResponse or onFailure later;
            // both close loadingDialog before anything else.
            appHelper.apiService.eraser(AppUtils.signature, imageId, image).enqueue(new Callback<EraserData>() {
                @Override
                public void onResponse(@NonNull Call<EraserData> call, @NonNull Response<EraserData> response) {
                    Log.d("onResponse", "onResponse: ");
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    if (response.body() == null) {
                        appHelper.showToast(getString(R.string.something_went_wrong));
                    } else {
                        // A status of true carries the result as a Base64 image; a false status
                        // shows the server's own message.
                        if (response.body().getStatus()) {
                            loadBase64Image(response.body().getImg());
                        } else {
                            appHelper.showToast(response.body().getMessage());
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<EraserData> call, @NonNull Throwable t) {
                    Log.d("onFailure", "onFailure: ");
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    appHelper.showToast(getString(R.string.something_went_wrong));
                }
            });
        } else {
            // A missing signature is fetched again for the next attempt, but this request is
            // dropped and the user must start it again.
            AppUtils.signature = appHelper.getAppSignature();
            appHelper.showToast(getString(R.string.invalid_request));
        }
    }

    /**
     * Replaces the editor with the decoded image; a payload that decodes to null is ignored with
     * no message.
     */
    private void loadBase64Image(String imageBase64) {
        byte[] bytes = Base64.decode(imageBase64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null) {
            mainLayout.removeAllViews();
            editorView = new ContrastImageView(BbpFirstActivity.this, bitmap);
            mainLayout.addView(editorView);
            editorView.transformEnabled = false;
            // The same offset of 120 is set wherever an editor view is created in this class.
            editorView.offset = 120;
            editorView.invalidate();
            // The simulated zoom tap runs onClick's zoom branch, which shows the suit/user tabs
            // and calls resetEditor, enabling the transform that was switched off just above.
            zoomButton.performClick();
        }
    }

    /**
     * Loads one rewarded ad when none is held; onResume calls this, so each return to the screen
     * retries a load that failed or was used.
     */
    private void loadRewardedAd() {
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // A rewarded ad is shown only once, so the reference is dropped after dismissal
                // and the next load replaces it.
                rewardedAd = null;
                if (pendingRewardIndex != -1) {
                    // Clearing the index means a later ad shown without a suit tap records the
                    // terms flag instead of unlocking a suit.
                    pendingRewardIndex = -1;
                } else {
                    String values = preferences.getString(AppConstants.termsPrefName, "");
                    if (values != null && !values.equalsIgnoreCase("")) {
                        if (values.contains("true")) {
                        }
                    }
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {

            }
        };
        if (rewardedAd == null) {
            try {
                RewardedAd.load(this, getString(R.string.reward_ad_id), AppUtils.buildAdRequest(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NotNull final RewardedAd mInterstitialAd) {
                        // The dismissal callback is attached only once the ad has loaded, since
                        // there is no ad object to attach it to before.
                        rewardedAd = mInterstitialAd;
                        rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                    }
                });
            } catch (Exception | OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Requests an interstitial only while none is held; the dismissal handlers clear the field and
     * call this again, so a fresh ad is ready for the next erase or export.
     */
    private void loadInterstitialAd() {
        if (interstitialAd == null) {
            InterstitialAd.load(BbpFirstActivity.this, getString(R.string.interstitial_id), AppUtils.buildAdRequest(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd1) {
                    interstitialAd = interstitialAd1;
                }
            });
        }
    }

    /**
     * Detaches the suit's touch handling before asking for confirmation; "yes" goes to
     * onResetConfirmed.
     */
    private void confirmReset() {
        setEditMode(0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reset);
        builder.setMessage(R.string.alert_dialog_reset);
        builder.setPositiveButton(R.string.yes_button, (dialog, which) -> onResetConfirmed(dialog, which));
        builder.setNegativeButton(R.string.no_button, (dialog, which) -> cancelDialog(dialog, which));
        builder.create().show();
    }

    /**
     * Renders captureLayout, so background, photo and suit together, into an ARGB_8888 bitmap; at
     * 1080 by 1920 that is 1080*1920*4 = 8,294,400 bytes. A layout not yet measured has zero size,
     * createBitmap throws, and null is returned.
     */
    private Bitmap captureMainLayout() {
        try {
            Bitmap bitmap = Bitmap.createBitmap(captureLayout.getWidth(),
                    captureLayout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            captureLayout.draw(canvas);
            return bitmap;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Writes the capture as a full-quality PNG under a fixed name in the pictures directory, so
     * each export overwrites the last one; any failure returns null.
     */
    private String saveCapturedView(Boolean value) {
        String path = null;
        Bitmap bitmap = null;
        try {
            bitmap = captureMainLayout();
        } catch (Exception | OutOfMemoryError ex) {
        }
        if (bitmap != null) {
            try {
                String dir = appHelper.getPicturesDirPath();
                File file = new File(dir, AppConstants.editedFolder + ".png");
                path = file.getPath();
                // createNewFile does nothing if the file exists; opening FileOutputStream below
                // truncates it before writing.
                file.createNewFile();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                byte[] bitmapData = bos.toByteArray();
                // try-with-resources closes the stream even if write or flush throws; the throw
                // then reaches the outer catch.
                try (FileOutputStream sendObj = new FileOutputStream(file)) {
                    sendObj.write(bitmapData);
                    sendObj.flush();
                }
            } catch (Exception | OutOfMemoryError ex) {
                path = null;
            }
        }
        return path;
    }

    /**
     * Same write sequence as saveCapturedView, using autoEraseFolder as the file name; this is the
     * file handed to the eraser or uploaded.
     */
    private String saveBitmapToFile(Bitmap bitmap, Boolean value) {
        String path = null;
        try {
            String dir = appHelper.getPicturesDirPath();
            File file = new File(dir, AppConstants.autoEraseFolder + ".png");
            path = file.getPath();
            file.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bitmapData = bos.toByteArray();
            try (FileOutputStream sendObj = new FileOutputStream(file)) {
                sendObj.write(bitmapData);
                sendObj.flush();
            }
        } catch (Exception | OutOfMemoryError ex) {
            path = null;
        }
        return path;
    }

    /**
     * Requests storage and camera permissions through Dexter; mode 1 means export once all are
     * granted, and no other mode starts any action here.
     */
    private void checkPermissionsThen(int mode) {
        Dexter.withContext(BbpFirstActivity.this)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissionRequests, PermissionToken permissionToken) {
                        // Continues straight to the system prompt without showing a separate
                        // explanation first.
                        permissionToken.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        if (multiplePermissionsReport.areAllPermissionsGranted()) {
                            if (mode == 1) {
                                exportAndOpenFinal();
                            }
                        } else if (!multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                            // A denial shows the retry dialog. A permanent denial shows only the
                            // variant that leads to app settings.
                            showPermissionRationale(false, mode);
                        }
                        if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                            showPermissionRationale(true, mode);
                        }
                    }
                }).check();
    }

    /**
     * Runs whenever the eraser screen returns, whatever its result code, and reloads the bitmap
     * from AppConstants.autoErasePath.
     */
    private void onEraserResult(ActivityResult result) {
        try {
            appHelper.showLoadingDialog(getString(R.string.please_wait));
            String autosPath = AppConstants.autoErasePath;
            String path = new File(autosPath).getPath();
            if (!path.isEmpty()) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    // Stored before the null check, so a failed decode clears savedBitmap and a
                    // later reset then has no effect.
                    savedBitmap = bitmap;
                    if (bitmap != null) {
                        mainLayout.removeAllViews();
                        editorView = new ContrastImageView(BbpFirstActivity.this, bitmap);
                        mainLayout.addView(editorView);
                        editorView.transformEnabled = false;
                        editorView.offset = 120;
                        editorView.invalidate();
                    } else {
                        appHelper.dismissProgressDialog();
                        appHelper.showToast(getString(R.string.something_went_wrong));
                    }
                } catch (Exception | OutOfMemoryError ex) {
                    ex.printStackTrace();
                    appHelper.dismissProgressDialog();
                    appHelper.showToast(getString(R.string.something_went_wrong));
                }
            } else {
                appHelper.dismissProgressDialog();
                appHelper.showToast(getString(R.string.something_went_wrong));
            }
            // Dismissing again covers the success path, where no earlier branch has closed the
            // dialog.
            appHelper.dismissProgressDialog();
            // The simulated zoom tap re-enables transform on the new editor, as in
            // loadBase64Image.
            zoomButton.performClick();
        } catch (Exception ex) {
            ex.printStackTrace();
            appHelper.dismissProgressDialog();
        }
    }

    private void onSettingsReturn(ActivityResult result) {
        // Only the first storage permission is checked before the export flow is run again.
        if (ContextCompat.checkSelfPermission(this, AppConstants.storagePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
            checkPermissionsThen(1);
        }
    }

    private static void dismissDialog(DialogInterface builder, int which) {
        builder.dismiss();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Locks the current editor, then rebuilds from originalBitmap only if an eraser result is
     * held; clearing savedBitmap first means a second reset without a new erase changes nothing.
     */
    private void onResetConfirmed(DialogInterface builder, int which) {
        if (editorView != null) {
            editorView.lock();
        }
        if (savedBitmap != null) {
            savedBitmap = null;
            try {
                mainLayout.removeAllViews();
                editorView = new ContrastImageView(this, originalBitmap);
                mainLayout.addView(editorView);
                // Unlike the eraser and upload paths, a reset editor starts with transform
                // enabled.
                editorView.enableTransform();
                editorView.offset = 120;
                editorView.invalidate();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (builder != null) {
            builder.dismiss();
        }
    }

    /**
     * A failed or cancelled crop does nothing; a successful one shows the cropped file as the
     * background layer.
     */
    private void onCropResult(CropImageView.CropResult cropImageView) {
        if (cropImageView.isSuccessful()) {
            appHelper.showLoadingDialog(getString(R.string.please_wait));
            String path = null;
            try {
                // The boolean asks the cropper for a file path it can hand back for the result;
                // any failure here leaves path null and the invalid-image message is shown.
                path = cropImageView.getUriFilePath(this, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Bitmap bitmap = null;
            if (path != null) {
                File file = new File(path);
                try {
                    bitmap = BitmapFactory.decodeFile(file.getPath());
                } catch (Exception | OutOfMemoryError ex) {
                    ex.printStackTrace();
                }
                if (bitmap != null) {
                    backgroundImage.setVisibility(View.VISIBLE);
                    backgroundImage.setImageBitmap(bitmap);
                }
            } else {
                if (rootView != null) {
                    appHelper.showSnackbar(rootView, getString(R.string.image_invalid));
                } else {
                    appHelper.showToast(getString(R.string.image_invalid));
                }
            }
            // Runs after both branches, so the loading dialog opened at the start is always closed
            // for a successful crop.
            appHelper.dismissProgressDialog();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Every tap first clears panels and icon tints; cases that return skip the trailing
        // setEditMode(0), while those that break reach it.
        hidePanels();
        resetIconColors();
        switch (view.getId()) {
            case R.id.cardViewNext:
                setEditMode(0);
                disableTransformMode();
                // Export requires the large suit list to be loaded; mode 1 makes a granted
                // permission check start exportAndOpenFinal.
                if (!AppUtils.isEmptyList(suitLargeIds)) {
                    checkPermissionsThen(1);
                } else {
                    if (rootView != null) {
                        appHelper.showSnackbar(rootView, getString(R.string.cant_go_without_suit));
                    } else {
                        appHelper.showToast(getString(R.string.cant_go_without_suit));
                    }
                }
                return;
            case R.id.imageViewBack:
                finish();
                return;
            case R.id.imageViewBackground:
                backgroundButton.setColorFilter(ContextCompat.getColor(this, R.color.pink));
                disableTransformMode();
                setEditMode(0);
                showBackgroundList();
                return;
            case R.id.imageViewEraser:
                eraserButton.setColorFilter(ContextCompat.getColor(this, R.color.pink));
                Bitmap bitmap = null;
                try {
                    // A null editorView throws here; the throw is caught, bitmap stays null, and
                    // the error toast below is shown.
                    bitmap = editorView.canvasBitmap;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (bitmap != null) {
                    // Code 0 selects the local eraser path in startErase.
                    startErase(bitmap, 0);
                } else {
                    appHelper.showToast(getString(R.string.something_went_wrong));
                }
                break;
            case R.id.imageViewFlip:
                flipButton.setColorFilter(ContextCompat.getColor(this, R.color.pink));
                flipImage();
                return;
            case R.id.imageViewOpacity:
                opacityButton.setColorFilter(ContextCompat.getColor(this, R.color.pink));
                showOpacityPanel();
                // Runs after showOpacityPanel, and both switch off transform; only the call to
                // invalidate here is extra.
                disableTransformMode();
                break;
            case R.id.imageViewReset:
                resetButton.setColorFilter(ContextCompat.getColor(this, R.color.pink));
                confirmReset();
                return;
            case R.id.imageViewSuitBottom:
                suitBottomButton.setColorFilter(ContextCompat.getColor(this, R.color.pink));
                disableTransformMode();
                setEditMode(0);
                showSuitList();
                return;
            // Zoom mode moves the user's photo: the user tab is tinted as active and the tab cards
            // are shown, and resetEditor re-enables transform.
            case R.id.imageViewZoom:
                zoomButton.setColorFilter(ContextCompat.getColor(this, R.color.pink));
                userButton.setColorFilter(ContextCompat.getColor(this, R.color.pink));
                suitButton.setColorFilter(ContextCompat.getColor(this, R.color.iconColor));
                suitCard.setVisibility(View.VISIBLE);
                userCard.setVisibility(View.VISIBLE);
                resetEditor();
                break;
            default:
                return;
        }
        setEditMode(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbp_first_activity);
        // The interstitial load starts before anything else, so it is more likely to be ready by
        // the first erase or export.
        loadInterstitialAd();
        appHelper = new AppUtils(this);
        appHelper.logModuleEvent("First Activity");

        preferences = getSharedPreferences(AppConstants.termsPrefName, MODE_PRIVATE);
        rootView = findViewById(android.R.id.content);

        String data = getIntent().getStringExtra("filePath");
        // Without a file path the screen cannot work, so it ends at once before any view is bound.
        if (AppUtils.isEmptyString(data)) {
            appHelper.showToast(getString(R.string.image_invalid));
            finish();
            return;
        }
        String path = new File(data).getPath();
        userButton = findViewById(R.id.imageViewUser);
        suitButton = findViewById(R.id.imageViewSuit);
        suitCard = findViewById(R.id.cardViewSuit);
        userCard = findViewById(R.id.cardViewUser);

        RelativeLayout noneLayout = findViewById(R.id.relativeNone);
        pickLayout = findViewById(R.id.relativePick);
        recyclerView = findViewById(R.id.rv_suit_back);
        recyclerContainer = findViewById(R.id.linearRecycler);
        mainLayout = findViewById(R.id.rl_main);
        captureLayout = findViewById(R.id.rl_all);
        suitImage = findViewById(R.id.iv_suit);
        backgroundImage = findViewById(R.id.iv_background);
        opacitySeekBar = findViewById(R.id.sb_opacity);
        contrastSeekBar = findViewById(R.id.sb_contrast);
        opacityContrastLayout = findViewById(R.id.ll_opacity_contrast);

        backButton = findViewById(R.id.imageViewBack);
        opacityButton = findViewById(R.id.imageViewOpacity);
        flipButton = findViewById(R.id.imageViewFlip);
        resetButton = findViewById(R.id.imageViewReset);
        zoomButton = findViewById(R.id.imageViewZoom);
        eraserButton = findViewById(R.id.imageViewEraser);
        suitBottomButton = findViewById(R.id.imageViewSuitBottom);
        backgroundButton = findViewById(R.id.imageViewBackground);

        CardView nextButton = findViewById(R.id.cardViewNext);

        backButton.setOnClickListener(this);
        opacityButton.setOnClickListener(this);
        flipButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
        suitBottomButton.setOnClickListener(this);
        backgroundButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // A tap on the empty area hides the current overlay; a tap on pickLayout opens the
        // cropper.
        noneLayout.setOnClickListener(this::hideOverlay);
        pickLayout.setOnClickListener(this::startCrop);

        resetIconColors();
        // Shows the second suit by default and fills suitLargeIds, which the Next button needs.
        showSuitAt(1);
        if (!path.isEmpty()) {
            try {
                // A decode that returns null, or throws, closes the screen after a message.
                originalBitmap = BitmapFactory.decodeFile(path);
                if (originalBitmap != null) {
                    editorView = new ContrastImageView(BbpFirstActivity.this, originalBitmap);
                    mainLayout.addView(editorView);
                    editorView.enableTransform();
                    editorView.offset = 120;
                    editorView.invalidate();
                } else {
                    if (rootView != null) {
                        appHelper.showSnackbar(rootView, getString(R.string.image_invalid));
                    } else {
                        appHelper.showToast(getString(R.string.image_invalid));
                    }
                    finish();
                }
            } catch (Exception | OutOfMemoryError ex) {
                ex.printStackTrace();
                appHelper.showToast(getString(R.string.something_went_wrong));
                finish();
            }
        } else {
            if (rootView != null) {
                appHelper.showSnackbar(rootView, getString(R.string.image_invalid));
            } else {
                appHelper.showToast(getString(R.string.image_invalid));
            }
            finish();
        }
        setupSeekBars();
        userCard.setOnClickListener(this::onUserTabClick);
        suitCard.setOnClickListener(this::onSuitTabClick);
        // Starts the screen in zoom mode with the photo movable and the suit/user tabs visible.
        zoomButton.performClick();
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            appHelper.dismissProgressDialog();
            // clear() disposes pending erase and export observers, so their callbacks never reach
            // a destroyed activity.
            editSubscriptions.clear();
            subscriptions.clear();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests a rewarded ad on every resume; loadRewardedAd does nothing if one is already
        // held.
        loadRewardedAd();
    }
}
