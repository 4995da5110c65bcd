/*
 * Handles push messages and token refreshes. A refreshed token is cached and, for a logged-in user
 * whose token has not yet been sent, registered with the server. Each data message carries a JSON
 * string under "custom" whose "action" and "action_id" fields drive everything else. A one-to-one
 * message for the conversation already on screen, while the app is in the foreground, only sends a
 * local broadcast. Any other message is built into a notification: it triggers background
 * refreshes that update the badge, gets tap actions with a back stack, and for posts and
 * conversations may wait for a logo download. It is then posted under an id from FCMHelper.
 */
package com.au.talrevio.tiqbiz.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.TBApplication;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.activities.home.newsfeed.NewsfeedActivity;
import com.au.talrevio.tiqbiz.activities.one2one.One2oneDetailFragment;
import com.au.talrevio.tiqbiz.helpers.NotificationHelper;
import com.au.talrevio.tiqbiz.helpers.NotificationSoundHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.DatabaseHelper;
import com.au.talrevio.tiqbiz.model.managers.AccountManager;
import com.au.talrevio.tiqbiz.model.managers.One2oneManager;
import com.au.talrevio.tiqbiz.model.managers.TBNotificationManager;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.ImageManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.ObjectResponseHandler;
import com.au.talrevio.tiqbiz.views.webview.TBWebViewActivity;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.sql.SQLException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TBFcmListenerService extends FirebaseMessagingService {

    /**
     * Local broadcast action sent with a "conversation_id" extra when a message arrives for the
     * conversation on screen.
     */
    public static final String CONVERSATION_UPDATED = "TBGcmListenerService.conversation_updated";

    private static final String TAG = TBFcmListenerService.class.getCanonicalName();

    /**
     * Shown when a one-to-one or post message arrives with no text.
     */
    private static final String EMPTY_ONE2ONE_MESSAGE = "New message";
    private static final String EMPTY_POST_MESSAGE = "New post";

    /**
     * Keys read inside the "custom" JSON string, not from the top-level data map.
     */
    private static final String ACTION_CUSTOM_FIELD = "action";
    private static final String ACTION_ID_CUSTOM_FIELD = "action_id";
    private static final String POST_ACTION_NAME = "post";
    private static final String ONE2ONE_ACTION_NAME = "one2one";

    /**
     * The token is cached on every call, even when registering is skipped, so a later registration
     * attempt can post it. The empty callback ignores the result.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        FCMHelper.setCachedFcmToken(this, token);
        if (!FCMHelper.hasSentFcmToken && UserManager.isUserLoggedIn(this)) {
            FCMHelper.registerRegistrationIdWithServer(this, (message, noConnection) -> {});
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getFrom();
        Map<String, String> data = message.getData();
        // Set up here because refreshData queries Account through its DAO below.
        DatabaseHelper.configure(this);

        // Messages with no action, or with an unreadable "custom" JSON, are dropped without any
        // notification.
        String action = getCustomJsonStringValue(data, ACTION_CUSTOM_FIELD);
        if (TextUtils.isEmpty(action)) {
            return;
        }

        // A message for the conversation currently on screen only broadcasts an update, no notification
        if (!((TBApplication) getApplication()).isAppPaused() && TextUtils.equals(action, ONE2ONE_ACTION_NAME)) {
            // A missing id parses as -1. Only an exact match with the open conversation takes the
            // broadcast-only path.
            long conversationId = this.getCustomJsonLongValue(data, ACTION_ID_CUSTOM_FIELD);
            if (conversationId == One2oneDetailFragment.currentConversationId) {
                Intent broadcastIntent = new Intent(CONVERSATION_UPDATED);
                broadcastIntent.putExtra("conversation_id", conversationId);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                return;
            }
        }

        // A missing or empty title falls back to a fixed default.
        String title = TextUtils.isEmpty(data.get("title")) ? "FlexiBuzz" : data.get("title");

        // For posts the collapsed text shows only the message, while the expanded text also shows
        // the account name on a second line.
        CharSequence messageText = getContentMessage(action, data);
        CharSequence bigMessageText = getBigContentMessage(action, data);

        // On Android 8 and later the notification is posted to this channel id.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "com.au.talrevio.tiqbiz.notification.channel.general")
                        .setSmallIcon(NotificationHelper.getNotificationIcon())
                        .setColor(ContextCompat.getColor(this, R.color.tiqbiz_green))
                        .setContentTitle(title)
                        .setContentText(messageText)
                        .setTicker(messageText)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(bigMessageText));

        if (NotificationSoundHelper.isNotificationSoundsEnabled(this)) {
            notificationBuilder.setSound(NotificationSoundHelper.getSelectedNotificationSoundUri(this));
        }

        // Starts server refreshes that update the badge when they finish. They are not awaited
        // before the notification is sent.
        refreshData(action, data);
        // Must run before sendNotification builds the notification, because it sets the content
        // intent and the action button.
        addActions(action, data, notificationBuilder);

        // Other actions skip the logo step and, through getNotificationId, are posted under id -1.
        if (!TextUtils.equals(action, POST_ACTION_NAME) && !TextUtils.equals(action, ONE2ONE_ACTION_NAME)) {
            sendNotification(notificationBuilder, action, data);
        } else {
            String logoUrl = getCustomJsonStringValue(data, "logo");

            setLargeNotificationIconAndSend(action, logoUrl, data, notificationBuilder);
        }
    }

    private CharSequence getContentMessage(String action, Map<String, String> data) {
        String msg = TextUtils.isEmpty(data.get("message")) ? "" : data.get("message");
        String senderName = getCustomJsonStringValue(data, "sender_name");

        // onMessageReceived has already returned for an empty action, so this branch only matters
        // for other callers.
        if (TextUtils.isEmpty(action)) {
            return msg;
        }

        if (TextUtils.equals(action, POST_ACTION_NAME)) {
            return this.getPostContentMessage(msg);
        } else if (TextUtils.equals(action, ONE2ONE_ACTION_NAME)) {
            return this.getOne2oneContentMessage(msg, senderName);
        }
        return "";
    }

    private CharSequence getBigContentMessage(String action, Map<String, String> data) {
        String msg = TextUtils.isEmpty(data.get("message")) ? "" : data.get("message");
        String senderName = getCustomJsonStringValue(data, "sender_name");

        if (TextUtils.isEmpty(action)) {
            return msg;
        }

        if (TextUtils.equals(action, POST_ACTION_NAME)) {
            return this.getBigPostContentMessage(msg, senderName);
        } else if (TextUtils.equals(action, ONE2ONE_ACTION_NAME)) {
            return this.getOne2oneContentMessage(msg, senderName);
        }
        return "";
    }

    private CharSequence getPostContentMessage(String message) {
        return TextUtils.isEmpty(message) ? EMPTY_POST_MESSAGE : message;
    }

    /**
     * Example: message "Hi" and account "Cafe" give "Hi\nCafe". The bold span runs from 3 to 7 and
     * covers just "Cafe".
     */
    private CharSequence getBigPostContentMessage(String message, String accountName) {
        message = TextUtils.isEmpty(message) ? EMPTY_POST_MESSAGE : message;
        if (TextUtils.isEmpty(accountName)) {
            return message;
        }

        SpannableStringBuilder ret = new SpannableStringBuilder(message + "\n" + accountName);
        ret.setSpan(new StyleSpan(Typeface.BOLD), message.length() + 1, message.length() + 1 + accountName.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return ret;
    }

    /**
     * Example: sender "Ann" and message "Hello" give "Ann: Hello". The bold span runs from 0 to 4
     * and covers "Ann:" including the colon.
     */
    private CharSequence getOne2oneContentMessage(String message, String senderName) {
        message = TextUtils.isEmpty(message) ? EMPTY_ONE2ONE_MESSAGE : message;
        if (TextUtils.isEmpty(senderName)) {
            return message;
        }

        SpannableStringBuilder ret = new SpannableStringBuilder(senderName + ": " + message);
        ret.setSpan(new StyleSpan(Typeface.BOLD), 0, senderName.length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return ret;
    }

    private void refreshData(String action, Map<String, String> data) {
        if (TextUtils.equals(action, POST_ACTION_NAME)) {
            // Without a business id neither refresh runs. The unread-count refresh is also skipped
            // in that case.
            long accountId = getCustomJsonLongValue(data, "business_id");
            if (accountId == -1) {
                return;
            }

            TBNotificationManager.updateUnreadNotificationsFromServer(this, (message, noConnection) -> {
                if (FCMHelper.isAppIconBadgeSupported(this)) {
                    FCMHelper.updateAppIconBadgeCount(this);
                }
            });

            try {
                // An account not in the local database skips the posts refresh, but the
                // unread-notification refresh started above still runs.
                Account account = Account.getDao().queryForId(accountId);
                if (account == null) {
                    return;
                }

                AccountManager.updatePostsFromServer(this, account, false,
                        (response, message, noConnection) -> {
                            if (FCMHelper.isAppIconBadgeSupported(this)) {
                                FCMHelper.updateAppIconBadgeCount(this);
                            }
                        });
            } catch (SQLException ex) {
                return;
            }
        } else if (TextUtils.equals(action, ONE2ONE_ACTION_NAME)) {
            // One refresh covers all conversations, so the action id is not needed here.
            One2oneManager.updateConversationsFromServer(this, (message, noConnection) -> {
               if (FCMHelper.isAppIconBadgeSupported(this)) {
                   FCMHelper.updateAppIconBadgeCount(this);
               }
            });
        }
    }

    /**
     * Only post and one-to-one actions get a tap target. Other actions, or a missing id, leave the
     * notification without one.
     */
    private void addActions(String action, Map<String, String> data, NotificationCompat.Builder builder) {
        if (TextUtils.equals(action, POST_ACTION_NAME)) {
            long accountId = getCustomJsonLongValue(data, "business_id");
            if (accountId == -1) {
                return;
            }

            // The back stack is main screen, then that account's newsfeed, then the post's web
            // view when a post id is present. Back from the post therefore returns through the
            // feed.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(MainActivity.newIntent(this));
            stackBuilder.addNextIntent(NewsfeedActivity.newIntentFromNotification(this, accountId));

            long postId = getCustomJsonLongValue(data, ACTION_ID_CUSTOM_FIELD);
            if (postId != -1) {
                stackBuilder.addNextIntent(TBWebViewActivity.newIntentFromNotification(this, postId, accountId));
            }

            // The notification id also serves as the PendingIntent request code, so different
            // posts keep separate intents while FLAG_UPDATE_CURRENT refreshes the extras for the
            // same post. Getting the id also records it in preferences.
            int id = getNotificationId(action, data);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_remove_red_eye_black,
                    "View post", resultPendingIntent).build());
            builder.setContentIntent(resultPendingIntent);
        } else if (TextUtils.equals(action, ONE2ONE_ACTION_NAME)) {
            long conversationId = getCustomJsonLongValue(data, ACTION_ID_CUSTOM_FIELD);
            if (conversationId == -1) {
                return;
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds MainActivity's declared parents from the manifest before the intent that opens
            // the conversation.
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(MainActivity.newIntent(this, conversationId));

            int id = getNotificationId(action, data);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_remove_red_eye_black,
                    "View conversation", resultPendingIntent).build());
            builder.setContentIntent(resultPendingIntent);
        }
    }

    /**
     * Sends the notification directly when there is no logo. Otherwise it reads any cached bitmap
     * first, then loads the image. The cache entry is cleared first when online, so a fresh copy
     * is fetched. On success the loaded image becomes the large icon. On failure or cancellation
     * the cached bitmap is used if there was one. Each listener outcome ends in sendNotification.
     */
    private void setLargeNotificationIconAndSend(String action, final String logoUrl,
                                                 final Map<String, String> data,
                                                 NotificationCompat.Builder notifBuilder) {
        if (TextUtils.isEmpty(logoUrl)) {
            sendNotification(notifBuilder, action, data);
            return;
        }

        ImageManager.getInstance().getCachedImageForUrl(logoUrl, new ObjectResponseHandler<Bitmap>() {
            @Override
            public void handleResponse(Bitmap cachedImageBitmap, String response_message, boolean noConnection) {
                if (ConnectionManager.getInstance().hasNetworkConnection(TBFcmListenerService.this)) {
                    ImageManager.getInstance().clearImageCacheForUrl(TBFcmListenerService.this, logoUrl);
                }

                ImageManager.getInstance().getUrlImage(TBFcmListenerService.this, logoUrl,
                        new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener () {
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                defaultFailure(logoUrl, cachedImageBitmap);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                notifBuilder.setLargeIcon(loadedImage);
                                sendNotification(notifBuilder, action, data);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                defaultFailure(logoUrl, cachedImageBitmap);
                            }

                            private void defaultFailure(String imageUri, Bitmap cachedImageBitmap) {
                                if (cachedImageBitmap != null) {
                                    // Mutable copy with alpha for use as the large icon
                                    Bitmap argbBitmap =
                                            cachedImageBitmap.copy(cachedImageBitmap.getConfig(), true);
                                    argbBitmap.setHasAlpha(true);
                                    ImageManager.getInstance().setCachedImageFileForUrl(imageUri, cachedImageBitmap);
                                    notifBuilder.setLargeIcon(argbBitmap);
                                }
                                sendNotification(notifBuilder, action, data);
                            }
                        });
            }
        });
    }

    private void sendNotification(NotificationCompat.Builder notificationBuilder, String action,
                                  Map<String, String> data) {
        Notification notification = notificationBuilder.build();
        //Color LED to flash
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = Color.GREEN;

        // LED timings are read from the platform's own default integer resources, looked up by
        // name in the system package.
        notification.ledOnMS = getResources().getInteger(
                Resources.getSystem().getIdentifier("config_defaultNotificationLedOn", "integer", "android"));
        notification.ledOffMS = getResources().getInteger(
                Resources.getSystem().getIdentifier("config_defaultNotificationLedOff", "integer", "android"));

        // Gives the same id as addActions, so a new message for the same post or conversation
        // replaces the earlier notification instead of stacking.
        int id = getNotificationId(action, data);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, notification);
    }

    /**
     * Example: post 42 gives 100042 and conversation 42 gives -200042. Any other action gives -1.
     * Post and conversation ids are recorded in preferences as a side effect.
     */
    private int getNotificationId(String action, Map<String, String> data) {
        if (TextUtils.equals(action, POST_ACTION_NAME)) {
            long postId = getCustomJsonLongValue(data, ACTION_ID_CUSTOM_FIELD);
            return FCMHelper.registerPostNotificationId(this, postId);
        } else if (TextUtils.equals(action, ONE2ONE_ACTION_NAME)) {
            long conversationId = getCustomJsonLongValue(data, ACTION_ID_CUSTOM_FIELD);
            return FCMHelper.registerOne2oneConversationNotificationId(this, conversationId);
        } else {
            return -1;
        }
    }

    /**
     * Parses the "custom" string again on every call. A missing field or bad JSON gives "".
     */
    private String getCustomJsonStringValue(Map<String, String> data, String field) {
        try {
            String value = new JSONObject(data.get("custom")).getString(field);
            return TextUtils.isEmpty(value) ? "" : value;
        } catch (JSONException ex) {
            return "";
        }
    }

    /**
     * -1 means missing or unreadable, and callers treat -1 as "no id".
     */
    private long getCustomJsonLongValue(Map<String, String> data, String field) {
        try {
            return new JSONObject(data.get("custom")).getLong(field);
        } catch (JSONException ex) {
            return -1;
        }
    }
}
