/*
 * Holds app-wide values as public static fields: a site address, storage permissions, folder and
 * file names, preference names, ad settings and path holders. None of them is final, so any class
 * can reassign one and every later reader sees the new value.
 */
package app.config;

import android.Manifest;

public class AppConstants {
    public static String websiteUrl = "https://www.studio.example";
    public static String pendingPath = "";
    public static String selectedPath;
    /**
     * Both storage permissions in one array, in the form that a runtime permission request takes.
     */
    public static String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    public static String stickerFolder = "sticker";
    public static String emojiFolder = "emoji";

    public static String editedFolder = "edited";
    public static String autoEraseFolder = "auto_erase";
    /**
     * Absolute path made from a fixed Pictures directory plus the folder name and ".png", so it
     * ends in "edited.png"; autoErasePath below follows the same pattern.
     */
    public static String editedFilePath = "/storage/emulated/0/Android/data/com.callavex.body.builder.photo.suit.editor/files/Pictures/" + editedFolder + ".png";
    public static String autoErasePath = "/storage/emulated/0/Android/data/com.callavex.body.builder.photo.suit.editor/files/Pictures/" + autoEraseFolder + ".png";

    public static String hueName = "hue";
    public static String toonName = "toon";
    public static String magicBrushName = "magicBrush";
    public static String autoEraseName = "auto_erase";
    public static String suitPrefName = "suit_pref";
    public static String termsPrefName = "terms_pref";
    /**
     * The banner ad's entry in a feed list, told apart by identity; an Object, so it is one boxed
     * Integer.
     */
    public static Object bannerAdItem = 1001;
    public static int adsPerPage = 1;
    public static String lastSavedPath = "";
}
