/*
 * Manages the signed-in user's session and profile against the server. Login and registration both
 * end in postLoginOrSignUp, which stores the session token through ConnectionManager, fetches the
 * user from users/auth, saves that JSON in preferences and only then sets the logged-in flag. The
 * user is read back lazily into a static UserInfo cache, which is dropped whenever new JSON is
 * written. Profile edits PUT to users/<uid> and write the returned "User" object back the same
 * way. Logout clears the flag, stored user, tokens and image cache at once, then deletes local
 * database content on a background thread before calling back. Callbacks receive an empty string
 * on success and a fromNetworkError flag that is true only when there is no connection.
 */
package com.au.talrevio.tiqbiz.model.managers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.au.talrevio.tiqbiz.fcm.FCMHelper;
import com.au.talrevio.tiqbiz.helpers.ErrorMessageHelper;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.au.talrevio.tiqbiz.model.dao.json.UserInfo;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.ImageManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.ConnectionResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.NoActionConnectionResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StandardConnectionResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager extends ServiceManager {
	private static final String TAG = "com.au.talrevio.tiqbiz.model.managers.UserManager";

	private static final String MOBILE_USER_INFO_PREF_KEY = "user.account.data";
	private static final String MOBILE_USER_IS_LOGGED_IN_PREF_KEY = "user.isLoggedIn";

	/**
	 * Parsed copy of the user JSON stored under MOBILE_USER_INFO_PREF_KEY; null means not yet
	 * parsed or no user.
	 */
	private static UserInfo userInfo;

	/**
	 * Sent as client_version on registration and profile updates.
	 */
	private static final int CURRENT_CLIENT_VERSION = 6;

	/**
	 * Adds highlight flags so a form can mark the email or password field; the two-argument form
	 * maps fromNetworkError to showSnackbarMessage and highlights nothing.
	 */
	public static abstract class PasswordResponseHandler implements StringResponseHandler {
		public abstract void handleResponse(String errorMessage, boolean highlightEmail, boolean highlightPassword, boolean showSnackbarMessage);

		public void handleResponse(String errorMessage, boolean fromNetworkError) {
			handleResponse(errorMessage, false, false, fromNetworkError);
		}
	}

	public static void logIn(final Context con, String email, String password, final PasswordResponseHandler responseHandler) {
		String endpoint = "users/login";
		HashMap<String, String> params = new HashMap<>();
		params.put("email", email);
		params.put("password", password);

		ConnectionManager.getInstance().postEndPointJson(con, endpoint, params, false, new ConnectionResponseHandler() {
			public void success(final Map<String, Object> resp) {
				JSONObject json = (JSONObject) resp.get("json");
				postLoginOrSignUp(con, json, responseHandler);
			}

			public void failure(String errorMessage, int httpResponseCode, Map<String, Object> resp) {
				// 401 means wrong credentials and highlights the password field; 422 means a
				// malformed email and highlights the email field; other codes show the server's
				// parsed error.
				if (httpResponseCode == 401) {
					responseHandler.handleResponse("The email or password entered doesn't appear to belong to an account. Please check your email or password and try again", false, true, false);
					return;
				}
				else if (httpResponseCode == 422) {
					responseHandler.handleResponse("The email you entered doesn't appear to be valid. Please check your email and try again", true, false, false);
					return;
				}
				JSONObject json = (JSONObject) resp.get("json");
				String msg = ErrorMessageHelper.parse(json);
				responseHandler.handleResponse(msg, false);
			}

			public void noConnection() {
				// An empty message with fromNetworkError=true signals there was no connection
				// rather than a server error.
				responseHandler.handleResponse("", true);
			}
		});
	}

	public static void register(final Context con, String fname, String lname, String country, String email, String password, final StringResponseHandler responseHandler) {
		HashMap<String, String> params = new HashMap<>();
		String endpoint = "users";
		params.put("email", email);
		// The email and password are each sent twice to fill the server's confirmation fields.
		params.put("email_confirmation", email);
		params.put("password", password);
		params.put("password_confirmation", password);
		params.put("first_name", fname);
		params.put("last_name", lname);
		params.put("country_id", country);
		params.put("local_content_only", "0");
		// The device's default time zone id is recorded at signup; updateTimeZoneIfRequired keeps
		// it current later.
		params.put("timezone", TimeZone.getDefault().getID());
		params.put("client_version", "" + CURRENT_CLIENT_VERSION);

		ConnectionManager.getInstance().postEndPointJson(con, endpoint, params, new StandardConnectionResponseHandler(responseHandler, true) {
			@Override
			public void success(JSONObject json) {
				postLoginOrSignUp(con, json, responseHandler);
			}
		});
	}

	private static void postLoginOrSignUp(final Context con, JSONObject json, final StringResponseHandler responseHandler) {
		try {
			// The token is stored before updateUserInfoFromServer below, which needs the new
			// session to fetch the user.
			String token = json.getString("token");
			ConnectionManager.getInstance().setSessionToken(con, token);
		} catch (JSONException e) {
			responseHandler.handleResponse(e.getLocalizedMessage(), false);
			return;
		}

		UserManager.updateUserInfoFromServer(con, new StringResponseHandler() {
			public void handleResponse(String error, boolean fromNetworkError) {
				// If the user can't be fetched, logout undoes the half-finished session so the
				// stored token and flags don't remain without a user; its own result is ignored.
				if (!TextUtils.isEmpty(error)) {
					UserManager.logout(con, new StringResponseHandler() {
						@Override
						public void handleResponse(String error, boolean fromNetworkError) {
						}
					});
					responseHandler.handleResponse(error, false);
					return;
				}

				// Push registration is started without waiting, and its result is ignored.
				FCMHelper.registerRegistrationIdWithServer(con, new StringResponseHandler() {
					@Override
					public void handleResponse(String errorMessage, boolean fromNetworkError) {
					}
				});

				// The logged-in flag is set only after the user JSON is stored, so isUserLoggedIn
				// never sees the flag without a cached user.
				TBPreferences.setBoolean(con, MOBILE_USER_IS_LOGGED_IN_PREF_KEY, true);
				responseHandler.handleResponse("", false);
			}
		});
	}

	public static String tempTiqbiz5Password;

	public static void resetPassword(final Activity con, String email, final StringResponseHandler responseHandler) {
		HashMap<String, String> params = new HashMap<>();
		params.put("email", email);

		ConnectionManager.getInstance().postEndPointJson(con, "password/reset", params, new ConnectionResponseHandler() {
			@Override
			public void success(Map<String, Object> responseBody) {
				responseHandler.handleResponse("", false);
			}

			@Override
			public void failure(String errorMessage, int httpResponseCode, Map<String, Object> resp) {
				JSONObject json = (JSONObject) resp.get("json");
				// 404 gives a fixed "not found" message, 422 gives the server's parsed validation
				// error, and other failures pass through the connection layer's message.
				if (httpResponseCode == 404) {
					responseHandler.handleResponse("Email address not found", false);
					return;
				}
				else if (httpResponseCode == 422) {
					String errorMsg = ErrorMessageHelper.parse(json);
					responseHandler.handleResponse(errorMsg, false);
					return;
				}
				responseHandler.handleResponse(errorMessage, false);
			}

			@Override
			public void noConnection() {
				responseHandler.handleResponse("", true);
			}
		});
	}

	public static void updateUserInfoFromServer(final Context con, final StringResponseHandler responseHandler) {
		HashMap<String, String> params = new HashMap<>();
		ConnectionManager.getInstance().getEndPointJson(con, "users/auth", params, new StandardConnectionResponseHandler(responseHandler) {
			@Override
			public void success(JSONObject json) {
				// Replaces the stored user with the users/auth response and drops the cached
				// UserInfo.
				setUserIntoPreferences(con, json);
				responseHandler.handleResponse("", false);
			}
		});
	}

	// User stored as a JSON string; the cached UserInfo is rebuilt on next access
	private static void setUserIntoPreferences(Context con, JSONObject obj) {
		TBPreferences.setString(con, MOBILE_USER_INFO_PREF_KEY, obj.toString());
		userInfo = null;
	}

	/**
	 * Parses the stored JSON on first access and caches it; returns null when nothing is stored or
	 * the JSON can't be parsed, and a null result is not cached, so later calls read preferences
	 * again.
	 */
	public static UserInfo getUserInfo(final Context con) {
		if (userInfo != null) {
			return userInfo;
		}
		String userJson = TBPreferences.getString(con, MOBILE_USER_INFO_PREF_KEY);
		if (TextUtils.isEmpty(userJson)) {
			return null;
		}
		try {
			JSONObject jsonObject = new JSONObject(userJson);
			userInfo = new UserInfo(jsonObject);
			return userInfo;
		} catch (JSONException e) {
			return null;
		}
	}

	public static String getUid(final Context con) {
		UserInfo userInfo = getUserInfo(con);
		// Returns "" rather than null when no user is stored, so endpoint paths built from it
		// still form a string.
		return userInfo == null ? "" : userInfo.getUserId();
	}

	public static boolean isUserLoggedIn(Context con) {
		boolean isLoggedIn = TBPreferences.getBoolean(con, MOBILE_USER_IS_LOGGED_IN_PREF_KEY);
		if (!isLoggedIn) {
			return false;
		}
		// Requires both the flag and a parseable stored user, so a corrupt or cleared user record
		// counts as logged out.
		return getUserInfo(con) != null;
	}

	public static void updateUserInfo(final Context con, String fname, String lname, long countryId, boolean localOnly, boolean emailNotificationsEnabled, String translationLanguage, final StringResponseHandler responseHandler) {
		Map<String, String> params = new HashMap<>();
		params.put("first_name", fname);
		params.put("last_name", lname);
		params.put("country_id", "" + countryId);
		// Booleans are sent as "1" or "0".
		params.put("local_content_only", localOnly ? "1" : "0");
		params.put("email_notifications", emailNotificationsEnabled ? "1" : "0");
		params.put("client_version", "" + CURRENT_CLIENT_VERSION);
		params.put("translation_language", translationLanguage);

		String endPointString = "users/" + getUid(con);

		ConnectionManager.getInstance().putEndPointJson(con, endPointString, params, new StandardConnectionResponseHandler(responseHandler) {
			@Override
			public void success(JSONObject response) {
				try {
					// The updated user is read from the response's "User" object; if that key is
					// missing the exception message is passed on as the error.
					setUserIntoPreferences(con, response.getJSONObject("User"));
					responseHandler.handleResponse("", false);
				} catch (JSONException e) {
					responseHandler.handleResponse(e.getLocalizedMessage(), false);
				}
			}
		});
	}

	public static void updateAvatarImage(final Context con, Bitmap avatarBitmap, final StringResponseHandler responseHandler) {
		ByteArrayOutputStream stream = null;
		byte[] profileBytes;
		try {
			stream = new ByteArrayOutputStream();
			// The bitmap is encoded as JPEG at quality 80; any failure here reports "Could not
			// update image" and sends nothing.
			avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
			profileBytes = stream.toByteArray();
		} catch (Exception e) {
			responseHandler.handleResponse("Could not update image", false);
			return;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException ignored) {
			}
		}

		String endpoint = "users/" + getUid(con) + "/photo";

		Map<String, String> params = new HashMap<>();
		// Uploaded as a binary part named "photo" with file name photo.jpg.
		ConnectionManager.getInstance().postEndPointBinary(con, endpoint, params,
				"photo", "photo.jpg", "image/jpeg", profileBytes,
				new NoActionConnectionResponseHandler(responseHandler));
	}

	public static void clearAvatarImage(final Context con, final StringResponseHandler responseHandler) {
		String endpoint = "users/" + getUid(con) + "/photo";

		Map<String, String> params = new HashMap<>();
		ConnectionManager.getInstance().deleteEndPointJson(con, endpoint, params, new ConnectionResponseHandler() {
			public void success(Map<String, Object> resp) {
				responseHandler.handleResponse("", false);
			}

			public void failure(String errorMessage, int httpResponseCode, Map<String, Object> resp) {
				if (httpResponseCode == 422) {
					JSONObject obj = (JSONObject) resp.get("json");
					String errorMsg = ErrorMessageHelper.parse(obj);
					responseHandler.handleResponse(errorMsg, false);
					return;
				}
				else if (httpResponseCode == 404) {
					responseHandler.handleResponse("", false);
					return;
				}
				responseHandler.handleResponse(errorMessage, false);
			}

			public void noConnection() {
				responseHandler.handleResponse("", true);
			}
		});
	}

	public static void changeEmail(final Context con, String email, String password, final PasswordResponseHandler responseHandler) {
		Map<String, String> params = new HashMap<>();
		params.put("email", email);
		params.put("password", password);

		String endPointString = "users/" + getUid(con);

		ConnectionManager.getInstance().putEndPointJson(con, endPointString, params, false, new ConnectionResponseHandler() {
			public void success(Map<String, Object> resp) {
				try {
					JSONObject json = (JSONObject) resp.get("json");
					setUserIntoPreferences(con, json.getJSONObject("User"));
					responseHandler.handleResponse("", false);
				} catch (JSONException e) {
					responseHandler.handleResponse(e.getLocalizedMessage(), false);
				}
			}

			public void failure(String errorMessage, int httpResponseCode, Map<String, Object> resp) {
				// 401 here means the confirming password was wrong, so the password field is
				// highlighted.
				if (httpResponseCode == 401) {
					responseHandler.handleResponse("The password you entered is incorrect, please try again", false, true, false);
					return;
				}
				else if (httpResponseCode == 422) {
					JSONObject obj = (JSONObject) resp.get("json");
					String errorMsg = ErrorMessageHelper.parse(obj);
					responseHandler.handleResponse(errorMsg, false);
					return;
				}
				responseHandler.handleResponse(errorMessage, false);
			}

			public void noConnection() {
				responseHandler.handleResponse("", true);
			}
		});
	}

	public static void changePassword(final Context con, String currentPassword, String newPassword, final PasswordResponseHandler responseHandler) {
		Map<String, String> params = new HashMap<>();
		params.put("current_password", currentPassword);
		params.put("new_password", newPassword);
		// The new password is sent twice to fill the confirmation field.
		params.put("new_password_confirmation", newPassword);

		String endPointString = "password";

		ConnectionManager.getInstance().putEndPointJson(con, endPointString, params, false, new ConnectionResponseHandler() {
			public void success(Map<String, Object> resp) {
				responseHandler.handleResponse("", false);
			}

			public void failure(String errorMessage, int httpResponseCode, Map<String, Object> resp) {
				if (httpResponseCode == 401) {
					responseHandler.handleResponse("The current password you entered is incorrect, please try again", false, true, false);
					return;
				}
				else if (httpResponseCode == 422) {
					JSONObject obj = (JSONObject) resp.get("json");
					String errorMsg = ErrorMessageHelper.parse(obj);
					responseHandler.handleResponse(errorMsg, false);
					return;
				}
				responseHandler.handleResponse(errorMessage, false);
			}

			public void noConnection() {
				responseHandler.handleResponse("", true);
			}
		});
	}

	public static void updateTimeZoneIfRequired(final Context con) {
		if (!isUserLoggedIn(con)) {
			return;
		}
		// Not null here, since isUserLoggedIn above returned true only when getUserInfo found a
		// user.
		final UserInfo userInfo = getUserInfo(con);
		final String currentTimeZone = TimeZone.getDefault().getID();
		// TextUtils.equals also treats two nulls as equal; no request is made when the stored zone
		// already matches the device.
		if (TextUtils.equals(userInfo.getTimeZone(), currentTimeZone)) {
			return;
		}

		Map<String, String> params = new HashMap<>();
		params.put("timezone", currentTimeZone);

		String endPointString = "users/" + getUid(con);

		ConnectionManager.getInstance().putEndPointJson(con, endPointString, params, new ConnectionResponseHandler() {
			public void success(Map<String, Object> resp) {
				try {
					JSONObject json = (JSONObject) resp.get("json");
					setUserIntoPreferences(con, json.getJSONObject("User"));
				} catch (JSONException e) {
				}
			}

			// Failures are ignored; the stored zone stays stale, so the next call will try again.
			public void failure(String errorMessage, int httpResponseCode, Map<String, Object> resp) {
			}

			public void noConnection() {
			}
		});
	}

	public static void logout(final Context con, final StringResponseHandler responseHandler) {
		// Push unregistration is started before the tokens are cleared below, and its result is
		// ignored.
		FCMHelper.unRegisterRegistrationIdWithServer(con, new StringResponseHandler() {
			@Override
			public void handleResponse(String errorMessage, boolean fromNetworkError) {
			}
		});
		// Local session state is cleared at once, so isUserLoggedIn returns false before the
		// background deletion finishes.
		TBPreferences.setBoolean(con, MOBILE_USER_IS_LOGGED_IN_PREF_KEY, false);
		TBPreferences.setString(con, MOBILE_USER_INFO_PREF_KEY, "");
		userInfo = null;
		ConnectionManager.getInstance().clearAllTokens(con);
		ImageManager.getInstance().clearAllImageCache();

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Conversations, newsfeed items and notifications are deleted in one batch off
					// the main thread; any exception is ignored.
					Post.getDao().callBatchTasks(() -> {
						One2oneManager.deleteAllLocalConversations();
						AccountManager.deleteAllNewsfeedItems();
						TBNotificationManager.deleteAllNotifications();
						return null;
					});
				} catch (Exception ignored) {
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// Runs on the main thread after the deletions and always reports success.
				responseHandler.handleResponse("", false);
			}
		}.execute();
	}
}
