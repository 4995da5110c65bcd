package com.au.talrevio.tiqbiz.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * The device and the installed build of the app, as reported to the server and shown to the user.
 */
public class TBAppInfoHelper {
    private static final String TAG = TBAppInfoHelper.class.getCanonicalName();

    private TBAppInfoHelper() {
        // Intentionally blank
    }

    /**
     * Manufacturer and model, e.g. "Google Pixel 7".
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The versionCode of the installed app, or 0 if it cannot be read.
     */
    public static int getTiqbizBuildNumber(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    /**
     * The versionName of the installed app, or an empty string if it cannot be read.
     */
    public static String getTiqbizVersionNumber(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null || packageInfo.versionName == null ? "" : packageInfo.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Could not read the app's package info", e);
            return null;
        }
    }
}
