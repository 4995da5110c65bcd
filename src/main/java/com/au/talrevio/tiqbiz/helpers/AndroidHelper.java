package com.au.talrevio.tiqbiz.helpers;

import android.os.Build;

/**
 * Checks of the Android version the app runs on.
 */
public class AndroidHelper {

    private AndroidHelper() {
        // Intentionally blank
    }

    public static boolean deviceAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean deviceAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
