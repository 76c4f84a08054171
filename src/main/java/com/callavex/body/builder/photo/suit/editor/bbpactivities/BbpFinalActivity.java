/*
 * Shows the image stored at AppConstants.editedFilePath in an editor view, lets the user lay
 * emoji, image stickers and text over it, and opens the other editing screens from its tool
 * buttons. Every change goes through requestSave, which records an action name in pendingAction
 * and then runs a Dexter permission check. That check's callback captures the editor view as a
 * bitmap and passes it to saveBitmap. saveBitmap writes a PNG and reads pendingAction again to
 * decide whether to open another screen, show a toast or go to HomePostActivity, possibly behind
 * an interstitial ad. Bitmaps returned through the listener interfaces replace the base image,
 * drop all overlays and are saved under the "filterApplied" action, while pendingAction, the
 * overlay lists, their id counter and the static bitmaps and imagePaths carry state between these
 * steps.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.callavex.body.builder.photo.suit.editor.R;
import com.callavex.body.builder.photo.suit.editor.editor.EditorActionListener;
import com.callavex.body.builder.photo.suit.editor.editor.EditorView;
import com.callavex.body.builder.photo.suit.editor.editor.EditorViewManager;
import com.callavex.body.builder.photo.suit.editor.editor.ItemType;
import com.callavex.body.builder.photo.suit.editor.editor.TextInputDialog;
import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;
import com.callavex.body.builder.photo.suit.editor.utils.ClipArtView;
import com.callavex.body.builder.photo.suit.editor.utils.ItemFactory;
import com.callavex.body.builder.photo.suit.editor.utils.ScreenScaler;
import com.callavex.body.builder.photo.suit.editor.utils.TextArtView;

import app.config.AppConstants;
import app.post.EmojiStickerDialog;

import listeners.BitmapConsumer;
import listeners.BitmapLoadedListener;
import listeners.BitmapOutputListener;
import listeners.BitmapReadyListener;
import listeners.BitmapResultListener;
import listeners.ActionListener;
import listeners.LevelListener;
import listeners.StringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the result interfaces so the sticker dialog and the objects wired in onCreate can
 * call back here; onClick serves all eight tool buttons and the next card.
 */
public class BbpFinalActivity extends AppCompatActivity implements
        BitmapResultListener,
        BitmapConsumer,
        EditorActionListener,
        StringCallback,
        LevelListener,
        ActionListener,
        BitmapLoadedListener,
        BitmapReadyListener,
        BitmapOutputListener,
        View.OnClickListener {

    private AppUtils utils;
    /**
     * Holds a loaded interstitial, or null while none has loaded or after one was dismissed;
     * navigateWithAd shows it only when non-null.
     */
    public InterstitialAd interstitialAd;

    public static ArrayList<Uri> imageUris = new ArrayList<Uri>();
    /**
     * Static list shared across screens; openMosaicActivity appends the edited image path on every
     * call, so repeated visits add repeated entries.
     */
    public static ArrayList<String> imagePaths = new ArrayList<String>();

    private ImageView focusButton, brushButton, mosaicButton, toonButton, resetButton, stickerButton, textButton, doodleButton;
    private EditorView editorView;
    private EditorViewManager editorManager;
    private EmojiStickerDialog stickerDialog;
    private ScreenScaler screenScaler;
    /**
     * Last id handed to an overlay; pre-increment yields 1, 2, 3 and so on, shared by sticker and
     * text views, and the onRemove handlers match activeViews entries against these ids.
     */
    private int viewCounter = 0;
    /**
     * Every sticker view created here, kept so clearSelections can deactivate it and hide its
     * controls.
     */
    private final ArrayList<ClipArtView> clipArtViews = new ArrayList<>();
    /**
     * Every text view created here, for the same reason as clipArtViews.
     */
    private final ArrayList<TextArtView> textArtViews = new ArrayList<>();
    /**
     * Action name of the save in progress; checkPermissionsAndSave reads it after the asynchronous
     * permission check to pick the file, saveBitmap reads it to pick what follows, and the
     * settings-screen retry reuses it.
     */
    private String pendingAction = "";
    /**
     * originalBitmap is the image decoded in onCreate and is what Reset restores; pendingBitmap
     * receives the re-decoded edited file when a tool is chosen with overlays present and is set
     * back to null after a "filterApplied" save.
     */
    public static Bitmap originalBitmap, pendingBitmap;

    /**
     * The launcher is registered in the constructor because AndroidX accepts registration only
     * before the activity reaches STARTED; field initializers run before this body, so beginning
     * is already assigned when it is passed here.
     */
    public BbpFinalActivity() {
        this.resultLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), beginning);
    }

    ActivityResultLauncher<Intent> resultLauncher;

    // Retries the pending save once the user returns from the app settings screen.
    ActivityResultCallback<ActivityResult> beginning =
            result -> {
                // Only the first entry of AppConstants.storagePermissions is checked; if it is
                // still denied, coming back from settings does nothing.
                if (ContextCompat.checkSelfPermission(this, AppConstants.storagePermissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    // pendingAction still holds the action whose save was blocked, so that save
                    // and the navigation tied to it run again.
                    requestSave(pendingAction);
                }
            };

    @Override
    public void onString(String s) {
        // Emoji strings from the sticker dialog go straight to the editor; OutOfMemoryError is
        // caught with other exceptions so a failed emoji is logged instead of ending the screen.
        try {
            editorManager.addEmoji(s);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // Null bitmaps are ignored here, while the sibling callbacks onBitmapOutput,
        // onBitmapReady, onBitmapResult and onBitmap check only editorManager.
        if (editorManager != null && bitmap != null) {
            // Overlays are removed before the new base image is shown because the save that
            // follows captures the whole editor view, and anything still drawn on it would end up
            // in the file.
            editorManager.removeAllViews();
            editorView.getSource().setImageBitmap(bitmap);
            requestSave("filterApplied");
        }
    }

    @Override
    public void onBitmapOutput(Bitmap bitmap) {
        // Same swap-and-save as onBitmapLoaded, but a null bitmap is not filtered out; it is set
        // as the source and the save still runs.
        if (editorManager != null) {
            editorManager.removeAllViews();
            editorView.getSource().setImageBitmap(bitmap);
            requestSave("filterApplied");
        }
    }

    @Override
    public void onAction() {
        resetIconColors();
    }

    @Override
    public void onLayerChanged(int n) {
    }

    @Override
    public void onLevel(int level) {
        resetIconColors();
        try {
            // The level value is passed to decodeResource as a drawable resource id, and the
            // decoded image becomes a new sticker through addImageArt.
            Bitmap frame = BitmapFactory.decodeResource(getResources(), level);
            addImageArt(ItemFactory.createImageItem(""), frame);
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint({"NonConstantResourceId"})
    public void onClick(View v) {
        Intent intent;

        // Selection borders and close icons are hidden on every click first, so a snapshot taken
        // by any save that follows shows the picture and overlay content without editing controls.
        clearSelections();
        clearOverlays();
        resetIconColors();

        switch(v.getId()) {
            case R.id.cardViewNext:
                utils.showLoadingDialog(getString(R.string.please_wait));
                // The 100 ms delay returns control to the main looper so the loading dialog and
                // the hidden controls can be drawn before the view is captured; the "save" action
                // this leads to takes the timestamped-file branch.
                new Handler(Looper.getMainLooper()).postDelayed(this::saveOnUiThread, 100);
                break;
            case R.id.imageViewBrush:
                // A non-empty activeViews means overlays are on the image; Yes then saves the
                // current view, overlays included, under "magicBrush" before the brush screen
                // opens, while No opens it without saving.
                if (editorManager.activeViews.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BbpFinalActivity.this);
                    builder.setMessage(getString(R.string.sticker_added_on_image));
                    builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> applyMagicBrushFromFile(dialog, which));
                    builder.setNegativeButton(getString(R.string.no), (dialog, which) -> openMagicBrushActivity(dialog, which));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    intent = new Intent(this, BbpMagicBrushActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.imageViewDoodle:
                // Same pattern, except that the direct path and No both go through navigateWithAd,
                // so an ad may show first; Yes saves under "filter", whose saveBitmap branch also
                // uses navigateWithAd.
                if (editorManager.activeViews.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.sticker_added_on_image));
                    builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> applyFilterFromFile(dialog, which));
                    builder.setNegativeButton(getString(R.string.no), (dialog, which) -> openNeonActivity(dialog, which));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    navigateWithAd(NeonBrushActivity.class.getName());
                }
                break;
            case R.id.imageViewFocus:
                // Same pattern; Yes saves under "focus", after which saveBitmap starts
                // BbpBlurActivity.
                if (editorManager.activeViews.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BbpFinalActivity.this);
                    builder.setMessage(getString(R.string.sticker_added_on_image));
                    builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> applyFocusFromFile(dialog, which));
                    builder.setNegativeButton(getString(R.string.no), (dialog, which) -> openBlurActivity(dialog, which));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    intent = new Intent(this, BbpBlurActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.imageViewMosaic:
                // Yes saves under "texture"; the direct path, No and the post-save branch all open
                // the screen through openMosaicActivity.
                if (editorManager.activeViews.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BbpFinalActivity.this);
                    builder.setMessage(getString(R.string.sticker_added_on_image));
                    builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> applyTextureFromFile(dialog, which));
                    builder.setNegativeButton(getString(R.string.no), (dialog, which) -> proceedToMosaic(dialog, which));
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    openMosaicActivity();
                }
                break;
            case R.id.imageViewReset:
                try {
                    // Reset drops every overlay and restores originalBitmap, then saves under
                    // "reset", which writes the editedFolder PNG in the pictures folder and only
                    // shows a toast afterward.
                    editorManager.removeAllViews();
                    editorView.getSource().setImageBitmap(originalBitmap);
                    requestSave("reset");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.imageViewSticker:
                showStickerDialog();
                break;
            case R.id.imageViewText:
                // Confirming hands text, color and typeface to onTextEntered, which adds a new
                // text overlay.
                TextInputDialog.create(BbpFinalActivity.this).setOnConfirm((text, color, typeface) -> onTextEntered(text, color, typeface));
                break;
            case R.id.imageViewToon:
                // Yes saves under "toon", after which saveBitmap starts BbpArtActivity.
                if (editorManager.activeViews.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BbpFinalActivity.this);
                    builder.setMessage(getString(R.string.sticker_added_on_image));
                    builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> applyToonFromFile(dialog, which));
                    builder.setNegativeButton(getString(R.string.no), (dialog, which) -> openArtActivity(dialog, which));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    intent = new Intent(BbpFinalActivity.this, BbpArtActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbpactivity_final);

        utils = new AppUtils(this);
        utils.logModuleEvent("Final Activity");
        // Loading starts here so an ad has time to arrive before the first navigateWithAd; if none
        // has loaded by then, navigation goes ahead without one.
        loadInterstitial();

        focusButton = findViewById(R.id.imageViewFocus);
        brushButton = findViewById(R.id.imageViewBrush);
        mosaicButton = findViewById(R.id.imageViewMosaic);
        toonButton = findViewById(R.id.imageViewToon);
        resetButton = findViewById(R.id.imageViewReset);
        stickerButton = findViewById(R.id.imageViewSticker);
        textButton = findViewById(R.id.imageViewText);
        doodleButton = findViewById(R.id.imageViewDoodle);
        CardView nextCard = findViewById(R.id.cardViewNext);

        focusButton.setOnClickListener(this);
        brushButton.setOnClickListener(this);
        mosaicButton.setOnClickListener(this);
        toonButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        stickerButton.setOnClickListener(this);
        textButton.setOnClickListener(this);
        doodleButton.setOnClickListener(this);
        nextCard.setOnClickListener(this);

        editorView = findViewById(R.id.photoEditorView);

        stickerDialog = new EmojiStickerDialog();
        stickerDialog.setEmojiListener(this);
        stickerDialog.setStickerListener(this);
        stickerDialog.setDismissListener(this);

        BbpBlurActivity focusGenerator = new BbpBlurActivity();
        MosaicActivity textureCreator = new MosaicActivity();
        BbpMagicBrushActivity backgroundSetter = new BbpMagicBrushActivity();
        BbpArtActivity frameSetter = new BbpArtActivity();
        NeonBrushActivity filterLoader = new NeonBrushActivity();
        textureCreator.setCallback(this);
        backgroundSetter.setResultListener(this);
        frameSetter.setResultListener(this);
        filterLoader.setCallback(this);
        focusGenerator.setResultListener(this);

        editorManager = new EditorViewManager.Builder(this, editorView)
                .setRestrictBounds(true)
                .build();

        // Posting defers initScreenScaler past onCreate to when the view's size is normally known,
        // since width and height read now would be zero; the overlays created later receive this
        // scaler.
        editorView.post(this::initScreenScaler);

        resetIconColors();

        String customPath = AppConstants.editedFilePath;
        File imageFile = new File(customPath);
        String imagePath = imageFile.getPath();

        // An empty configured path goes straight to the toast-and-finish branch below.
        if (!imagePath.isEmpty()) {
            Bitmap bitmap = null;
            try {
                // decodeFile returns null for a missing or undecodable file, which the null check
                // below turns into the same toast and finish.
                bitmap = BitmapFactory.decodeFile(imagePath);
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }

            if (bitmap != null) {
                originalBitmap = bitmap;
                editorView.getSource().setImageBitmap(bitmap);
                // The editor listener is attached only once a valid image is on screen.
                this.editorManager.setListener(this);
            } else {
                utils.showToast(getString(R.string.image_invalid));
                finish();
            }
        } else {
            utils.showToast(getString(R.string.image_invalid));
            finish();
        }
    }

    private void initScreenScaler() {
        // Both arguments are the editor view's own width and height at the time the posted call
        // runs.
        screenScaler = ScreenScaler.init(
                new int[]{editorView.getWidth(), editorView.getHeight()},
                new int[]{editorView.getWidth(), editorView.getHeight()});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (stickerDialog != null) {
                // The sticker dialog is dismissed only when it is showing and not already being
                // removed, and the progress dialog is closed so no window outlives the activity.
                if (stickerDialog.getDialog() != null && stickerDialog.getDialog().isShowing() && !stickerDialog.isRemoving()) {
                    stickerDialog.dismiss();
                }
            }

            utils.dismissProgressDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Tints are reset on every return to this screen, for example coming back from a tool
        // screen.
        resetIconColors();
        super.onResume();
    }

    private void proceedToMosaic(DialogInterface dialog, int which) {
        dialog.dismiss();
        openMosaicActivity();
    }

    /**
     * Re-decodes the edited file into pendingBitmap, keeping the old value if decoding fails or
     * the path is empty, then saves the current view under "toon".
     */
    private void applyToonFromFile(DialogInterface dialog, int which) {
        String customPath = AppConstants.editedFilePath;
        File imageFile = new File(customPath);
        String imagePath = imageFile.getPath();

        if (!imagePath.isEmpty()) {
            Bitmap frame = null;
            try {
                frame = BitmapFactory.decodeFile(imagePath);
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }

            if (frame != null) {
                pendingBitmap = frame;
            }
        }

        requestSave("toon");
    }

    /**
     * No path for the art tool: the screen opens directly, with no save.
     */
    private void openArtActivity(DialogInterface dialog, int which) {
        dialog.dismiss();
        startActivity(new Intent(BbpFinalActivity.this, BbpArtActivity.class));
    }

    private void onTextEntered(String text, int color, Typeface typeface) {
        addTextArt(ItemFactory.createTextItem(""), text, color, typeface);
    }

    /**
     * Same decode into pendingBitmap as the other apply handlers, then a save under "filter"; once
     * written, saveBitmap moves to NeonBrushActivity through navigateWithAd.
     */
    private void applyFilterFromFile(DialogInterface dialog, int which) {
        String customPath = AppConstants.editedFilePath;
        File imageFile = new File(customPath);
        String imagePath = imageFile.getPath();

        if (!imagePath.isEmpty()) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(imagePath);
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }

            if (bitmap != null) {
                pendingBitmap = bitmap;
            }
        }

        requestSave("filter");
    }

    /**
     * Unlike the other No handlers, this one goes through navigateWithAd, so an interstitial may
     * show before the neon screen.
     */
    private void openNeonActivity(DialogInterface dialog, int which) {
        dialog.dismiss();
        navigateWithAd(NeonBrushActivity.class.getName());
    }

    private void saveAndProceed() {
        // "save" matches none of the named branches, so the image goes to a new timestamped file
        // in the app folder and the user is sent to HomePostActivity.
        requestSave("save");
    }

    private void saveOnUiThread() {
        // The caller is a main-looper Handler, so runOnUiThread runs saveAndProceed at once on
        // this thread.
        runOnUiThread(this::saveAndProceed);
    }

    /**
     * Decodes the edited file into pendingBitmap when possible and saves under "focus"; the blur
     * screen opens only after the write succeeds.
     */
    private void applyFocusFromFile(DialogInterface dialog, int which) {
        String customPath = AppConstants.editedFilePath;
        File imageFile = new File(customPath);
        String imagePath = imageFile.getPath();

        if (!imagePath.isEmpty()) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(imagePath);
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }

            if (bitmap != null) {
                pendingBitmap = bitmap;
            }
        }

        requestSave("focus");
    }

    private void openBlurActivity(DialogInterface dialog, int which) {
        dialog.dismiss();
        startActivity(new Intent(BbpFinalActivity.this, BbpBlurActivity.class));
    }

    /**
     * Decodes the edited file into pendingBitmap when possible and saves under "magicBrush";
     * BbpMagicBrushActivity starts after the write succeeds.
     */
    private void applyMagicBrushFromFile(DialogInterface dialog, int which) {
        String customPath = AppConstants.editedFilePath;
        File imageFile = new File(customPath);
        String imagePath = imageFile.getPath();

        if (!imagePath.isEmpty()) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(imagePath);
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }

            if (bitmap != null) {
                pendingBitmap = bitmap;
            }
        }

        requestSave("magicBrush");
    }

    private void openMagicBrushActivity(DialogInterface dialog, int which) {
        dialog.dismiss();
        startActivity(new Intent(BbpFinalActivity.this, BbpMagicBrushActivity.class));
    }

    /**
     * Decodes the edited file into pendingBitmap when possible and saves under "texture";
     * openMosaicActivity runs after the write succeeds.
     */
    private void applyTextureFromFile(DialogInterface dialog, int which) {
        String customPath = AppConstants.editedFilePath;
        File imageFile = new File(customPath);
        String imagePath = imageFile.getPath();

        if (!imagePath.isEmpty()) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(imagePath);
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }

            if (bitmap != null) {
                pendingBitmap = bitmap;
            }
        }

        requestSave("texture");
    }

    @Override
    public void onBitmapReady(Bitmap b) {
        // Same swap-and-save as onBitmapLoaded, without the null check on the bitmap.
        if (editorManager != null) {
            editorManager.removeAllViews();
            editorView.getSource().setImageBitmap(b);
            requestSave("filterApplied");
        }
    }

    @Override
    public void onItemAdded(ItemType type, int position) {
    }

    @Override
    public void onItemRemoved(ItemType type) {
    }

    @Override
    public void onItemTouched(ItemType type) {
    }

    private static void bringClipArtToFront(ClipArtView clipArtView, View v) {
        clipArtView.bringToFront();
    }

    @Override
    public void onBitmapResult(Bitmap bitmap) {
        // Same swap-and-save as onBitmapLoaded, without the null check on the bitmap.
        if (editorManager != null) {
            editorManager.removeAllViews();
            editorView.getSource().setImageBitmap(bitmap);
            requestSave("filterApplied");
        }
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
        if (editorManager != null) {
            editorManager.removeAllViews();
            editorView.getSource().setImageBitmap(bitmap);
            requestSave("filterApplied");
        }
    }

    /**
     * Each sticker gets the next viewCounter id and is registered in clipArtViews, attached to the
     * editor and added to activeViews, which is the list the tool buttons test before asking about
     * overlays.
     */
    private void addImageArt(ItemFactory.ImageItem item, Bitmap bitmap) {
        try {
            ClipArtView imageView = new ClipArtView(this, this.screenScaler);
            imageView.setItem(item, bitmap, AppConstants.stickerFolder, "");
            int viewCounter = ++this.viewCounter;
            imageView.setId(viewCounter);
            this.clipArtViews.add(imageView);
            this.editorManager.attachView(imageView, ItemType.IMAGE);
            this.editorManager.activeViews.add(imageView);
            imageView.setOnClipArtListner(new ClipArtView.ClipArtListener() {
                @Override
                public void onSelect(View view) {
                }

                @Override
                public void onRemove(View view) {
                    ((ViewGroup) view.getParent()).removeView(view);
                    // The view is detached from its parent and every activeViews entry with its id
                    // is dropped; once the list is empty the tool buttons open their screens
                    // directly again.
                    if (editorManager.activeViews.size() > 0) {
                        for (int i = 0; i < editorManager.activeViews.size(); i++) {
                            if (editorManager.activeViews.get(i).getId() == view.getId()) {
                                editorManager.activeViews.remove(i);
                            }
                        }
                    }
                }
            });
            // Tapping a sticker raises it above its siblings in the parent's drawing order.
            imageView.setOnClickListener(v -> bringClipArtToFront(imageView, v));
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Text overlays follow the same registration as stickers, also attached as ItemType.IMAGE and
     * drawing from the shared viewCounter.
     */
    private void addTextArt(ItemFactory.TextItem item, String text, int color, Typeface font) {
        TextArtView textArt = new TextArtView(this, screenScaler);
        textArt.load(item, text, color, font, 1);
        textArt.setId(++viewCounter);
        textArtViews.add(textArt);
        editorManager.attachView(textArt, ItemType.IMAGE);
        editorManager.activeViews.add(textArt);

        textArt.setOnTextArtListener(new TextArtView.TextArtListener() {
            @Override
            public void onEdit(View view, String currentText, int currentColor, Typeface currentFont) {
                // Editing reopens the input dialog preset with the current text, color and font;
                // confirming rewrites the same view in place through applyTextSafely.
                TextInputDialog.createWithText(BbpFinalActivity.this, currentText, currentColor, currentFont)
                        .setOnConfirm((text, color, font) ->
                                applyTextSafely(textArt, text, color, font));
            }

            @Override
            public void onRemove(View view) {
                // Only activeViews is updated here, dropping entries whose id matches the removed
                // view.
                if (editorManager.activeViews.size() > 0) {
                    for (int i = 0; i < editorManager.activeViews.size(); i++) {
                        if (editorManager.activeViews.get(i).getId() == view.getId()) {
                            editorManager.activeViews.remove(i);
                        }
                    }
                }
            }
        });
    }

    /**
     * Exceptions from applyText are logged instead of propagating out of the dialog's confirm
     * handler.
     */
    private static void applyTextSafely(TextArtView textArt, String text, int color, Typeface font) {
        try {
            textArt.applyText(text, color, font, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deactivates each sticker and text view and hides its controls, then, for every view the
     * editor manager reports, clears the fl_border background and hides iv_close; each such view
     * must contain both ids, or the call on the missing one throws.
     */
    private void clearSelections() {
        int i = 0;
        if (this.clipArtViews != null && this.clipArtViews.size() > 0) {
            for (int clipIndex = 0; clipIndex < this.clipArtViews.size(); clipIndex++) {
                if (this.clipArtViews.get(clipIndex) != null) {
                    this.clipArtViews.get(clipIndex).isActive = false;
                    this.clipArtViews.get(clipIndex).hideControls();
                }
            }
        }
        if (this.textArtViews != null && this.textArtViews.size() > 0) {
            for (int textIndex = 0; textIndex < this.textArtViews.size(); textIndex++) {
                if (this.textArtViews.get(textIndex) != null) {
                    this.textArtViews.get(textIndex).controlsVisible = false;
                    this.textArtViews.get(textIndex).hideControls();
                }
            }
        }
        if (this.editorManager != null) {
            ArrayList<View> views = this.editorManager.getAllViews();
            if (views != null && views.size() > 0) {
                // The counter i declared at the top serves only this loop.
                while (i < views.size()) {
                    View view = views.get(i);
                    ((FrameLayout) view.findViewById(R.id.fl_border)).setBackgroundResource(0);
                    ((ImageView) view.findViewById(R.id.iv_close)).setVisibility(View.INVISIBLE);
                    i++;
                }
            }
        }
    }

    private void clearOverlays() {
    }

    private void checkPermissionsAndSave() {
        // Storage read and write and the camera are requested together; the listener runs later,
        // so pendingAction is read at that time, not when the request began.
        Dexter.withContext(this).withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA).withListener(new MultiplePermissionsListener() {

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                try {
                    if (report.areAllPermissionsGranted()) {
                        File newFile;
                        String path = utils.getPicturesDirPath();

                        // The named tool actions, reset and filterApplied all write the same file,
                        // built by plain string concatenation of the pictures path, editedFolder
                        // and ".png", so the path must end with a separator for the file to land
                        // inside that folder.
                        if (pendingAction.equalsIgnoreCase("filter")) {
                            newFile = new File(path + (AppConstants.editedFolder + ".png"));
                        } else if (pendingAction.equalsIgnoreCase("focus")) {
                            newFile = new File(path + (AppConstants.editedFolder + ".png"));
                        } else if (pendingAction.equalsIgnoreCase("texture")) {
                            newFile = new File(path + (AppConstants.editedFolder + ".png"));
                        } else if (pendingAction.equalsIgnoreCase("magicBrush")) {
                            newFile = new File(path + (AppConstants.editedFolder + ".png"));
                        } else if (pendingAction.equalsIgnoreCase("toon")) {
                            newFile = new File(path + (AppConstants.editedFolder + ".png"));
                        } else if (pendingAction.equalsIgnoreCase("reset")) {
                            newFile = new File(path + (AppConstants.editedFolder + ".png"));
                        } else if (pendingAction.equalsIgnoreCase("filterApplied")) {
                            newFile = new File(path + (AppConstants.editedFolder + ".png"));
                        } else {
                            String new_path = utils.getAppDirPath();
                            // Any other action, such as "save", gets a new file in the app folder
                            // named from whole seconds: 1234567890123 ms becomes
                            // BBPS_1234567890.png, so two saves in the same second share a name.
                            newFile = new File(new_path + "BBPS_" + System.currentTimeMillis() / 1000 + ".png");
                        }

                        try {
                            // createNewFile returns false when the file already exists; that
                            // result is ignored, and the FileOutputStream in saveBitmap overwrites
                            // the content either way.
                            newFile.createNewFile();

                            // WRITE_EXTERNAL_STORAGE is checked again on its own; without it the
                            // loading dialog closes and nothing is written.
                            if (ContextCompat.checkSelfPermission(BbpFinalActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                utils.dismissProgressDialog();
                                return;
                            }

                            // The capture includes every overlay still drawn in the editor view,
                            // which is why the click handler clears selections before saving.
                            Bitmap bitmap = AppUtils.getViewBitmap(editorView);
                            saveBitmap(bitmap, newFile.getAbsolutePath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // On denial the loading dialog closes first; a plain denial offers a retry
                        // through the non-settings dialog.
                        utils.dismissProgressDialog();
                        if (!report.isAnyPermissionPermanentlyDenied()) {
                            showPermissionDialog(false);
                        }
                    }

                    // A permanent denial shows only the settings variant of the dialog.
                    if (report.isAnyPermissionPermanentlyDenied()) {
                        showPermissionDialog(true);
                    }
                } catch (NullPointerException | OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continuing the token lets the system prompt appear again without a custom
                // rationale screen.
                token.continuePermissionRequest();
            }
        }).check();
    }

    /**
     * With isPermanentlyDenied, Grant opens this app's settings page through resultLauncher, whose
     * callback retries the pending save; otherwise Grant reruns the whole permission request and
     * save.
     */
    private void showPermissionDialog(final boolean isPermanentlyDenied) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.need_storage_permission));
        builder.setMessage(getString(R.string.suit_need_storage_permission));
        builder.setPositiveButton(getString(R.string.grant), (dialog, which) -> {
            dialog.dismiss();
            if (isPermanentlyDenied) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                resultLauncher.launch(intent);
                utils.showToast(getString(R.string.go_to_setting_grant_location_permission));
            } else {
                checkPermissionsAndSave();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Writes the bitmap as PNG, then acts on pendingAction; PNG is lossless, so the quality value
     * 90 does not change the output.
     */
    public void saveBitmap(Bitmap bitmap, String path) {
        File imageFile = new File(path);

        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            utils.dismissProgressDialog();
            resetIconColors();
            Intent intent;
            // startActivity returns at once, so the flush below and the close that ends the try
            // still run in this call after navigation has been requested.
            if (this.pendingAction.equalsIgnoreCase("filter")) {
                navigateWithAd(NeonBrushActivity.class.getName());
            } else if (this.pendingAction.equalsIgnoreCase("focus")) {
                intent = new Intent(this, BbpBlurActivity.class);
                startActivity(intent);
            } else if (this.pendingAction.equalsIgnoreCase("texture")) {
                // "texture" reaches the mosaic screen through openMosaicActivity, which also
                // records the edited path in imagePaths.
                openMosaicActivity();
            } else if (this.pendingAction.equalsIgnoreCase("magicBrush")) {
                intent = new Intent(this, BbpMagicBrushActivity.class);
                startActivity(intent);
            } else if (this.pendingAction.equalsIgnoreCase("toon")) {
                intent = new Intent(this, BbpArtActivity.class);
                startActivity(intent);
            } else if (this.pendingAction.equalsIgnoreCase("reset")) {
                utils.showToast(getString(R.string.image_reset_successfully));
            } else if (this.pendingAction.equalsIgnoreCase("filterApplied")) {
                // A "filterApplied" save stays on this screen and clears the static pendingBitmap
                // reference.
                pendingBitmap = null;
            } else {
                // The default branch covers "save" from the next card: success toast, then
                // HomePostActivity, possibly after an interstitial.
                utils.showToast(getString(R.string.image_saved_successfully));
                navigateWithAd(HomePostActivity.class.getName());
            }

            fos.flush();
        } catch (Exception e) {
            // Any failure lands here, including a null bitmap or a path that cannot be opened;
            // "filter", "reset" and "filterApplied" show the generic error message, every other
            // action the saving-failed message.
            e.printStackTrace();
            utils.dismissProgressDialog();
            resetIconColors();
            if (this.pendingAction.equalsIgnoreCase("filter")) {
                utils.showToast(getString(R.string.something_went_wrong));
            } else if (this.pendingAction.equalsIgnoreCase("reset")) {
                resetIconColors();
                utils.showToast(getString(R.string.something_went_wrong));
            } else if (this.pendingAction.equalsIgnoreCase("filterApplied")) {
                utils.showToast(getString(R.string.something_went_wrong));
            } else {
                utils.showToast(getString(R.string.image_saving_failed));
            }
        }
    }

    private void loadInterstitial() {
        // No new load starts while an ad is held; a failed load leaves the field null, and
        // navigateWithAd then navigates without an ad.
        if (interstitialAd == null) {
            String adId = getString(R.string.interstitial_id);
            AdRequest adRequest = AppUtils.buildAdRequest();
            InterstitialAd.load(this, adId, adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd ad) {
                            // The ad is stored only when loading succeeds.
                            BbpFinalActivity.this.interstitialAd = ad;
                        }
                    });
        }
    }

    /**
     * Tints all eight tool buttons with iconColor; it needs the button fields assigned in onCreate
     * and is called from onResume, onClick, onAction, onLevel and the save paths.
     */
    private void resetIconColors() {
        int defaultColor = ContextCompat.getColor(this, R.color.iconColor);

        focusButton.setColorFilter(defaultColor);
        brushButton.setColorFilter(defaultColor);
        mosaicButton.setColorFilter(defaultColor);
        resetButton.setColorFilter(defaultColor);
        toonButton.setColorFilter(defaultColor);
        stickerButton.setColorFilter(defaultColor);
        textButton.setColorFilter(defaultColor);
        doodleButton.setColorFilter(defaultColor);
    }

    private void requestSave(String action) {
        // pendingAction is set before the check because the permission callback and saveBitmap
        // read the field rather than a parameter.
        pendingAction = action;
        checkPermissionsAndSave();
    }

    private void showStickerDialog() {
        // isAdded keeps the same fragment from being shown twice, which the FragmentManager would
        // reject with an exception.
        if (stickerDialog != null && !stickerDialog.isAdded()) {
            stickerDialog.show(getSupportFragmentManager(), stickerDialog.getTag());
        }
    }


    private void navigateWithAd(String className) {
        // With an ad loaded, navigation waits until the ad is dismissed or fails to show. Without
        // one, it happens at once.
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            // Clearing the field and starting a new load before navigating lets a
                            // later navigateWithAd find a fresh ad if one arrives in time.
                            interstitialAd = null;
                            loadInterstitial();
                            navigateTo(className);
                        }

                        // An ad that can't show moves on as a dismissed one does.
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            onAdDismissedFullScreenContent();
                        }
                    });
            interstitialAd.show(this);
        } else {
            navigateTo(className);
        }
    }

    private void navigateTo(String className) {
        try {
            // The class is resolved by name at runtime, an unknown name is logged and no screen
            // opens, and every screen started here gets the extra "from" set to "final".
            Intent intent = new Intent(BbpFinalActivity.this, Class.forName(className));
            intent.putExtra("from", "final");
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void openMosaicActivity() {
        String path = utils.getPicturesDirPath();
        // Unlike checkPermissionsAndSave, the two-argument File constructor inserts the separator
        // itself; the resulting path is appended to the static imagePaths before MosaicActivity
        // starts.
        File newFile = new File(path, AppConstants.editedFolder + ".png");
        imagePaths.add(newFile.getAbsolutePath());
        startActivity(new Intent(BbpFinalActivity.this, MosaicActivity.class));
    }
}
