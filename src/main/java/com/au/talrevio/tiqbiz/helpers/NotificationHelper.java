/*
 * Prepares how notifications are shown. getNotificationIcon picks the small-icon drawable by OS
 * level, and initialiseNotificationChannels registers one channel group with a single general
 * channel inside it. The channel classes only exist from Android O, so that method must run only
 * on O or later. The channel ID is public so notification builders can name the registered
 * channel.
 */
package com.au.talrevio.tiqbiz.helpers;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.au.talrevio.tiqbiz.R;

public class NotificationHelper {

    private static final String NOTIFICATION_GROUP_GENERAL_ID = "com.au.talrevio.tiqbiz.notification.group.general";
    private static final String NOTIFICATION_GROUP_GENERAL_NAME = "General Group";

    /**
     * Notifications posted on O and later must carry this ID to use the channel set up below. A
     * different ID would register a separate channel rather than rename this one.
     */
    public static final String NOTIFICATION_CHANNEL_GENERAL_ID = "com.au.talrevio.tiqbiz.notification.channel.general";
    private static final String NOTIFICATION_CHANNEL_GENERAL_NAME = "General Notifications";
    private static final String NOTIFICATION_CHANNEL_GENERAL_DESCRIPTION = "General notifications including new Newsfeed content.";

    /**
     * Only static members are used, so instances are never created.
     */
    private NotificationHelper() {
        // Intentionally blank
    }

    /**
     * Returns a separate notification icon on Marshmallow and later.
     */
    public static int getNotificationIcon() {
        if (AndroidHelper.deviceAtLeastMarshmallow()) {
            return R.drawable.notification_icon_6;
        }

        return R.drawable.notification_icon;
    }

    /**
     * This annotation only silences lint; the caller must check the SDK level before calling.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void initialiseNotificationChannels(Context context) {
        NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(NOTIFICATION_GROUP_GENERAL_ID, NOTIFICATION_GROUP_GENERAL_NAME);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The group is registered before the channel, so the setGroup call below points at a group
        // that already exists.
        notificationManager.createNotificationChannelGroup(notificationChannelGroup);

        NotificationChannel generalNotificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_GENERAL_ID,
                NOTIFICATION_CHANNEL_GENERAL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        generalNotificationChannel.enableLights(true);
        generalNotificationChannel.enableVibration(true);
        // The default notification ringtone is applied with the channel's own current audio
        // attributes.
        generalNotificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), generalNotificationChannel.getAudioAttributes());
        generalNotificationChannel.setLightColor(ContextCompat.getColor(context, R.color.tiqbiz_green));
        // With VISIBILITY_SECRET, these notifications are not shown on a secure lock screen.
        generalNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        generalNotificationChannel.setDescription(NOTIFICATION_CHANNEL_GENERAL_DESCRIPTION);
        generalNotificationChannel.setGroup(notificationChannelGroup.getId());
        // Creating a channel whose ID already exists keeps the settings the user changed, so
        // calling this at every start leaves those choices intact.
        notificationManager.createNotificationChannel(generalNotificationChannel);
    }
}
