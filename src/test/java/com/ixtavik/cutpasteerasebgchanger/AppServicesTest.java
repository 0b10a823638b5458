/*
 * Drives the app's ad and reminder code under Robolectric and checks it from outside. It reads
 * MyApplication's private AppOpenManager by reflection, feeds a fake loaded ad through the
 * manager's private load callback, and counts the manager's log lines to see which onStart branch
 * ran. The static flags MainActivity.pickerLaunched and AppOpenManager.isShowingAd are shared with
 * the app, so each test sets them before it acts. The banner test needs a visible activity and an
 * idled main looper before the ad view has a height. The reminder test relies on constructing
 * PhotoEditorUtils to schedule the alarm that it then fires twice.
 */
package com.ixtavik.cutpasteerasebgchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.ixtavik.cutpasteerasebgchanger.extra.PhotoEditorUtils;
import com.ixtavik.cutpasteerasebgchanger.extra.PhotoNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Ads (app-open, banner, interstitial) with the no-fill stand-in, and the daily reminder. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * The application under test, cast so that its private appOpenManager field can be read.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /**
     * Returns the AppOpenManager the application holds, so the tests act on the instance that
     * receives the process lifecycle events.
     */
    private AppOpenManager manager() throws Exception {
        return (AppOpenManager) field(MyApplication.class, "appOpenManager").get(app);
    }

    /**
     * Reflection helper that opens a private field for reading and writing; getDeclaredField finds
     * only fields declared on c itself, not inherited ones.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Counts entries under the AppOpenManager tag whose message equals msg exactly. Calling
     * ShadowLog.clear() before an action keeps earlier entries out of the count.
     */
    private static long appOpenLogs(String msg) {
        return ShadowLog.getLogsForTag("AppOpenManager").stream().filter(l -> l.msg.equals(msg)).count();
    }

    /** The process coming to the foreground makes the app's AppOpenManager ask for an ad; no fill leaves nothing to show. */
    @Test
    public void foregroundLoadsAppOpenAdAndNoFillShowsNothing() throws Exception {
        // Runs the androidx startup initializers so that ProcessLifecycleOwner is wired to the
        // application before its lifecycle is driven.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        MainActivity.pickerLaunched = false;
        AppOpenManager.isShowingAd = false;
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The process is first put in CREATED and the log is cleared, so the move to STARTED below
        // is a fresh start event that logs only its own lines.
        process.setCurrentState(Lifecycle.State.CREATED);
        ShadowLog.clear();
        process.setCurrentState(Lifecycle.State.STARTED);
        // The show attempt is logged at once on the start, while the load failure is only logged
        // after the main looper runs its queued work.
        assertTrue(appOpenLogs("Can not show ad.") > 0);
        ShadowLooper.idleMainLooper();
        assertTrue(appOpenLogs("failed to load") > 0);
        assertFalse(manager().isAdAvailable());
        assertFalse(AppOpenManager.isShowingAd);
    }

    /** AppOpenManager rules: the picker flag skips exactly one start; a loaded ad shows on the current activity only while younger than 4 hours. */
    @Test
    public void pickerSkipsOneStartAndAdsExpireAfterFourHours() throws Exception {
        AppOpenManager manager = manager();
        Activity current = Robolectric.buildActivity(PhotoPreviewActivity.class).setup().get();
        // With the flag set, the first start is expected to clear it and log nothing; the second
        // start, with the flag now false, logs one failed show.
        MainActivity.pickerLaunched = true;
        ShadowLog.clear();
        manager.onStart();
        assertFalse(MainActivity.pickerLaunched);
        assertEquals(0, appOpenLogs("Can not show ad."));
        manager.onStart();
        assertEquals(1, appOpenLogs("Can not show ad."));

        List<Activity> shownOn = new ArrayList<>();
        // Fake ad that records the activity it is shown on, so the test can check that the ad goes
        // to the current foreground activity.
        AppOpenAd ad = new AppOpenAd() {
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            }

            public void show(Activity activity) {
                shownOn.add(activity);
            }
        };
        ((AppOpenAd.AppOpenAdLoadCallback) field(AppOpenManager.class, "loadCallback").get(manager)).onAdLoaded(ad);
        // Feeding the fake through the manager's own load callback makes it available as if a real
        // load had finished.
        assertTrue(manager.isAdAvailable());
        Field loadTime = field(AppOpenManager.class, "loadTime");
        // Back-dates the load to 4 hours less one minute: 14,400,000 - 60,000 = 14,340,000 ms old.
        // That is still inside the limit, so the next start shows the ad once.
        loadTime.set(manager, System.currentTimeMillis() - 4 * 3600000L + 60000);
        // The static flag is cleared before the start that is expected to show the ad.
        AppOpenManager.isShowingAd = false;
        manager.onStart();
        assertEquals(1, shownOn.size());
        assertSame(current, shownOn.get(0));
        // At exactly 14,400,000 ms old the ad counts as expired, so the following start shows
        // nothing and the list stays at one entry.
        loadTime.set(manager, System.currentTimeMillis() - 4 * 3600000L);
        assertFalse(manager.isAdAvailable());
        manager.onStart();
        assertEquals(1, shownOn.size());
    }

    /** A screen's banner sits in ad_view_container at the banner's height; with no interstitial, back still opens My Photos. */
    @Test
    public void bannerLoadsAndNoInterstitialStillLeavesPreview() {
        // The intent points at a file that does not exist; the test only needs the screen to build
        // its banner and to handle back.
        Intent intent = new Intent(app, PhotoPreviewActivity.class).putExtra("photo", "/nonexistent.png").putExtra("flag", true);
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().visible().get();
        // Idling lets the banner's queued load and layout run before its height is read.
        ShadowLooper.idleMainLooper();
        FrameLayout container = preview.findViewById(R.id.ad_view_container);
        assertTrue(container.getChildAt(0) instanceof AdView);
        // The expected banner height is 50 dp in pixels, rounded; at density 2.625, for example,
        // 131.25 becomes 131.
        assertEquals(Math.round(50 * preview.getResources().getDisplayMetrics().density), container.getChildAt(0).getHeight());

        // With no interstitial loaded, back is still expected to start MyPhotosActivity and finish
        // this screen.
        preview.onBackPressed();
        assertEquals(MyPhotosActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preview.isFinishing());
    }

    /** A daily 9:00 alarm for PhotoNotification; the set flag suppresses exactly one post, the next posts notification 101. */
    @Test
    public void dailyReminderAlarmPostsNotificationAfterOneSuppressed() {
        // Constructing PhotoEditorUtils is what schedules the daily alarm checked below.
        new PhotoEditorUtils(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        // Minute and second are never negative, so a zero sum means both are zero and the alarm
        // fires at 9:00:00.
        assertEquals(0, at.get(Calendar.MINUTE) + at.get(Calendar.SECOND));
        assertEquals(PhotoNotification.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first firing is expected to post nothing and to clear the flag read by
        // getNotification, so the second firing posts notification 101.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(101));
        assertFalse(PhotoEditorUtils.getNotification());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        Notification posted = shadowOf(nm).getNotification(101);
        // The posted notification is titled with the app name.
        assertEquals(app.getString(R.string.app_name), posted.extras.getString(Notification.EXTRA_TITLE));
    }
}
