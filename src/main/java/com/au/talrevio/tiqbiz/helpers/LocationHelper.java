/*
 * Reports whether device location is switched on. On KitKat and later it reads the LOCATION_MODE
 * secure setting; on older releases it checks whether the allowed-providers string has any
 * content.
 */
package com.au.talrevio.tiqbiz.helpers;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Helpful methods that relate to device location.
 *
 */
public class LocationHelper {

    public static boolean isLocationServicesEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                // A missing LOCATION_MODE setting counts as location off, so callers get false
                // rather than an exception.
                return false;
            }
        } else {
            // A null or empty providers string means no provider is allowed, which is reported as
            // false.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Deprecated since API 19
            return !TextUtils.isEmpty(locationProviders);
        }
    }
}
