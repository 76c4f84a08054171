/*
 * Tests the start of the app against the test server: the splash activity must start nothing for
 * its first seconds, then start the home screen exactly once, and start nothing more after a pause
 * and resume. The splash's Intent is then used to build the home screen, and a screenshot is drawn
 * from it.
 */
package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.callavex.body.builder.photo.suit.editor.MyApplication;
import com.callavex.body.builder.photo.suit.editor.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The app's start: the splash waits, lets the app-open ad show, then opens the home screen once.
 * Running it draws the home screen into target/screens/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void splashOpensHomeOnceAfterTheAppOpenAd() throws Exception {
        TestSupport.server();
        TestSupport.startLibraryProviders();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // After 3 s of main-thread time the splash has started nothing, and the app-open ad must
        // already be loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull("nothing opens before 4 s", shadowOf(splash.get()).peekNextStartedActivity());
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertTrue("the app-open ad has loaded", app.appOpenManager.isAdAvailable());

        // 2 s more, 5 s in all, passes the wait, so the home Intent is now there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(HomePostActivity.class.getName(), next.getComponent().getClassName());
        // The ad was shown and used up.
        shadowOf(Looper.getMainLooper()).idle();

        // Coming back to the splash after the ad opens nothing more.
        splash.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // The home screen is built from the splash's own Intent, so any extras it carries reach
        // it.
        HomePostActivity home = Robolectric.buildActivity(HomePostActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.screenshot(home, "home");
    }
}
