package com.callavex.body.builder.photo.suit.editor.bbpactivities;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.callavex.body.builder.photo.suit.editor.MyApplication;

/**
 * Waits 4 seconds, lets the application show its app-open ad, then opens HomePostActivity.
 */
public class SplashActivity extends AppCompatActivity {

    // Cleared in onPause and onDestroy.
    private Handler handler;
    /**
     * Not final, so onDestroy can drop the reference.
     */
    private Runnable launchRunnable = this::proceedAfterAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        scheduleLaunch();
    }

    // Proceeds after a fixed delay.
    private void scheduleLaunch() {
        handler.postDelayed(launchRunnable, 4_000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null handler means onPause ran and cancelled the delay. The first resume after
        // onCreate still has a handler and keeps waiting. Once the launch has run, the runnable
        // is gone, so a resume after the app-open ad does not launch again.
        if (handler == null && launchRunnable != null) {
            // The pending launch was cancelled in onPause; proceed directly.
            proceedAfterAd();
        }
    }

    // Lets the application show its ad first, then opens the home screen.
    private void proceedAfterAd() {
        launchRunnable = null;
        Application app = getApplication();
        // Any other Application type skips the ad step.
        if (!(app instanceof MyApplication)) {
            openHomeActivity();
            return;
        }

        ((MyApplication) app).appOpenManager.showAdIfAvailable(this::openHomeActivity);
    }

    private void openHomeActivity() {
        startActivity(new Intent(SplashActivity.this, HomePostActivity.class));
        // The splash finishes 1 second after launching home, on a new Handler that onPause does
        // not cancel.
        new Handler(Looper.getMainLooper()).postDelayed(this::finishOnUiThread, 1000);
    }

    private void finishOnUiThread() {
        runOnUiThread(this::finish);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancel the pending launch.
        if (handler != null) {
            handler.removeCallbacks(launchRunnable);
            // Setting it to null is the marker that onResume checks.
            handler = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(launchRunnable);
            handler = null;
        }
        launchRunnable = null;
    }
}
