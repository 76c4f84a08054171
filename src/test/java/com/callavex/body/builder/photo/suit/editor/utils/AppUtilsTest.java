/*
 * Robolectric checks of AppUtils against the test application's context: the app signature set on
 * construction, the timed suit unlocks kept in the suit preferences and cleared once expired,
 * brush and art unlocks, and the shortening of counts. Each test starts from a fresh AppUtils
 * whose static signature was reset first.
 */
package com.callavex.body.builder.photo.suit.editor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.config.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private Context context;
    private AppUtils appUtils;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clearing the static field first means the signature check can only pass if the
        // constructor itself sets it, not an earlier test.
        AppUtils.signature = null;
        appUtils = new AppUtils(context);
    }

    /**
     * Formats a moment millisAgo before now in AppUtils' own pattern with Locale.US, so AppUtils
     * can parse the stamp back when it checks expiry.
     */
    private static String stamp(long millisAgo) {
        return new SimpleDateFormat(AppUtils.DATE_TIME_PATTERN, Locale.US).format(new Date(System.currentTimeMillis() - millisAgo));
    }

    /**
     * The suit unlocks are stored under a key that has the same name as the preferences file.
     */
    private SharedPreferences suitPrefs() {
        return context.getSharedPreferences(AppConstants.suitPrefName, Context.MODE_PRIVATE);
    }

    @Test
    public void constructionSetsTheSignatureFromTheInstalledApp() {
        assertTrue(AppUtils.isValidString(AppUtils.signature));
        assertEquals(appUtils.getAppSignature(), AppUtils.signature);
    }

    @Test
    public void suitUnlocksWrittenBySuitEditorAreReadBack() {
        // The suit editor writes "i#j,<date time>".
        suitPrefs().edit().putString(AppConstants.suitPrefName, "3#5," + appUtils.getCurrentDateTime()).apply();
        assertTrue(appUtils.isSuitAccessible(3));
        assertTrue(appUtils.isSuitAccessible(5));
        assertFalse(appUtils.isSuitAccessible(4));
        assertTrue("the suit the editor opens with is free", appUtils.isSuitAccessible(1));
    }

    @Test
    public void expiredUnlocksAreLockedAndCleared() {
        // The stamp is one minute (60_000 ms) older than the unlock window, so suit 7 counts as
        // expired.
        suitPrefs().edit().putString(AppConstants.suitPrefName, "7," + stamp(AppUtils.UNLOCK_MILLIS + 60_000)).apply();
        assertFalse(appUtils.isSuitAccessible(7));
        appUtils.clearExpiredPreferences();
        // Clearing removes the whole entry, not just the expired suit, so the key reads back as
        // null.
        assertNull(suitPrefs().getString(AppConstants.suitPrefName, null));
    }

    @Test
    public void brushAndArtUnlocksAddUpAndStayFresh() {
        assertFalse(appUtils.isBrushAccessible(4));
        appUtils.unlockBrush(4);
        appUtils.unlockBrush(9);
        assertTrue(appUtils.isBrushAccessible(4));
        assertTrue(appUtils.isBrushAccessible(9));
        // Brush 0 was never unlocked, yet it is accessible.
        assertTrue(appUtils.isBrushAccessible(0));

        assertFalse(appUtils.isArtUnlockedInDb("2"));
        appUtils.unlockArt("2");
        assertTrue(appUtils.isArtUnlockedInDb("2"));
        assertTrue(appUtils.isArtAccessible("2"));
        // An art unlock stays accessible after expired preferences are cleared.
        appUtils.clearExpiredPreferences();
        assertTrue(appUtils.isArtAccessible("2"));
    }

    @Test
    public void countsAreShortened() {
        assertEquals("999", AppUtils.formatSize(999));
        // 1250 becomes "1.2K" with one decimal, while the whole value 3,000,000 becomes "3M" with
        // no decimal.
        assertEquals("1.2K", AppUtils.formatSize(1250));
        assertEquals("3M", AppUtils.formatSize(3_000_000));
    }
}
