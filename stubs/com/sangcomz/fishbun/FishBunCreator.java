/* Stand-in for the FishBun image picker (not served by any registry here): it picks through the system picker; see README. */
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;

import java.util.ArrayList;

/** The picker's options; the look options are taken and left to the system picker. */
public class FishBunCreator {
    private final Activity activity;
    private int minCount = 1;
    private int maxCount = 10;
    private ArrayList<Uri> selected = new ArrayList<>();
    private String limitReachedText = "";
    private String nothingSelectedText = "";

    FishBunCreator(Activity activity) {
        this.activity = activity;
    }

    public FishBunCreator setImageAdapter(GlideAdapter adapter) {
        return this;
    }

    public FishBunCreator setMaxCount(int count) {
        maxCount = count;
        return this;
    }

    public FishBunCreator setMinCount(int count) {
        minCount = count;
        return this;
    }

    /**
     * This and the look setters below return without effect, unlike FishBun, which styles its own
     * album screen with them.
     */
    public FishBunCreator setPickerSpanCount(int count) {
        return this;
    }

    public FishBunCreator setActionBarColor(int color, int statusBarColor, boolean isStatusBarLight) {
        return this;
    }

    public FishBunCreator setActionBarTitleColor(int color) {
        return this;
    }

    public FishBunCreator setHomeAsUpIndicatorDrawable(Drawable drawable) {
        return this;
    }

    public FishBunCreator setButtonInAlbumActivity(boolean shown) {
        return this;
    }

    /**
     * Ignored here, though FishBun adds a camera entry to its picker page.
     */
    public FishBunCreator hasCameraInPickerPage(boolean shown) {
        return this;
    }

    public FishBunCreator setSelectedImages(ArrayList<Uri> images) {
        selected = images == null ? new ArrayList<>() : images;
        return this;
    }

    /**
     * Ignored here; when this is true, FishBun closes its picker by itself once the maximum is
     * reached.
     */
    public FishBunCreator setReachLimitAutomaticClose(boolean close) {
        return this;
    }

    public FishBunCreator setAllViewTitle(String title) {
        return this;
    }

    public FishBunCreator setActionBarTitle(String title) {
        return this;
    }

    public FishBunCreator textOnImagesSelectionLimitReached(String text) {
        limitReachedText = text;
        return this;
    }

    public FishBunCreator textOnNothingSelected(String text) {
        nothingSelectedText = text;
        return this;
    }

    /** Opens the picker; the activity gets the images in onActivityResult under FISHBUN_REQUEST_CODE. */
    public void startAlbum() {
        Intent intent = new Intent(activity, FishBunActivity.class)
                .putExtra(FishBunActivity.EXTRA_MIN, minCount)
                .putExtra(FishBunActivity.EXTRA_MAX, maxCount)
                .putParcelableArrayListExtra(FishBunActivity.EXTRA_SELECTED, selected)
                .putExtra(FishBunActivity.EXTRA_LIMIT_TEXT, limitReachedText)
                .putExtra(FishBunActivity.EXTRA_NOTHING_TEXT, nothingSelectedText);
        activity.startActivityForResult(intent, FishBun.FISHBUN_REQUEST_CODE);
    }
}
