/*
 * Keeps the push token in preferences, registers it with the server's devices endpoint or removes
 * it from there, and keeps the app-icon badge in step with the unread count. It also maps posts
 * and one-to-one conversations to notification ids. Post ids and conversation ids fall in separate
 * ranges, and each id that is handed out is recorded in a preference collection so it can be
 * cancelled later. The listener service calls the register methods while it builds each
 * notification, and the clear-all methods cancel every recorded id and then empty that collection.
 * The static hasSentFcmToken flag is shared by both token sources, so a token is only posted again
 * until one post succeeds.
 */
package com.au.talrevio.tiqbiz.fcm;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.au.talrevio.tiqbiz.helpers.TBAppInfoHelper;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;
import com.au.talrevio.tiqbiz.model.managers.TBNotificationManager;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.NoActionConnectionResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StandardConnectionResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class FCMHelper {

	private static final String TAG = FCMHelper.class.getCanonicalName();

	/**
	 * Badge support is judged by whether this content provider answers a query, not by device
	 * model.
	 */
	private static final Uri APP_ICON_BADGE_URI = Uri.parse("content://com.sec.badge/apps");

	/**
	 * Each collection holds the ids that have been handed out for one kind of notification, so the
	 * clear-all methods can cancel them without knowing which posts or conversations they came
	 * from.
	 */
	private static final String ONE2ONE_NOTIFICATION_ID_PREF_KEY_PREFIX = "notifications_ids.one2one_ids";
	private static final String POST_NOTIFICATION_ID_PREF_KEY_PREFIX = "notifications_ids.post_ids";

	/**
	 * Set true only in the success callback of the devices post. Unregistering does not reset it.
	 */
	public static boolean hasSentFcmToken = false;

	/**
	 * The getter and setter share one preference key, so the cached value is always the token most
	 * recently saved by either token source.
	 */
	public static String getCachedFcmToken(Context context) {
		return TBPreferences.getString(context, "gcm.token");
	}

	public static void setCachedFcmToken(Context context, String token) {
		TBPreferences.setString(context, "gcm.token", token);
	}

	/**
	 * An empty or missing cached token fails at once through the handler with no network request.
	 * Otherwise it posts the token together with device, OS and build details.
	 */
	public static void registerRegistrationIdWithServer(Context context, StringResponseHandler handler) {
		String registrationId = getCachedFcmToken(context);

		if (TextUtils.isEmpty(registrationId)) {
			handler.handleResponse("No token to register", false);
			return;
		}

		Map<String, String> params = new HashMap<>();
		params.put("token", registrationId);
		params.put("platform", "android");
		params.put("device", TBAppInfoHelper.getDeviceName());
		params.put("os_version", Build.VERSION.RELEASE);
		params.put("app_version", "" + TBAppInfoHelper.getTiqbizBuildNumber(context));

		// The flag is set only on a successful response, so a failed post lets the next token
		// callback try again.
		ConnectionManager.getInstance().postEndPointJson(context, "devices", params,
				new StandardConnectionResponseHandler(handler) {
					@Override
					public void success(JSONObject responseJsonObject) {
						hasSentFcmToken = true;
					}
				});
	}

	/**
	 * Sends only the token. As with registering, an empty token is reported through the handler
	 * instead of making a request.
	 */
	public static void unRegisterRegistrationIdWithServer(Context context, StringResponseHandler handler) {
		String registrationId = getCachedFcmToken(context);

		if (TextUtils.isEmpty(registrationId)) {
			handler.handleResponse("No token to unregister", false);
			return;
		}

		Map<String, String> params = new HashMap<>();
		params.put("token", registrationId);
		ConnectionManager.getInstance().deleteEndPointJson(context, "devices", params,
				new NoActionConnectionResponseHandler(handler));
	}

	public static boolean isAppIconBadgeSupported(Context context) {
		try {
			// Any exception from the query, such as a provider that is missing or refuses access,
			// is caught below and treated as unsupported. The cursor is used only as a probe and
			// is closed at once.
			Cursor c = context.getContentResolver().query(APP_ICON_BADGE_URI, null, null, null, null);
			boolean supported = (c != null);

			if (c != null) {
				c.close();
			}

			return supported;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Checks support again before counting, so callers may call it without checking first.
	 */
	public static void updateAppIconBadgeCount(Context context) {
		if (!isAppIconBadgeSupported(context)) {
			return;
		}

		int unreadCount = FCMHelper.getTotalUnreadCount(context);

		ShortcutBadger.applyCount(context, unreadCount);
	}

	/**
	 * Adds unread notifications to unread conversations. For example, 3 notifications and 2
	 * conversations give a badge of 5. A database error yields 0, which clears the badge.
	 */
	public static int getTotalUnreadCount(Context context) {
		try {
			long notificationCount = TBNotificationManager.getUnreadCount(context);
			long messageCount = One2oneConversation.getDao().queryBuilder().where().eq("unread", true).countOf();

			return (int) (notificationCount + messageCount);
		} catch (SQLException ex) {
			return 0;
		}
	}

	/**
	 * Example: conversation 7 gives id -200007. Negative, so it is never a post's id.
	 */
	private static int getOne2oneConversationNotificationId(long conversationId) {
		// The value is negated after the offset is added, so every result stays below zero.
		return (int) -(conversationId + 200000L);
	}

	private static int getPostNotificationId(long postId) {
		// Example: post 7 gives 100007. The id is positive, so it cannot collide with the negative
		// conversation ids.
		return (int) (postId + 100000L);
	}

	/**
	 * Records the id before returning it. The listener calls this every time it computes an id, so
	 * the collection gains an entry on each call.
	 */
	public static int registerPostNotificationId(Context context, long postId) {
		int id = getPostNotificationId(postId);

		TBPreferences.addIntToCollection(context, POST_NOTIFICATION_ID_PREF_KEY_PREFIX, id);

		return id;
	}

	/**
	 * Cancels only the shown notification. The id stays in the collection until
	 * clearAllPostNotifications runs.
	 */
	public static void clearPostNotification(Context context, long postId) {
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancel(getPostNotificationId(postId));
	}

	public static void clearAllPostNotifications(Context context) {
		List<Integer> ids = TBPreferences.getIntsInCollection(context, POST_NOTIFICATION_ID_PREF_KEY_PREFIX);
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		for (int id : ids) {
			mNotificationManager.cancel(id);
		}

		// Emptied only after every recorded id has been cancelled, so ids are never forgotten
		// while their notifications are still showing.
		TBPreferences.clearIntsInCollection(context, POST_NOTIFICATION_ID_PREF_KEY_PREFIX);
	}

	public static int registerOne2oneConversationNotificationId(Context context, long conversationId) {
		int id = getOne2oneConversationNotificationId(conversationId);

		TBPreferences.addIntToCollection(context, ONE2ONE_NOTIFICATION_ID_PREF_KEY_PREFIX, id);

		return id;
	}

	/**
	 * Uses the same id formula as the register method, so it cancels the notification posted for
	 * that conversation.
	 */
	public static void clearOne2oneConversationNotification(Context context, long conversationId) {
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancel(getOne2oneConversationNotificationId(conversationId));
	}

	public static void clearAllOne2oneConversationNotifications(Context context) {
		List<Integer> ids = TBPreferences.getIntsInCollection(context, ONE2ONE_NOTIFICATION_ID_PREF_KEY_PREFIX);
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		for (int id : ids) {
			mNotificationManager.cancel(id);
		}

		TBPreferences.clearIntsInCollection(context, ONE2ONE_NOTIFICATION_ID_PREF_KEY_PREFIX);
	}
}
