/*
 * Fetches a business's boxes from the API page by page and marks each one with whether the user is
 * subscribed, based on the local AccountBox table. It also keeps that table in step with the
 * server. The public findBox builds the first URL and hands an empty list to the private findBox,
 * which appends each page and follows the response's next link until none is left, then calls the
 * handler once. updateSubscribedBoxesFromServer replaces an account's AccountBox rows with the
 * server's list, and getSubscribedBoxes reads them back. Unsubscribing from all boxes sends one
 * DELETE at a time and then reloads accounts and subscriptions from the server.
 */
package com.au.talrevio.tiqbiz.model.managers;

import android.content.Context;
import android.text.TextUtils;

import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.AccountBox;
import com.au.talrevio.tiqbiz.model.dao.Box;
import com.au.talrevio.tiqbiz.model.dao.json.AccountJsonDao;
import com.au.talrevio.tiqbiz.model.dao.json.BoxJsonDao;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.ListResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.NoActionConnectionResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StandardConnectionResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.squareup.okhttp.HttpUrl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxManager extends ServiceManager {
    /**
     * Starts a box search for one account. A non-empty group narrows the results, and
     * clear_all_user_box_caches makes every returned box drop its cached logo image before it is
     * handed on. The handler gets one complete list, not one call per page.
     */
    public static void findBox(final Context context, final String account_id, String group, boolean clear_all_user_box_caches, final ListResponseHandler<BoxJsonDao> box_list_response_handler)
    {
        String url_path = "businesses/" + account_id + "/boxes";

        // Only the first request is built here, with a page size of 99 and sort_order ordering;
        // later pages use the server's next URL exactly as given.
        final HttpUrl.Builder url_builder = new HttpUrl.Builder()
                .scheme("https")
                .host(ConnectionManager.API_DOMAIN_NAME)
                .encodedPath("/v6/" + url_path)
                .addQueryParameter("limit", "99")
                .addQueryParameter("orderBy", "sort_order");

        if (!TextUtils.isEmpty(group)) {
            url_builder.addQueryParameter("group", group);
        }

        // This fresh ArrayList is the accumulator shared by every page request of this search.
        findBox(context, url_builder.build().toString(), new ArrayList<BoxJsonDao>(), clear_all_user_box_caches, account_id, box_list_response_handler);
    }

    /**
     * Fetches one page and appends its boxes to current_list. It then either recurses with the
     * next link or, on the last page, sets the subscription flags and reports. Each recursion
     * starts from the previous network callback, so pages are fetched strictly one after another.
     */
    private static void findBox(final Context context, String url, final List<BoxJsonDao> current_list, final boolean clear_all_caches, final String account_id, final ListResponseHandler box_list_response_handler)
    {
        ConnectionManager.getInstance().getUrlJson(context, url, new StandardConnectionResponseHandler(box_list_response_handler) {
            @Override
            public void success(JSONObject response) {
                try {
                    final JSONArray boxes_json_array = response.getJSONArray("data");

                    List<BoxJsonDao> boxes = BoxJsonDao.createWrappedArray(boxes_json_array);

                    // Caches are cleared page by page, so each box in the final list has been
                    // cleared once when the flag is set.
                    if (clear_all_caches) {
                        for (BoxJsonDao box: boxes) {
                            box.clearLogoImageCache(context);
                        }
                    }

                    current_list.addAll(boxes);

                    final JSONObject meta_json = response.getJSONObject("meta");
                    final JSONObject pagination_json = meta_json.getJSONObject("pagination");

                    // links is tested with instanceof because it may not be a JSON object; any
                    // other value is treated as having no further page.
                    if (pagination_json.get("links") instanceof JSONObject) {

                        final JSONObject links_json = pagination_json.getJSONObject("links");

                        if (links_json.has("next")) {
                            final String url = links_json.getString("next");

                            BoxManager.findBox(context, url, current_list, clear_all_caches, account_id, box_list_response_handler);
                            // Returning here leaves the reporting to the last page's callback, so
                            // a successful search calls the handler only once.
                            return;
                        }
                    }

                    // Subscription state comes from the stored AccountBox rows, not from this
                    // response, so it is only as current as those rows.
                    final List<Box> subscribed_boxes = BoxManager.getSubscribedBoxes(account_id);
                    for (BoxJsonDao box : current_list) {
                        box.setIsSubscribed(BoxManager.isBoxIdInBoxes(subscribed_boxes, box.getId()));
                    }

                    box_list_response_handler.handleResponse(current_list, "", false);
                } catch (JSONException e) {
                    // A missing data, meta or pagination key on any page ends the whole search
                    // with an empty list and this message, dropping the pages already gathered.
                    box_list_response_handler.handleResponse(new ArrayList<BoxJsonDao>(), "Invalid response from server", false);
                }
            }
        });
    }

    /**
     * Linear scan comparing each stored numeric id with id parsed as a long; for example "42"
     * matches a Box whose getId() is 42. id must be a decimal number, or Long.parseLong throws.
     */
    private static boolean isBoxIdInBoxes(List<Box> subscribed_boxes, String id) {
        for (Box box : subscribed_boxes) {
            if (box.getId().longValue() == Long.parseLong(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the stored subscriptions of one account from the list the server returns for the
     * current user (up to 99 boxes). An empty message signals success.
     */
    public static void updateSubscribedBoxesFromServer(final Context context, final String account_id, final StringResponseHandler string_response_handler) {
        String end_point = "users/" + UserManager.getUid(context) + "/businesses/" + account_id + "/boxes";

        Map<String, String> params = new HashMap<>();
        params.put("limit", "99");

        ConnectionManager.getInstance().getEndPointJson(context, end_point, params, new StandardConnectionResponseHandler(string_response_handler) {
            @Override
            public void success(JSONObject response) {
                try {
                    // The account's AccountBox rows are deleted before the account is looked up,
                    // so even the early exits below leave it with no stored subscriptions.
                    AccountBox.getDao().callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            DeleteBuilder<AccountBox, Long> delete_builder = AccountBox.getDao().deleteBuilder();
                            delete_builder.where().eq("account_id", account_id);
                            delete_builder.delete();
                            return null;
                        }
                    });

                    final JSONArray boxes_json_array = response.getJSONArray("data");

                    // account_id must parse as a long; a NumberFormatException here lands in the
                    // outer catch and is reported as an invalid response.
                    final Account account = Account.getDao().queryForId(Long.parseLong(account_id));


                    // Without a local Account row no links can be stored. An empty server list
                    // still counts as success, since there is nothing to store.
                    if (account == null) {
                        if (boxes_json_array.length() == 0) {
                            string_response_handler.handleResponse("", false);
                        } else {
                            string_response_handler.handleResponse("Can't update boxes for Account", false);
                        }

                    } else {

                        // The delete runs again in the same batch as the inserts, so the rebuild
                        // forms a single unit of work.
                        AccountBox.getDao().callBatchTasks(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {

                                DeleteBuilder<AccountBox, Long> delete_builder = AccountBox.getDao().deleteBuilder();
                                delete_builder.where().eq("account_id", account_id);
                                delete_builder.delete();

                                try {
                                    for (int i = 0; i < boxes_json_array.length(); i++) {
                                        long box_id = boxes_json_array.getJSONObject(i).getLong("id");

                                        // A box unknown locally is created from its id alone, so
                                        // the AccountBox link has a Box row to point to.
                                        Box box = Box.getDao().queryForId(box_id);
                                        if (box == null) {
                                            box = new Box(box_id);
                                            Box.getDao().create(box);
                                        }
                                        AccountBox account_box = new AccountBox(account, box);
                                        AccountBox.getDao().create(account_box);
                                    }
                                } catch (SQLException e) {
                                    // Rolls the batch back; the catch below reports the failure.
                                    throw e;
                                }

                                return null;
                            }
                        });
                        // Reached only once every row is stored.
                        string_response_handler.handleResponse("", false);
                    }
                } catch (Exception e) {
                    // Catches JSON, SQL and number-parsing failures alike, so database errors are
                    // reported with the same invalid-response text.
                    string_response_handler.handleResponse("Invalid response from server", false);
                }
            }
        });
    }

    /**
     * Reads every AccountBox row for the account and refreshes each linked Box from its table
     * before adding it. On a database error it returns whatever was gathered so far, possibly an
     * empty list, instead of throwing.
     */
    public static List<Box> getSubscribedBoxes(String account_id) {
        final List<Box> boxes = new ArrayList<>();

        try {
            final List<AccountBox> account_boxes = AccountBox.getDao().queryForEq("account_id", account_id);

            for (AccountBox account_box : account_boxes) {
                Box.getDao().refresh(account_box.getBox());
                boxes.add(account_box.getBox());
            }

        } catch ( SQLException e) {
            return boxes;
        }

        return boxes;
    }

    /**
     * Convenience overload that takes the account and box ids from a fetched box.
     */
    public static void subscribeToBox(final Context context, final BoxJsonDao box, String password, final UserManager.PasswordResponseHandler password_response_handler) {
        subscribeToBox(context, box.getAccountId(), box.getId(), password, password_response_handler);
    }

    /**
     * Subscribes with a PUT on the box's users path, sending the password only when it is
     * non-empty. A 401 is reported as a wrong password through the four-argument handleResponse;
     * other failures pass the server message on.
     */
    public static void subscribeToBox(final Context context, final String account_id, String box_id, String password, final UserManager.PasswordResponseHandler password_response_handler) {
        final String url_path = "businesses/" + account_id + "/boxes/" + box_id + "/users";

        HashMap<String, String> params = new HashMap<>();

        if (!TextUtils.isEmpty(password)) {
            params.put("password", password);
        }
        ConnectionManager.getInstance().putEndPointJson(context, url_path, params, false, new NoActionConnectionResponseHandler(password_response_handler, true) {
            @Override
            public void failure(String error_message, int status_code, Map<String, Object> response_map) {
                if (status_code == 401) {
                    password_response_handler.handleResponse("The password you entered is incorrect, please try again", false, true, false);
                } else {
                    if (password_response_handler != null) {
                        password_response_handler.handleResponse(error_message, false);
                    }
                }
            }
        });
    }

    /**
     * Unsubscribes from every box stored for the account, one request at a time. Only a failure to
     * read the local rows is reported here; all other outcomes come through the chain.
     */
    public static void unSubscribeToAllBoxes(final Context context, AccountJsonDao account_json, final StringResponseHandler string_response_handler) {
        try {
            final List<AccountBox> account_boxes = AccountBox.getDao().queryForEq("account_id", account_json.getId());
            unSubscribeToBoxes(context, account_json.getId(), account_boxes, 0, string_response_handler);

        } catch (SQLException e) {
            string_response_handler.handleResponse("Could not un-subscribe to all boxes", false);
        }
    }

    /**
     * Recursive step over account_boxes by index. Each success callback advances start_index by
     * one, so the list is walked in order and the walk stops at the first failure. Once the index
     * passes the end, which happens at once for an empty list, accounts are reloaded and then this
     * account's subscriptions. The caller gets only the subscription reload's result; the account
     * reload's message is ignored.
     */
    private static void unSubscribeToBoxes(final Context context, final String account_id, final List<AccountBox> account_boxes, final int start_index, final StringResponseHandler string_response_handler) {
        if (start_index >= account_boxes.size()) {
            // finished un-binding from boxes, refresh boxes from server, then pass the response handler

            AccountManager.updateUserAccountsFromServer(context, new StringResponseHandler() {
                @Override
                public void handleResponse(String error_message, boolean no_connection) {
                    // update all subscribed boxes from server
                    BoxManager.updateSubscribedBoxesFromServer(context, account_id, string_response_handler);
                }
            });
        } else {
            final AccountBox account_box;
            try {
                account_box = account_boxes.get(start_index);

                // Make sure boxes and accounts are both refreshed
                Box.getDao().refresh(account_box.getBox());
                // Both linked rows are refreshed from the database before their ids are read to
                // build the request.
                Account.getDao().refresh(account_box.getAccount());
            } catch (SQLException e) {
                string_response_handler.handleResponse("Could not remove boxes", false);
                return;
            }

            // The URL uses the ids stored on the linked Account and Box rows rather than
            // account_id.
            BoxManager.unSubscribeToBox(context, account_box.getAccount().getId().toString(), account_box.getBox().getId().toString(), new StringResponseHandler() {
                @Override
                public void handleResponse(String error_message, boolean no_connection) {
                    // error_message would either be a blank string on successful un-subscription, or, an error otherwise
                    if (TextUtils.isEmpty(error_message) && !no_connection) {
                        // if successfully un-subscribed then continue
                        BoxManager.unSubscribeToBoxes(context, account_id, account_boxes, start_index + 1, string_response_handler);
                    } else {
                        // error un-subscribing, need to show to user via response handler and NOT refresh boxes
                        string_response_handler.handleResponse(error_message, no_connection);
                    }
                }
            });
        }
    }

    public static void unSubscribeToBox(Context context, BoxJsonDao box, StringResponseHandler string_response_handler) {
        unSubscribeToBox(context, box.getAccountId(), box.getId(), string_response_handler);
    }

    /**
     * Sends a DELETE with no parameters on the box's users path. The unsubscribe chain above
     * treats an empty message with a connection as success.
     */
    public static void unSubscribeToBox(Context context, String account_id, String box_id, StringResponseHandler string_response_handler) {
        String url_path = "businesses/" + account_id + "/boxes/" + box_id + "/users";
        ConnectionManager.getInstance().deleteEndPointJson(context, url_path, new HashMap<String, String>(), new NoActionConnectionResponseHandler(string_response_handler, true));
    }
}
