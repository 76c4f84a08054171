package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.callavex.body.builder.photo.suit.editor.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.config.AppConstants;

/**
 * Opens the home screen as a returning user would, with the terms already accepted.
 */
final class HomeSupport {

    private static ActivityController<HomePostActivity> controller;

    private HomeSupport() {
    }

    /** The home screen's fragment of the type, sheets and feed pages included, or null. */
    static <T extends Fragment> T fragment(HomePostActivity home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    static HomePostActivity openHome() {
        TestSupport.startLibraryProviders();
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.termsPrefName, Context.MODE_PRIVATE)
                .edit().putBoolean(AppConstants.termsPrefName, true).commit();
        controller = Robolectric.buildActivity(HomePostActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Recreates the last home screen opened, as the system does on a configuration change. */
    static HomePostActivity recreateHome() {
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
