package com.ixtavik.cutpasteerasebgchanger;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.Date;

import p2.f_2;
import p2.k_2;

import r2.a_2;

/**
 * Process lifecycle events trigger a show when the app comes to the foreground; activity callbacks
 * track which activity to show it on.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static String adUnitId = "abc";
    private final MyApplication myApplication;
    private a_2.a_3 loadCallback;
    private a_2 appOpenAd = null;

    public static boolean isShowingAd = false;
    private Activity currentActivity;
    private long loadTime = 0;


    public AppOpenManager(MyApplication myApplication) {
        this.myApplication = myApplication;
        // Overwrites the static default, so every instance uses the resource value.
        this.adUnitId = myApplication.getString(R.string.app_open_id);
        this.myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }



    private f_2 createAdRequest() {
        return new f_2.a_2().c();
    }


    public void loadAd() {
        // A cached ad younger than 4 hours blocks a new load; an older one is replaced.
        if (isAdAvailable()) {
            return;
        }

        loadCallback = new a_2.a_3() {
            @Override
            public void a(p2.l_2 loadAdError) {
                super.a(loadAdError);
                Log.d("AppOpenManager", "failed to load");
            }

            @Override
            public void b(a_2 ad) {
                onAdLoaded(ad);
            }

            public void onAdLoaded(final a_2 ad) {
                super.b(ad);

                appOpenAd = ad;
                // Stamps the load so isAdAvailable() can expire the ad.
                loadTime = (new Date()).getTime();
            }
        };

        f_2 request = createAdRequest();
        a_2.b(myApplication, adUnitId, request, 1, loadCallback);
    }

    /**
     * With numHours 4 the limit is 3600000 * 4 = 14400000 ms. An ad loaded 3h59m ago passes; one
     * loaded exactly 4h ago fails because the comparison is strict.
     */
    private boolean isLoadTimeValid(long numHours) {
        long dateDifference = (new Date()).getTime() - loadTime;
        long numMilliSecondsPerHour = 3600000;
        return dateDifference < (numMilliSecondsPerHour * numHours);
    }

    public boolean isAdAvailable() {
        // Check that the ad exists and was loaded within the last 4 hours.
        return appOpenAd != null && isLoadTimeValid(4);
    }

    public void showAdIfAvailable() {
        // isShowingAd is static so BackgroundActivity can wait on it before launching another
        // screen.
        if (!isShowingAd && isAdAvailable()) {
            Log.d("AppOpenManager", "Will show ad.");

            k_2 fullScreenContentCallback =
                new k_2() {
                    @Override
                    public void b() {
                        // After b() the shown ad is dropped and a new load starts, so a later
                        // foreground can have one ready.
                        appOpenAd = null;
                        isShowingAd = false;
                        loadAd();
                    }

                    @Override
                    public void c(p2.a_2 adError) {
                    }

                    @Override
                    public void e() {
                        isShowingAd = true;
                    }
                };
            appOpenAd.c(fullScreenContentCallback);
            appOpenAd.d(currentActivity);
        } else {
            Log.d("AppOpenManager", "Can not show ad.");
            // With nothing to show, a load is started for a later start event.
            loadAd();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Skips exactly one start after the picker returns; the flag is cleared so the following
        // start shows again.
        if(MainActivity.pickerLaunched) {
            MainActivity.pickerLaunched = false;
            return;
        }


        showAdIfAvailable();
        Log.d("AppOpenManager", "onStart");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared on destroy so a finished activity is not kept as the show target.
        currentActivity = null;
    }
}
