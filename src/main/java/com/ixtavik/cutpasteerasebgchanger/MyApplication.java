package com.ixtavik.cutpasteerasebgchanger;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;

import v2.b_2;
import v2.c_2;

public class MyApplication extends Application {
    private AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, before AppOpenManager is built. The completion callback ignores
        // the status.
        MobileAds.a(this, new c_2() {
            @Override
            public void a(b_2 initializationStatus) {

            }
        });
        appOpenManager = new AppOpenManager(this);

    }
}
