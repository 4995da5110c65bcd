/*
 * Keeps the local notification store and the unread-notification badge count in step with the
 * server. The count comes from the notifications/count endpoint, is kept in preferences, and every
 * change is announced with a local broadcast of UNREAD_COUNT_UPDATED that carries no extras, so
 * receivers read getUnreadCount. Notification pages are fetched by URL; each item is upserted by
 * id through addOrUpdateNotification, which also builds the "X posted in Y" poster text from the
 * item's boxes and groups. Deletions from the server side are soft (a deleted flag), while
 * deleteAllNotifications removes rows outright and is used on logout.
 */
package com.au.talrevio.tiqbiz.model.managers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.au.talrevio.tiqbiz.model.dao.TBNotification;
import com.au.talrevio.tiqbiz.model.dao.json.BoxJsonDao;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.ObjectResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StandardConnectionResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;
import com.squareup.okhttp.HttpUrl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBNotificationManager extends ServiceManager {
	/**
	 * Broadcast action sent after the stored unread count changes; it has no payload, so listeners
	 * must call getUnreadCount.
	 */
	public static final String UNREAD_COUNT_UPDATED = "NotificationManager.unread_count_updated";

	private static final String NOTIFICATION_UNREAD_COUNT_PREF_KEY = "NotificationManager.unread_count";

	/**
	 * Page size sent as the limit query parameter on the first notifications request.
	 */
	public static final int NOTIFICATIONS_PAGE_SIZE = 15;

	public static void updateUnreadNotificationsFromServer(final Context con, final StringResponseHandler responseHandler) {
		String endpoint = "users/" + UserManager.getUid(con) + "/notifications/count";
		ConnectionManager.getInstance().getEndPointJson(con, endpoint, new HashMap<String, String>(), new StandardConnectionResponseHandler(responseHandler) {
			public void success(JSONObject resp) {
				try {
					// If notifications_count is missing or not an int, the stored count is left as
					// it was, but the broadcast and the success callback below still fire.
					setUnreadCount(con, resp.getInt("notifications_count"));
				} catch (JSONException e) {
				}
				Intent intent = new Intent(UNREAD_COUNT_UPDATED);
				LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
				responseHandler.handleResponse("", false);
			}
		});
	}

	public static void updateNotificationsFromServer(final Context con, final boolean shouldClearExisting, final ObjectResponseHandler<UpdateNotificationsData> responseHandler) {
		String endpoint = "users/" + UserManager.getUid(con) + "/notifications";
		HttpUrl url = new HttpUrl.Builder()
				.scheme("https")
				.host(ConnectionManager.API_DOMAIN_NAME)
				.encodedPath("/v6/" + endpoint)
				.addQueryParameter("limit", "" + NOTIFICATIONS_PAGE_SIZE).build();

		// Passes recurring=false, so only this first page is fetched; the next page's URL comes
		// back in UpdateNotificationsData.nextPageUrl for the caller to request through the other
		// overload.
		updateNotificationsFromServer(con, url.toString(), false, shouldClearExisting, responseHandler);
	}

	public static void updateNotificationsFromServer(final Context con, String url, final boolean recurring, final boolean shouldClearExisting, final ObjectResponseHandler<UpdateNotificationsData> responseHandler) {
		// Each call, including each recursive page fetch, builds its own result object, so the
		// handler only gets the ids stored by the call that finally reports.
		final UpdateNotificationsData updateNotificationsData = new UpdateNotificationsData();

		ConnectionManager.getInstance().getUrlJson(con, url, new StandardConnectionResponseHandler(responseHandler) {
			public void success(final JSONObject json) {
				try {
					// Every stored notification is marked deleted first; addOrUpdateNotification
					// clears the flag on each id the server returns, so only notifications still
					// on this page remain visible.
					if (shouldClearExisting) {
						TBNotification.getDao().callBatchTasks(new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								for (TBNotification notification : TBNotification.getDao().queryForAll()) {
									notification.setDeleted(true);
									TBNotification.getDao().update(notification);
								}
								return null;
							}
						});
					}

					Post.getDao().callBatchTasks(new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							JSONArray jsonArray = json.getJSONArray("data");
							// An item that fails to parse or save is skipped so the rest of the
							// page is still stored; only a missing or non-array "data" ends in the
							// failure response below.
							for (int i = 0; i < jsonArray.length(); i++) {
								try {
									TBNotification tbNotification = addOrUpdateNotification(jsonArray.getJSONObject(i));
									if (tbNotification != null) {
										updateNotificationsData.addedNotificationIds.add(tbNotification.getId());
									}
								} catch (Exception e) {
								}
							}
							return null;
						}
					});
				} catch (Exception e) {
					responseHandler.handleResponse(updateNotificationsData, "Invalid response from server", false);
					return;
				}
				try {
					JSONObject meta = json.getJSONObject("meta");
					JSONObject pagination = meta.getJSONObject("pagination");
					// A links value that is anything other than a JSON object is treated as the
					// last page.
					Object obj = pagination.get("links");
					if (!(obj instanceof JSONObject)) {
						responseHandler.handleResponse(updateNotificationsData, "", false);
						return;
					}
					JSONObject links = (JSONObject) obj;

					if (!links.has("next")) {
						responseHandler.handleResponse(updateNotificationsData, "", false);
						return;
					}

					String nextUrl = links.getString("next");
					updateNotificationsData.nextPageUrl = nextUrl;

					// The next URL is recorded even when not following it, so a non-recurring
					// caller can request the next page later.
					if (!recurring || TextUtils.isEmpty(nextUrl)) {
						responseHandler.handleResponse(updateNotificationsData, "", false);
						return;
					}

					// Follow-up pages pass shouldClearExisting=false so they don't soft-delete the
					// pages already stored.
					updateNotificationsFromServer(con, nextUrl, recurring, false, responseHandler);
				} catch (JSONException e) {
					responseHandler.handleResponse(updateNotificationsData, "Invalid response from server", false);
				}
			}
		});
	}

	public static int getUnreadCount(Context con) {
		return TBPreferences.getInt(con, NOTIFICATION_UNREAD_COUNT_PREF_KEY, 0);
	}

	private static void setUnreadCount(Context con, int count) {
		TBPreferences.setInt(con, NOTIFICATION_UNREAD_COUNT_PREF_KEY, count);
	}

	public static void decrementUnreadCount(Context con, int countToDecrement) {
		// Clamped at zero, e.g. a count of 3 decremented by 5 is stored as 0, not -2.
		setUnreadCount(con, Math.max(getUnreadCount(con) - countToDecrement, 0));
		Intent intent = new Intent(UNREAD_COUNT_UPDATED);
		LocalBroadcastManager.getInstance(con).sendBroadcast(intent);
	}

	/**
	 * Upsert by server id: a missing row is created first with only its id, then every field is
	 * overwritten and the row updated, including deleted=false. Any missing key throws
	 * JSONException to the caller.
	 */
	private static TBNotification addOrUpdateNotification(JSONObject jsonObject) throws JSONException, SQLException {
		long notificationId = jsonObject.getLong("id");
		TBNotification tbNotification = TBNotification.getDao().queryForId(notificationId);
		if (tbNotification == null) {
			tbNotification = new TBNotification(notificationId);
			TBNotification.getDao().create(tbNotification);
		}

		tbNotification.setTitle(jsonObject.getString("title"));
		tbNotification.setTitleTranslated(jsonObject.getString("title_translated"));
		tbNotification.setPostId(jsonObject.getLong("post_id"));
		tbNotification.setPostType(jsonObject.getString("post_type"));
		tbNotification.setLogo(jsonObject.getString("logo"));
		tbNotification.setAccountId(jsonObject.getLong("business_id"));
		tbNotification.setAccountName(jsonObject.getString("business_name"));
		tbNotification.setPublishedAt(parseApiDateTime(jsonObject.getString("published_at_local")));
		tbNotification.setRead(jsonObject.getBoolean("read"));
		tbNotification.setDeleted(false);

		List<BoxJsonDao> boxes = BoxJsonDao.createWrappedArray(jsonObject.getJSONArray("boxes"));
		List<String> boxGroups = BoxJsonDao.getBoxGroups(boxes);

		// E.g. a single group "Sports" with boxes "U9" and "U10" gives "Sports posted in U9 and
		// U10"; with several groups the account name is used instead.
		String poster = getPosterName(tbNotification, boxGroups) + " posted in " + getPosterDetails(boxGroups, boxes);

		tbNotification.setPoster(poster);
		TBNotification.getDao().update(tbNotification);
		return tbNotification;
	}

	private static String getPosterName(TBNotification tbNotification, List<String> boxGroups) {
		// The poster is the group only when all boxes share one group; otherwise it falls back to
		// the account name.
		if (boxGroups.size() == 1) {
			return boxGroups.get(0);
		}
		return tbNotification.getAccountName();
	}

	private static String getPosterDetails(List<String> boxGroups, List<BoxJsonDao> boxes) {
		// With zero or one group the box names are listed, since naming the group would repeat the
		// poster name; e.g. 5 boxes give "A, B and 3 other boxes".
		if (boxGroups.size() == 0 || boxGroups.size() == 1) { // show box
			StringBuilder s = new StringBuilder();

			if (boxes.size() == 0) {
				// Do nothing
			}
			else if (boxes.size() == 1) {
				s.append(boxes.get(0).getName());
			}
			else if (boxes.size() == 2) {
				s.append(boxes.get(0).getName()).append(" and ").append(boxes.get(1).getName());
			}
			else if (boxes.size() == 3) {
				s.append(boxes.get(0).getName()).append(", ").append(boxes.get(1).getName()).append(" and 1 other box");
			}
			else {
				s.append(boxes.get(0).getName()).append(", ").append(boxes.get(1).getName()).append(" and ").append(boxes.size() - 2).append(" other boxes");
			}
			return s.toString();
		}

		// Show group
		StringBuilder s = new StringBuilder();

		// Only two or more groups reach this point; e.g. 4 groups give "G1, G2 and 2 other
		// groups".
		if (boxGroups.size() == 0) {
			// Do nothing
		}
		else if (boxGroups.size() == 1) {
			s.append(boxGroups.get(0));
		}
		else if (boxGroups.size() == 2) {
			s.append(boxGroups.get(0)).append(" and ").append(boxGroups.get(1));
		}
		else if (boxGroups.size() == 3) {
			s.append(boxGroups.get(0)).append(", ").append(boxGroups.get(1)).append(" and 1 other group");
		}
		else {
			s.append(boxGroups.get(0)).append(", ").append(boxGroups.get(1)).append(" and ").append(boxGroups.size() - 2).append(" other groups");
		}
		return s.toString();
	}

	public static void deleteNotification(Context con, final TBNotification notification, final StringResponseHandler responseHandler) {
		String endpoint = "users/" + UserManager.getUid(con) + "/notifications";
		HashMap<String, String> params = new HashMap<>();
		params.put("notifications", "" + notification.getId());
		// Sends the id as the notifications parameter; the local row is only soft-deleted after
		// the server reports success.
		ConnectionManager.getInstance().deleteEndPointJson(con, endpoint, params, new StandardConnectionResponseHandler(responseHandler) {
			@Override
			public void success(JSONObject response) {
				notification.setDeleted(true);
				try {
					// A failed local update is ignored and the caller is still told the delete
					// succeeded.
					TBNotification.getDao().update(notification);
				} catch (SQLException e) {
				}
				responseHandler.handleResponse("", false);
			}
		});
	}

	/**
	 * Hard-deletes every local row, unlike the soft deletes above; UserManager.logout runs this
	 * inside a batch.
	 */
	public static void deleteAllNotifications() throws SQLException {
		for (TBNotification tbNotification : TBNotification.getDao().queryForAll()) {
			TBNotification.getDao().delete(tbNotification);
		}
	}

	/**
	 * Result of a page fetch: nextPageUrl stays "" when the server gives no next link, and
	 * addedNotificationIds holds the ids stored in this call.
	 */
	public static class UpdateNotificationsData {
		public String nextPageUrl = "";
		public List<Long> addedNotificationIds = new ArrayList<>();
	}
}
