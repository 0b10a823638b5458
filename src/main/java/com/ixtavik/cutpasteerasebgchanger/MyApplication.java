/*
 * Starts the Mobile Ads SDK when the app process is created, then creates the AppOpenManager and
 * keeps it in a field for the application's lifetime.
 */
package com.ixtavik.cutpasteerasebgchanger;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MyApplication extends Application {
    private AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The completion callback is empty, so the manager is created without waiting for
        // initialization.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        appOpenManager = new AppOpenManager(this);

    }
}
