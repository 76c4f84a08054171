/*
 * Sets up process-wide services when the app starts: the Mobile Ads SDK, the app-open ad manager,
 * a test-device ad request configuration, Remote Config with in-app defaults, the Sugar ORM
 * context and Firebase Analytics. It extends SugarApp and installs MultiDex when the base context
 * is attached, before onCreate runs. Remote Config and Analytics are kept in static fields so
 * other code can reach them once onCreate has run.
 */
package com.callavex.body.builder.photo.suit.editor;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.orm.SugarApp;
import com.orm.SugarContext;
import com.callavex.body.builder.photo.suit.editor.appopenad.AppOpenManager;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends SugarApp {
    public static FirebaseRemoteConfig remoteConfig;

    public static FirebaseAnalytics analytics;
    public AppOpenManager appOpenManager;

    /**
     * Settings are the builder defaults. Defaults from remote_config_defaults are registered
     * before fetching, so lookups return values before the first fetch completes. fetchAndActivate
     * runs asynchronously and reports to onRemoteConfigFetched.
     */
    private void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);

        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> onRemoteConfigFetched(task));
    }

    /**
     * getResult is read only after isSuccessful, because a failed Task throws from getResult. A
     * true result means newly fetched values were activated.
     */
    private static void onRemoteConfigFetched(Task<Boolean> task) {
        if (task.isSuccessful()) {
            if (task.getResult() != null) {
                boolean updated = task.getResult();
            }
        }
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {
        // MobileAds initialized.
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext, once the base context exists, so classes in
        // secondary dex files can load before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MobileAds.initialize(this, status -> onAdsInitialized(status));
        // The constructor registers for activity and process lifecycle events, so it is created in
        // onCreate to see the first activity start.
        appOpenManager = new AppOpenManager(this);

        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("E571CEB797D2E37324C97ACABCBCA352");
        testDeviceIds.add("93968E96512AF388458D314FC7F0E5D8");
        testDeviceIds.add("D2634ACDD4780B5710876E34312E47B4");
        testDeviceIds.add("6C7A63888B87D247A2B78A3907127376");
        testDeviceIds.add("02E2620623D7F7BC12BF609388751BC1");
        // The ad SDK serves test ads to requests from the listed devices.
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        initRemoteConfig();

        SugarContext.init(this);

        analytics = FirebaseAnalytics.getInstance(this);
    }
}
