package com.callavex.body.builder.photo.suit.editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.callavex.body.builder.photo.suit.editor.utils.AppUtils;
import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageView;
import com.karumi.dexter.DexterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.config.AppConstants;
import backend.SocialSuitServer;

/**
 * What the tests share: the backend stand-in on the app's port, waiting for the main thread, and
 * pictures of screens.
 */
public final class TestSupport {
    private static SocialSuitServer server;

    private TestSupport() {
    }

    /**
     * Starts the backend stand-in once, on the port the app's base URL names; one started by hand
     * (see README) serves instead.
     */
    public static synchronized void server() throws Exception {
        if (server == null) {
            try {
                server = new SocialSuitServer(SocialSuitServer.DEFAULT_PORT);
                server.start();
            } catch (java.net.BindException alreadyRunning) {
                server = null;
            }
        }
    }

    /**
     * Creates the content providers the platform starts with the app (Robolectric starts none):
     * Picasso's and the process lifecycle's.
     */
    public static void startLibraryProviders() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, pkg + ".com.squareup.picasso");
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class, pkg + ".lifecycle-process");
        // FileProvider keeps the folders it resolved in a static map; each test has new folders.
        Map<?, ?> fileProviderRoots = field(androidx.core.content.FileProvider.class, "sCache");
        fileProviderRoots.clear();
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // Advances the main looper's clock too, so delayed posts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Writes a photo (left half red, right half blue) as edited.png in the app's Pictures folder
     * and points AppConstants at that folder, as the fixed device path is on a phone.
     */
    public static Bitmap writeEditedPhoto(int width, int height) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String dir = new AppUtils(app).getPicturesDirPath();
        AppConstants.editedFilePath = dir + AppConstants.editedFolder + ".png";
        AppConstants.autoErasePath = dir + AppConstants.autoEraseFolder + ".png";
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(photo).drawRect(width / 2f, 0, width, height, blue);
        try (FileOutputStream out = new FileOutputStream(AppConstants.editedFilePath)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    /** The same photo as a picked and cropped file, as the suit editor is opened on. */
    public static File writeCroppedPhoto() throws Exception {
        Bitmap photo = writeEditedPhoto(200, 300);
        File file = new File(new File(AppConstants.editedFilePath).getParent(), "cropped.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static Bitmap readEditedPhoto() {
        return BitmapFactory.decodeFile(AppConstants.editedFilePath);
    }

    /** Grants the storage and camera permissions the editors ask for. */
    public static void grantStorageAndCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Opens Dexter's permission screen if the activity asked for permissions, so the check completes. */
    public static void answerPermissionRequest(Activity activity) {
        Intent request = shadowOf(activity).peekNextStartedActivity();
        if (request != null && request.getComponent() != null
                && request.getComponent().getClassName().equals(DexterActivity.class.getName())) {
            shadowOf(activity).getNextStartedActivity();
            Robolectric.buildActivity(DexterActivity.class, request).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the cropper's own screen on the Intent the app launched it with, as a user would:
     * Gallery in its source question, the picture picked there, then the crop button. Returns the
     * result Intent the screen hands back.
     */
    public static Intent cropInCropper(Intent cropIntent, File picture) throws InterruptedException {
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        androidx.appcompat.app.AlertDialog source = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = source.getListView();
        int gallery = 1;
        assertEquals(cropper.getString(com.canhub.cropper.R.string.pick_image_gallery), choices.getItemAtPosition(gallery));
        choices.performItemClick(null, gallery, gallery);
        Intent pick = shadowOf(cropper).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        CropImageView view = cropper.findViewById(com.canhub.cropper.R.id.cropImageView);
        waitFor(() -> view.getWholeImageRect() != null);
        shadowOf(cropper).clickMenuItem(com.canhub.cropper.R.id.crop_image_menu_crop);
        waitFor(cropper::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        return shadowOf(cropper).getResultIntent();
    }

    /** Sends a one-finger drag from (x0, y0) to (x1, y1) to the view, in screen coordinates. */
    public static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0);
        MotionEvent move = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(move);
        view.dispatchTouchEvent(up);
    }

    /** Sends one tap at (x, y) to the view. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the list's row at the position, where it is drawn. */
    public static void tapRow(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        tap(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
    }

    /** Sends two quick taps at (x, y) to the view. */
    public static void doubleTap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 80, t + 80, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 80, t + 110, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The view drawn into a bitmap of its size. */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A private field of an object, for looking into what a screen holds. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
