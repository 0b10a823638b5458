/*
 * Loads a full-screen app-open ad and shows it when the whole app returns to the foreground. It
 * registers for per-activity callbacks, which track the activity to show the ad on. It also
 * observes process lifecycle events, and their ON_START calls showAdIfAvailable. A loaded ad
 * counts as usable for under four hours. After the ad is dismissed, the reference is cleared and a
 * new load begins. The static isShowingAd flag lets other screens wait while an ad covers them.
 */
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * The constructor replaces this with the app-open ad unit from string resources, so every load
     * uses the resource value.
     */
    private static String adUnitId = "abc";
    private final MyApplication myApplication;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private AppOpenAd appOpenAd = null;

    /**
     * Becomes true only once the ad is actually on screen and goes back to false on dismissal.
     * BackgroundActivity polls it before starting its crop screen.
     */
    public static boolean isShowingAd = false;
    private Activity currentActivity;
    /**
     * Epoch milliseconds of the last successful load. isAdAvailable checks appOpenAd for null
     * first, so the initial 0 never makes a missing ad look fresh.
     */
    private long loadTime = 0;


    public AppOpenManager(MyApplication myApplication) {
        this.myApplication = myApplication;
        this.adUnitId = myApplication.getString(R.string.app_open_id);
        // Registering here tracks currentActivity from construction on. The observer added next
        // delivers the process-wide ON_START.
        this.myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }



    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }


    /**
     * Returns at once while a fresh ad is held, so repeated calls don't start duplicate requests.
     * On success the callback stores the ad and stamps loadTime. On failure it only logs and
     * leaves appOpenAd unchanged.
     */
    public void loadAd() {
        if (isAdAvailable()) {
            return;
        }

        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.d("AppOpenManager", "failed to load");
            }

            @Override
            public void onAdLoaded(final AppOpenAd ad) {
                super.onAdLoaded(ad);

                appOpenAd = ad;
                loadTime = (new Date()).getTime();
            }
        };

        AdRequest request = createAdRequest();
        AppOpenAd.load(myApplication, adUnitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    /**
     * Age check in milliseconds. With numHours 4 the limit is 3,600,000 × 4 = 14,400,000, so an ad
     * loaded 14,399,999 ms ago is valid and one loaded exactly 14,400,000 ms ago is not.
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

    /**
     * Shows the held ad on currentActivity when none is already showing and a fresh one exists.
     * Otherwise it logs and requests a load for the next chance.
     */
    public void showAdIfAvailable() {
        if (!isShowingAd && isAdAvailable()) {
            Log.d("AppOpenManager", "Will show ad.");

            FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // After this the shown ad is dropped and a new load starts, so a later
                        // foreground can have one ready.
                        appOpenAd = null;
                        isShowingAd = false;
                        loadAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        isShowingAd = true;
                    }
                };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            // currentActivity is set by the activity callbacks below and becomes null after any
            // activity is destroyed.
            appOpenAd.show(currentActivity);
        } else {
            Log.d("AppOpenManager", "Can not show ad.");
            loadAd();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // A set pickerLaunched flag skips the ad for this one foreground. The flag is cleared so
        // the next start behaves normally.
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
        // Clears the reference when any activity is destroyed, not only the tracked one, so a
        // destroyed activity is never kept.
        currentActivity = null;
    }
}
