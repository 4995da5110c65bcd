/*
 * Starts app-wide services at process start and tracks whether any activity is visible. onCreate
 * sets the static context first, then sets up crash reporting, notification channels on Oreo and
 * later, the date library, the database and a connectivity receiver, and starts server refreshes
 * whose results are ignored. TBActivity reports each resume and pause here. A pause schedules a
 * delayed check, and a resume within that delay cancels it, so moving between activities is not
 * taken as leaving the app. Real foreground and background changes toggle the audio player and
 * send a local broadcast.
 */
package com.au.talrevio.tiqbiz;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import io.fabric.sdk.android.Fabric;

import com.jakewharton.threetenabp.AndroidThreeTen;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.AndroidHelper;
import com.au.talrevio.tiqbiz.helpers.AudioPlayerHelper;
import com.au.talrevio.tiqbiz.helpers.NotificationHelper;
import com.au.talrevio.tiqbiz.model.dao.DatabaseHelper;
import com.au.talrevio.tiqbiz.model.managers.CountryLanguageManager;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

public class TBApplication extends Application
{
    /**
     * Milliseconds, as postDelayed expects; this is how long the next activity has to resume after
     * the previous one pauses before the app counts as backgrounded.
     */
    private static final long APP_LIFECYCLE_CHECK_DELAY = 500;

    /**
     * Assigned in onCreate; getAppContext returns null if called before that.
     */
    private static Context context;


    public static final String APPLICATION_RESUMED_NOTIF = "Application.lifecycle.resumed";
    public static final String APPLICATION_IN_BACKGROUND_NOTIF = "Application.lifecycle.in_background";

    /**
     * Starts false so that the first resume after launch counts as entering the foreground and
     * sends the resumed broadcast.
     */
    private boolean appInForeground = false;
    private boolean appPaused = true;
    private Handler applicationLifecycleHandler = new Handler();
    private Runnable checkApplicationLifecycleRunnable;


    public static Context getAppContext()
    {
        return TBApplication.context;
    }

    public boolean isAppPaused()
    {
        return this.appPaused;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set before the rest of onCreate because later calls here, and both lifecycle broadcasts,
        // use this static context.
        TBApplication.context = getApplicationContext();

        CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
        Fabric.with(this, new Crashlytics.Builder().core(core).build());

        if (AndroidHelper.deviceAtLeastOreo())
        {
            NotificationHelper.initialiseNotificationChannels(this);
        }

        AndroidThreeTen.init(this);

        DatabaseHelper.configure(TBApplication.context);
        // Registered on the Application, so the receiver lives as long as the process rather than
        // any one activity.
        registerReceiver(new com.au.talrevio.tiqbiz.networking.NetworkConnectionChangedReceiver(), new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        CountryLanguageManager.updateFromServer(TBApplication.context, (result, isFinal) -> {
            // no need to do anything
        });

        UserManager.updateTimeZoneIfRequired(this);

        AnalyticsHelper.initialize(this);
    }




    // MARK: - Listen for activity lifecycle changes so we can determine when it goes into the background

    public void onActivityResumed(Activity activity)
    {
        this.appPaused = false;
        // True only on the first resume after a background transition; resumes that come from
        // switching between activities leave this false.
        boolean justEnteredForeground = this.appInForeground == false;
        this.appInForeground = true;

        // Cancels a background check still pending from the last pause, so a pause followed
        // quickly by a resume never reports the app as backgrounded.
        if (this.checkApplicationLifecycleRunnable != null)
            this.applicationLifecycleHandler.removeCallbacks(this.checkApplicationLifecycleRunnable);

        if (justEnteredForeground)
        {
            AudioPlayerHelper.setVisibility(true);

            Intent intent = new Intent(TBApplication.APPLICATION_RESUMED_NOTIF);
            LocalBroadcastManager.getInstance(TBApplication.context).sendBroadcast(intent);
        }
    }

    public void onActivityPaused(Activity activity)
    {
        this.appPaused = true;

        if (this.checkApplicationLifecycleRunnable != null)
            this.applicationLifecycleHandler.removeCallbacks(this.checkApplicationLifecycleRunnable);

        // Example: activity A pauses at 0 ms and activity B resumes at 100 ms, so the runnable is
        // removed before it runs. If nothing resumes by 500 ms, appPaused is still true and the
        // app is marked as backgrounded.
        this.applicationLifecycleHandler.postDelayed(this.checkApplicationLifecycleRunnable = () -> {
            // Checking appInForeground as well means the background broadcast goes out once per
            // visit, not once for every pause.
            if (this.appInForeground == true && this.appPaused == true)
            {
                this.appInForeground = false;

                AudioPlayerHelper.setVisibility(false);

                Intent intent = new Intent(TBApplication.APPLICATION_IN_BACKGROUND_NOTIF);
                LocalBroadcastManager.getInstance(TBApplication.context).sendBroadcast(intent);
            }
        }, TBApplication.APP_LIFECYCLE_CHECK_DELAY);
    }
}
