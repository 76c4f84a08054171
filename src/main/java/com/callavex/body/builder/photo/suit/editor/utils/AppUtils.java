package com.callavex.body.builder.photo.suit.editor.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.orm.SugarRecord;
import com.callavex.body.builder.photo.suit.editor.MyApplication;
import com.callavex.body.builder.photo.suit.editor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import api.SocialSuitApi;
import app.config.AppConstants;
import bbpdbmodel.UserDetail;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The helpers every screen shares: the backend client, the loading dialog, messages, files,
 * preferences and the reward unlocks.
 */
public class AppUtils {

    /**
     * The app signature sent as the Authorization header of every backend call.
     */
    public static String signature;

    /**
     * A reward unlock lasts this long after the last unlock of its kind.
     */
    static final long UNLOCK_MILLIS = TimeUnit.HOURS.toMillis(24);
    static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    static final String ART_PREF_NAME = "art_pref";
    private static final String SETTINGS_PREF_NAME = "settings_pref";
    private static final String FEED_VIEW_KEY = "feed_view";
    private static final String POST_NOTIFICATION_KEY = "post_notification";
    /**
     * The suit shown when the suit editor opens (and the one before it), the brush selected when
     * the magic brush opens and the first art effect need no reward.
     */
    private static final int FREE_SUITS = 2;
    private static final int FREE_BRUSHES = 1;
    private static final String FREE_ART_ID = "1";

    private final Context context;
    public final SocialSuitApi apiService;
    public final FirebaseAuth auth;
    /**
     * The loading dialog shown last; null before the first.
     */
    public ProgressDialog progressDialog;

    public AppUtils(Context context) {
        this.context = context;
        if (!isValidString(signature)) {
            signature = getAppSignature();
        }
        // Answers are handed to the main thread, as Retrofit does by itself on a device.
        apiService = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.base_url))
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SocialSuitApi.class);
        auth = FirebaseAuth.getInstance();
    }

    public static boolean isValidString(String value) {
        return value != null && !value.trim().isEmpty() && !value.equalsIgnoreCase("null");
    }

    public static boolean isEmptyString(String value) {
        return !isValidString(value);
    }

    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * An anchored adaptive banner as wide as the screen.
     */
    public static AdSize getAdSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int widthDp = (int) (metrics.widthPixels / metrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp);
    }

    /**
     * A count in short form: 999, 1.2K, 3.4M, 1B.
     */
    public static String formatSize(long count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        String[] units = {"K", "M", "B", "T"};
        double value = count;
        int unit = -1;
        while (value >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        double truncated = Math.floor(value * 10) / 10;
        String number = truncated == Math.floor(truncated) ? String.valueOf((long) truncated) : String.valueOf(truncated);
        return number + units[unit];
    }

    public static String getRemoteConfig(String key) {
        return MyApplication.remoteConfig == null ? "" : MyApplication.remoteConfig.getString(key);
    }

    public static boolean isFeedViewEnabled(Context context) {
        return settings(context).getBoolean(FEED_VIEW_KEY, true);
    }

    public static void setFeedViewEnabled(Context context, boolean enabled) {
        settings(context).edit().putBoolean(FEED_VIEW_KEY, enabled).apply();
    }

    public static boolean isPostNotificationEnabled(Context context) {
        return settings(context).getBoolean(POST_NOTIFICATION_KEY, true);
    }

    public static void setPostNotificationEnabled(Context context, boolean enabled) {
        settings(context).edit().putBoolean(POST_NOTIFICATION_KEY, enabled).apply();
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(SETTINGS_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The view drawn into a bitmap of its own size.
     */
    public static Bitmap getViewBitmap(View view) {
        return drawView(view, view.getWidth(), view.getHeight());
    }

    private static Bitmap drawView(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A file path for the picked Uri: its own path for a file, the media store's path for media,
     * else a copy in the cache folder.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (isValidString(path) && new File(path).exists()) {
                    return path;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        File copy = new File(context.getCacheDir(), "picked_" + System.nanoTime());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return copy.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The SHA-1 of the installed app's signing certificate, Base64. Where the package carries no
     * certificate (an unsigned test install) the installed package itself is hashed instead.
     */
    public String getAppSignature() {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            if (info.signatures != null && info.signatures.length > 0) {
                for (Signature sign : info.signatures) {
                    digest.update(sign.toByteArray());
                }
            } else {
                digest.update((info.packageName + info.firstInstallTime + info.applicationInfo.sourceDir).getBytes("UTF-8"));
            }
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public void showToast(String message) {
        runOnMain(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    public void showSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Shows the loading dialog with the message; callable from any thread. A dialog that is not
     * showing is replaced by a new one, so a dismiss listener set on it serves that one wait.
     */
    public void showLoadingDialog(String message) {
        runOnMain(() -> {
            if (!(context instanceof Activity) || isFinishing()) {
                return;
            }
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
            }
            progressDialog.setMessage(message);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        });
    }

    /**
     * Closes the loading dialog if it shows; callable from any thread.
     */
    public void dismissProgressDialog() {
        runOnMain(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });
    }

    private boolean isFinishing() {
        return context instanceof Activity && ((Activity) context).isFinishing();
    }

    private static void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && view != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public String getCurrentDateTime() {
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(new Date());
    }

    /**
     * Logs the opened screen to Analytics.
     */
    public void logModuleEvent(String moduleName) {
        if (MyApplication.analytics != null) {
            Bundle params = new Bundle();
            params.putString("module", moduleName);
            MyApplication.analytics.logEvent("screen_open", params);
        }
    }

    /**
     * The signed-in user, or null when nobody is signed in.
     */
    public UserDetail getUserDetail() {
        try {
            List<UserDetail> users = SugarRecord.listAll(UserDetail.class);
            return users.isEmpty() ? null : users.get(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean hasUserDetail() {
        return getUserDetail() != null;
    }

    /**
     * The app's external Pictures folder, which holds edited.png and auto_erase.png, ending in a
     * separator: the final editor appends file names to it.
     */
    public String getPicturesDirPath() {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * The folder the final editor saves its pictures in, ending in a separator.
     */
    public String getAppDirPath() {
        return getPicturesDirPath();
    }

    /**
     * The saved pictures in the folder; the editor's working files are not among them.
     */
    public ArrayList<String> getImagePaths(String dir) {
        ArrayList<String> paths = new ArrayList<>();
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return paths;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            boolean image = name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg");
            boolean working = name.startsWith(AppConstants.editedFolder + ".") || name.startsWith(AppConstants.autoEraseFolder + ".");
            if (file.isFile() && image && !working) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * The paths newest first.
     */
    public ArrayList<String> sortImagePaths(ArrayList<String> paths) {
        ArrayList<String> sorted = new ArrayList<>(paths);
        Collections.sort(sorted, (a, b) -> Long.compare(new File(b).lastModified(), new File(a).lastModified()));
        return sorted;
    }

    /**
     * Writes the image at srcPath as a JPEG named baseName in the cache folder, at most 1280
     * pixels on its longer side. Returns the new path, or "" when the image can't be read or
     * written.
     */
    public String compressAndSaveImage(String srcPath, String baseName) {
        try {
            Bitmap source = BitmapFactory.decodeFile(srcPath);
            if (source == null) {
                return "";
            }
            float scale = Math.min(1f, 1280f / Math.max(source.getWidth(), source.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)), true);
            File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            File out = new File(dir, baseName + ".jpg");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            }
            return out.getAbsolutePath();
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The view drawn into a bitmap of the given size.
     */
    public Bitmap captureViewBitmap(View view, int width, int height) {
        return drawView(view, width, height);
    }

    /**
     * The drawables whose names start with the prefix, ordered by the number their names end in.
     */
    public ArrayList<Integer> getResourceIdList(String namePrefix) {
        List<Object[]> found = new ArrayList<>();
        Pattern number = Pattern.compile("(\\d+)$");
        for (java.lang.reflect.Field field : R.drawable.class.getFields()) {
            if (field.getName().startsWith(namePrefix)) {
                try {
                    Matcher matcher = number.matcher(field.getName());
                    long order = matcher.find() ? Long.parseLong(matcher.group(1)) : Long.MAX_VALUE;
                    found.add(new Object[]{order, field.getName(), field.getInt(null)});
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        Collections.sort(found, (a, b) -> ((Long) a[0]).equals(b[0])
                ? ((String) a[1]).compareTo((String) b[1]) : Long.compare((Long) a[0], (Long) b[0]));
        ArrayList<Integer> ids = new ArrayList<>();
        for (Object[] entry : found) {
            ids.add((Integer) entry[2]);
        }
        return ids;
    }

    /**
     * The privacy policy as HTML.
     */
    public String getPrivacyText() {
        return context.getString(R.string.privacy_policy_text);
    }

    /**
     * Puts the native ad's headline, call to action and icon into the views of the ad layout.
     */
    public void populateNativeAd(NativeAd nativeAd, NativeAdView adView) {
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAd);
    }

    /**
     * Drops the suit, brush and art unlocks whose last unlock is older than UNLOCK_MILLIS.
     */
    public void clearExpiredPreferences() {
        for (String name : new String[]{AppConstants.suitPrefName, AppConstants.magicBrushName, ART_PREF_NAME}) {
            SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            if (readUnlocks(prefs, name).isEmpty()) {
                prefs.edit().remove(name).apply();
            }
        }
    }

    public boolean isSuitAccessible(int index) {
        return index < FREE_SUITS || isUnlocked(AppConstants.suitPrefName, String.valueOf(index));
    }

    public boolean isBrushAccessible(int index) {
        return index < FREE_BRUSHES || isUnlocked(AppConstants.magicBrushName, String.valueOf(index));
    }

    public void unlockBrush(int index) {
        unlock(AppConstants.magicBrushName, String.valueOf(index));
    }

    public boolean isArtAccessible(String id) {
        return FREE_ART_ID.equals(id) || isArtUnlockedInDb(id);
    }

    public void unlockArt(String id) {
        unlock(ART_PREF_NAME, id);
    }

    /**
     * Whether a reward has unlocked the effect, free ones aside.
     */
    public boolean isArtUnlockedInDb(String id) {
        return isUnlocked(ART_PREF_NAME, id);
    }

    private boolean isUnlocked(String name, String item) {
        return readUnlocks(context.getSharedPreferences(name, Context.MODE_PRIVATE), name).contains(item);
    }

    /**
     * Adds the item to the stored "a#b#c,<date time>" value and stamps it now, as the suit editor
     * writes its unlocks.
     */
    private void unlock(String name, String item) {
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        List<String> items = readUnlocks(prefs, name);
        items.add(item);
        prefs.edit().putString(name, TextUtils.join("#", items) + "," + getCurrentDateTime()).apply();
    }

    /**
     * The unlocked items stored under the name, none once the stamp is older than UNLOCK_MILLIS
     * or can't be read.
     */
    private List<String> readUnlocks(SharedPreferences prefs, String name) {
        List<String> items = new ArrayList<>();
        String value = prefs.getString(name, "");
        if (value == null || value.isEmpty()) {
            return items;
        }
        String[] split = value.split(",");
        if (split.length < 2) {
            return items;
        }
        try {
            Date stamp = new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).parse(split[1]);
            if (stamp == null || System.currentTimeMillis() - stamp.getTime() > UNLOCK_MILLIS) {
                return items;
            }
        } catch (ParseException e) {
            return items;
        }
        for (String item : split[0].split("#")) {
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }
}
