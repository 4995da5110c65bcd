/*
 * Wraps one private SharedPreferences file with typed getters and setters keyed by the string
 * constants declared here. Every write is saved asynchronously with apply. Integer lists are kept
 * as separate keys: the list name plus ".count" holds the length as a long, and the name plus "."
 * plus an index holds each element. Appending writes the element before raising the count, and
 * clearing removes each element before resetting the count to 0.
 */
package com.au.talrevio.tiqbiz.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for {@link SharedPreferences}.
 *
 */
public class TBPreferences {

    /**
     * Every accessor opens the file with this name, so changing it would make all previously
     * stored values unreachable.
     */
    public static final String PREFERENCES_FILENAME = "tiqbizPreferences";

    public static final String GCM_TOKEN = "gcm.token";
    public static final String ADOBE_READER_DOWNLOAD_WARNING = "adobereader.download.warning";
    public static final String IS_LOGGED_IN = "user.isLoggedIn";
    public static final String SESSION_TOKEN = "session.token";
    public static final String USER_ACCOUNT_DATA = "user.account.data";
    public static final String USER_ACCOUNT_NOTIF_SOUNDS = "user.account.notification.sounds";
    public static final String USER_ACCOUNT_TIQBIZ_NOTIF_SOUNDS_ID = "user.account.notification.sounds.tiqbiz.id";
    public static final String USER_ACCOUNT_SYSTEM_NOTIF_SOUNDS_URI = "user.account.notification.sounds.system.uri";

    /**
     * Removing the key makes later getters return their default values again.
     */
    public static void clear(Context context, String itemName) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(itemName);
        editor.apply();
    }

    /**
     * A missing key reads as false.
     */
    public static boolean getBoolean(Context context, String itemName) {
        return getBoolean(context, itemName, false);
    }

    public static boolean getBoolean(Context context, String itemName, boolean defaultValue) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getBoolean(itemName, defaultValue);
    }

    public static void setBoolean(Context context, String itemName, boolean itemValue) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(itemName, itemValue);
        editor.apply();
    }

    public static int getInt(Context context, String itemName, int defaultValue) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getInt(itemName, defaultValue);
    }

    public static void setInt(Context context, String itemName, int itemValue) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(itemName, itemValue);
        editor.apply();
    }

    public static long getLong(Context context, String itemName, long defaultValue) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getLong(itemName, defaultValue);
    }

    public static void setLong(Context context, String itemName, long itemValue) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(itemName, itemValue);
        editor.apply();
    }

    public static float getFloat(Context context, String itemName, float defaultValue) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getFloat(itemName, defaultValue);
    }

    public static void setFloat(Context context, String itemName, float itemValue) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(itemName, itemValue);
        editor.apply();
    }

    /**
     * A missing key yields an empty string, not null, which callers test with TextUtils.isEmpty.
     */
    public static String getString(Context context, String itemName) {
        SharedPreferences preferences = getSharedPreferences(context);
        return preferences.getString(itemName, "");
    }

    public static void setString(Context context, String itemName, String itemValue) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(itemName, itemValue);
        editor.apply();
    }

    public static List<Integer> getIntsInCollection(Context context, String itemName) {
        List<Integer> ints = new ArrayList<>();

        // Example: a count of 3 reads the keys "name.0", "name.1" and "name.2" in order.
        long count = getCollectionCount(context, itemName);
        for (long index = 0; index < count; index++) {
            // An element key that is missing comes back as -1 and is still added to the list.
            int theInt = getIntInCollection(context, itemName, index, -1);
            ints.add(theInt);
        }

        return ints;
    }

    public static void addIntToCollection(Context context, String itemName, int itemValue) {
        // The current count is the next free index. Example: with a count of 2, the value goes to
        // "name.2" and the count becomes 3.
        long currentIndex = getCollectionCount(context, itemName);

        setIntInCollection(context, itemName, currentIndex, itemValue);

        // The element and the count are saved by two separate apply calls, not as one edit.
        setCollectionCount(context, itemName, currentIndex + 1);
    }

    public static void clearIntsInCollection(Context context, String itemName) {
        long count = getCollectionCount(context, itemName);

        for (long index = 0; index < count; index++) {
            // Elements are removed one apply at a time, indexes 0 to count minus 1.
            clearIntInCollection(context, itemName, index);
        }

        // The count key is set to 0 rather than removed; both read back as 0.
        setCollectionCount(context, itemName, 0);
    }

    private static int getIntInCollection(Context context, String itemName, long index, int defaultValue) {
        return getInt(context, itemName + "." + index, defaultValue);
    }

    private static void setIntInCollection(Context context, String itemName, long index, int itemValue) {
        setInt(context, itemName + "." + index, itemValue);
    }

    private static void clearIntInCollection(Context context, String itemName, long index) {
        SharedPreferences preferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(itemName + "." + index);
        editor.apply();
    }

    private static long getCollectionCount(Context context, String itemName) {
        return getLong(context, itemName + COUNT_PREFERENCES_KEY, 0);
    }

    private static void setCollectionCount(Context context, String itemName, long itemValue) {
        setLong(context, itemName + COUNT_PREFERENCES_KEY, itemValue);
    }

    /**
     * A compile-time constant, so its use in the methods above works despite being declared below
     * them.
     */
    private static final String COUNT_PREFERENCES_KEY = ".count";

    private static SharedPreferences getSharedPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app; all keys in this class share the one file.
        return context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
    }
}
