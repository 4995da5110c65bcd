package com.au.talrevio.tiqbiz.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen size, density and orientation of the device, and dp/px conversions.
 */
public class DeviceScreenHelper {

    // Constants
    // ===========================================================

    /**
     * Smallest widths of the 7" and 10" tablet layouts. They must stay equal to the sw600dp and
     * sw720dp resource qualifiers.
     */
    private static final int TABLET_7_SMALLEST_WIDTH_DP = 600;
    private static final int TABLET_10_SMALLEST_WIDTH_DP = 720;

    private DeviceScreenHelper() {
        // Intentionally blank
    }

    // Methods
    // ===========================================================

    /**
     * True for ldpi, mdpi, tvdpi and hdpi screens.
     */
    public static boolean isHdpiOrLower(Context context) {
        return getDisplayMetrics(context).densityDpi <= DisplayMetrics.DENSITY_HIGH;
    }

    public static int convertDpToPx(Context context, int dp) {
        return Math.round(dp * getDisplayMetrics(context).density);
    }

    public static float convertPxToDp(Context context, int px) {
        return px / getDisplayMetrics(context).density;
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    /**
     * Zero when the system declares no status bar height.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static boolean isAtLeastTablet7(Context context) {
        return getConfiguration(context).smallestScreenWidthDp >= TABLET_7_SMALLEST_WIDTH_DP;
    }

    public static boolean isAtLeastTablet10(Context context) {
        return getConfiguration(context).smallestScreenWidthDp >= TABLET_10_SMALLEST_WIDTH_DP;
    }

    /**
     * Exactly the complement of isAtLeastTablet10: the conversation list opens the detail screen
     * when this holds, and that screen closes itself on a 10" tablet.
     */
    public static boolean isTablet7OrSmaller(Context context) {
        return !isAtLeastTablet10(context);
    }

    public static boolean isLandscape(Context context) {
        return getConfiguration(context).orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        return getConfiguration(context).orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    private static Configuration getConfiguration(Context context) {
        return context.getResources().getConfiguration();
    }
}
