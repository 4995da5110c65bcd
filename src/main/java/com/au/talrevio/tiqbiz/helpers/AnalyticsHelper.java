package com.au.talrevio.tiqbiz.helpers;

import android.content.Context;
import android.util.Log;

/**
 * Records the screens the user views. No analytics service is named by the app, so each screen
 * view goes to the log.
 */
public class AnalyticsHelper {
    private static final String TAG = AnalyticsHelper.class.getCanonicalName();

    private static AnalyticsHelper instance;

    private final String packageName;

    private AnalyticsHelper(Context context) {
        this.packageName = context.getPackageName();
    }

    /**
     * Called once from TBApplication.onCreate, before any screen asks for the instance.
     */
    public static void initialize(Context context) {
        instance = new AnalyticsHelper(context);
    }

    public static AnalyticsHelper getInstance() {
        return instance;
    }

    public void logScreenName(String screenName) {
        Log.i(TAG, packageName + " screen view: " + screenName);
    }
}
