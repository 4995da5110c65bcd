/*
 * Stores the user's notification-sound choice in TBPreferences as one of two exclusive entries: a
 * system ringtone URI string or a built-in sound id. Each setter clears the other entry.
 * getSelectedNotificationSoundUri prefers the system URI and otherwise falls back to the built-in
 * sound. The built-in sound is DEFAULT when neither entry is stored. A separate boolean, true when
 * unset, turns sounds on or off.
 */
package com.au.talrevio.tiqbiz.helpers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.au.talrevio.tiqbiz.model.dao.TiqbizNotificationSound;

import java.util.ArrayList;
import java.util.List;

public class NotificationSoundHelper {

    /**
     * Searches the enum values in order. Any unknown id, including the -1 "unset" marker, resolves
     * to NONE.
     */
    public static TiqbizNotificationSound parse(int id) {
        for (TiqbizNotificationSound sound : TiqbizNotificationSound.values()) {
            if (sound.getId() == id) {
                return sound;
            }
        }

        // Return NONE when no sound matches, so consumers do not need to deal with null.
        return TiqbizNotificationSound.NONE;
    }

    /**
     * Labels follow the enum declaration order with NONE left out, so they suit a picker that has
     * no "none" option.
     */
    public static String[] getAllLabels() {
        List<String> labels = new ArrayList<>();

        for (TiqbizNotificationSound sound : TiqbizNotificationSound.values()) {
            if (sound != TiqbizNotificationSound.NONE) {
                labels.add(sound.getLabel());
            }
        }

        return labels.toArray(new String[0]);
    }

    public static Uri getSelectedNotificationSoundUri(Context context) {
        // A stored system URI always wins over the built-in sound.
        Uri systemNotificationSoundUri = getSystemNotificationSoundUri(context);
        if (systemNotificationSoundUri != null) {
            return systemNotificationSoundUri;
        }

        return getTiqbizNotificationSound(context).getUri();
    }

    public static Uri getSystemNotificationSoundUri(Context context) {
        // getString returns "" for a missing key, so the isEmpty check covers both an unset and a
        // cleared entry.
        String systemNotificationSoundUriString = TBPreferences.getString(context, TBPreferences.USER_ACCOUNT_SYSTEM_NOTIF_SOUNDS_URI);
        if (TextUtils.isEmpty(systemNotificationSoundUriString)) {
            return null;
        }

        return Uri.parse(systemNotificationSoundUriString);
    }

    public static void setSystemNotificationSoundUri(Context context, Uri notificationSoundUri) {
        // notificationSoundUri must be non-null, because toString is called on it.
        TBPreferences.setString(context, TBPreferences.USER_ACCOUNT_SYSTEM_NOTIF_SOUNDS_URI, notificationSoundUri.toString());

        // When a system sound is set, the Tiqbiz builtin sound should be cleared.
        clearTiqbizNotificationSound(context);
    }

    public static void clearSystemNotificationSoundUri(Context context) {
        TBPreferences.clear(context, TBPreferences.USER_ACCOUNT_SYSTEM_NOTIF_SOUNDS_URI);
    }

    public static TiqbizNotificationSound getTiqbizNotificationSound(Context context) {
        int notificationSoundId = TBPreferences.getInt(context, TBPreferences.USER_ACCOUNT_TIQBIZ_NOTIF_SOUNDS_ID, -1);
        // Example: nothing stored gives id -1 and a null URI, so the result is DEFAULT. A stored
        // URI with id -1 instead falls through to parse(-1), which gives NONE.
        if (notificationSoundId == -1 && getSystemNotificationSoundUri(context) == null) {
            // User has not previously selected a notification sound and the system notification sound is not set, so the default notification sound
            // should be set.
            return TiqbizNotificationSound.DEFAULT;
        }

        return parse(notificationSoundId);
    }

    public static void setTiqbizNotificationSound(Context context, int notificationSoundId) {
        TBPreferences.setInt(context, TBPreferences.USER_ACCOUNT_TIQBIZ_NOTIF_SOUNDS_ID, notificationSoundId);

        // When a Tiqbiz builtin sound is set, the system sound should be cleared.
        clearSystemNotificationSoundUri(context);
    }

    public static void clearTiqbizNotificationSound(Context context) {
        TBPreferences.clear(context, TBPreferences.USER_ACCOUNT_TIQBIZ_NOTIF_SOUNDS_ID);
    }

    public static boolean isNotificationSoundsEnabled(Context context) {
        // Sounds count as enabled until the user turns them off.
        return TBPreferences.getBoolean(context, TBPreferences.USER_ACCOUNT_NOTIF_SOUNDS, true);
    }

    public static void setNotificationSoundsEnabled(Context context, boolean enabled) {
        TBPreferences.setBoolean(context, TBPreferences.USER_ACCOUNT_NOTIF_SOUNDS, enabled);
    }
}
