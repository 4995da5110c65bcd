/*
 * Keeps business accounts, their posts and their quick links in the local ORMLite database in step
 * with a JSON web API. It also runs business searches whose results go straight to the caller and
 * are not stored. Each fetch method sends a request through the ConnectionManager singleton. On
 * success it reads the "data" array and passes each object to an add-or-update helper, which looks
 * up the row by server id, creates it if absent, copies the fields across and writes it back.
 * Paged endpoints are followed through meta.pagination.links.next, and the collected ids and a
 * page-based sort order carry over between calls. Posts are usually soft deleted through a deleted
 * flag, while deleteAllNewsfeedItems removes rows outright, and listeners hear of changes through
 * the ACCOUNTS_UPDATED and POSTS_UPDATED local broadcasts as well as through the response
 * handlers.
 */
package com.au.talrevio.tiqbiz.model.managers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.au.talrevio.tiqbiz.helpers.DateHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.AccountBox;
import com.au.talrevio.tiqbiz.model.dao.Box;
import com.au.talrevio.tiqbiz.model.dao.Country;
import com.au.talrevio.tiqbiz.model.dao.Form;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.au.talrevio.tiqbiz.model.dao.PostAttachment;
import com.au.talrevio.tiqbiz.model.dao.PostBox;
import com.au.talrevio.tiqbiz.model.dao.PostForm;
import com.au.talrevio.tiqbiz.model.dao.QuickLink;
import com.au.talrevio.tiqbiz.model.dao.json.AccountJsonDao;
import com.au.talrevio.tiqbiz.model.dao.json.UserInfo;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.ConnectionResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.ListResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.ObjectResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StandardConnectionResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;
import com.j256.ormlite.stmt.Where;
import com.squareup.okhttp.HttpUrl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.threeten.bp.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static. The only mutable state the class shares is currentPostIdsUpdating, which
 * lives for the whole process.
 */
public class AccountManager extends ServiceManager {

    /**
     * Local broadcast action sent once, after a full user-account sync has followed all its pages
     * and removed the accounts the server no longer returned.
     */
    public static final String ACCOUNTS_UPDATED = "AccountManager.accounts_updated";
    /**
     * Local broadcast action sent from onPostExecute after each page of posts, including pages
     * that failed to parse.
     */
    public static final String POSTS_UPDATED = "AccountManager.posts_updated";

    /**
     * Used as the per-page limit for the user's businesses and as the sort-order multiplier. Page
     * n starts at n * 99, so page 1 gets 99..197 and page 2 gets 198..296, and the ranges of
     * different pages never overlap.
     */
    private static final int ACCOUNT_PAGE_SIZE = 99;
    /**
     * Used as the per-page limit for posts and as the sort-order base. Page 1 posts start at 30
     * and page 2 at 60, so paged posts never collide with sort order 0 (the latest post) or 1
     * (demoted posts) that addOrUpdateAccount assigns.
     */
    public static final int NEWSFEED_PAGE_SIZE = 30;

    /**
     * Maps a post id to true while its mark-as-read request is in flight. Entries are set back to
     * false when the request ends and are never removed.
     */
    private static Map<Long, Boolean> currentPostIdsUpdating = new HashMap<>();

    /**
     * Convenience overload that only unpacks the Location into latitude and longitude.
     */
    public static void findClosestAccounts(final Context context, final boolean clearLogoCache, Location location,
                                           final ListResponseHandler<AccountJsonDao> responseHandler) {
        findClosestAccounts(context, clearLogoCache, location.getLatitude(), location.getLongitude(), responseHandler);
    }


    public static void findClosestAccounts(final Context context, final boolean clearLogoCache, double latitude, double longitude,
                                           final ListResponseHandler<AccountJsonDao> responseHandler) {
        // Coordinates go out as their default decimal string form, and the server is asked for at
        // most 20 businesses.
        final Map<String, String> parameter = new HashMap<String, String>();
        parameter.put("latitude", "" + latitude);
        parameter.put("longitude", "" + longitude);
        parameter.put("limit", "20");

        addCountryFilterIfRequired(context, parameter);

        ConnectionManager.getInstance().getEndPointJson(context, "businesses", parameter, new StandardConnectionResponseHandler(responseHandler) {

            @Override
            public void success(JSONObject response) {
                try  {
                    JSONArray array = response.getJSONArray("data");
                    // This search passes true as a second argument to createWrappedArray, which
                    // the other search methods leave out.
                    List<AccountJsonDao> accounts = AccountJsonDao.createWrappedArray(array, true);

                    // When asked, each returned account's cached logo image is cleared before the
                    // list reaches the caller. Nothing is written to the database here.
                    if (clearLogoCache) {
                        for (AccountJsonDao account : accounts) {
                            account.clearLogoImageCache(context);
                        }
                    }

                    // An empty error string with noConnection false is how success is reported to
                    // every handler in this class.
                    responseHandler.handleResponse(accounts, "", false);
                } catch (JSONException e)  {
                    // A missing or non-array "data" field gives the caller a null list together
                    // with a fixed error message.
                    responseHandler.handleResponse(null, "Invalid response from server", false);
                }
            }
        });
    }

    public static void findAccount(final Context context, String forCategoryId, final boolean clearLogoCache,
                                   final ListResponseHandler<AccountJsonDao> responseHandler) {
        final Map<String, String> parameter = new HashMap<String, String>();
        parameter.put("category_id", forCategoryId);
        parameter.put("orderBy", "name");
        // A limit of 9999 asks for the whole category, sorted by name, in a single request with no
        // paging.
        parameter.put("limit", "9999");

        addCountryFilterIfRequired(context, parameter);

        ConnectionManager.getInstance().getEndPointJson(context, "businesses", parameter, new StandardConnectionResponseHandler(responseHandler) {

            @Override
            public void success(JSONObject response) {
                try  {
                    JSONArray array = response.getJSONArray("data");
                    List<AccountJsonDao> accounts = AccountJsonDao.createWrappedArray(array);

                    if (clearLogoCache) {
                        for (AccountJsonDao account : accounts) {
                            account.clearLogoImageCache(context);
                        }
                    }

                    responseHandler.handleResponse(accounts, "", false);
                } catch (JSONException e)  {
                    responseHandler.handleResponse(null, "Invalid response from server", false);
                }
            }
        });
    }

    public static void findAccount(final Context context, String searchTerm, final ListResponseHandler<AccountJsonDao> responseHandler) {
        // Terms shorter than three characters, and null or empty terms, send no request. The
        // handler is answered at once with an empty list, so "ab" returns [] immediately.
        if (TextUtils.isEmpty(searchTerm) == false && searchTerm.length() >= 3) {
            final Map<String, String> parameter = new HashMap<String, String>();

            parameter.put("name", searchTerm);
            parameter.put("orderBy", "name");

            addCountryFilterIfRequired(context, parameter);

            ConnectionManager.getInstance().getEndPointJson(context, "businesses", parameter, new StandardConnectionResponseHandler(responseHandler) {
                @Override
                public void success(JSONObject response) {
                    try  {
                        JSONArray array = response.getJSONArray("data");
                        List<AccountJsonDao> accounts = AccountJsonDao.createWrappedArray(array);

                        responseHandler.handleResponse(accounts, "", false);
                    } catch (JSONException e)  {
                        responseHandler.handleResponse(null, "Invalid response from server", false);
                    }
                }
            });
        } else {
            responseHandler.handleResponse(new ArrayList<AccountJsonDao>(), "", false);
        }
    }

    /**
     * Adds country_id to the parameter map in place. It does so when the user's country is marked
     * local-content-only or the user chose to see only results from their own country. A user with
     * no country gets no filter, and a null localContentOnly counts as false because it is checked
     * before unboxing.
     */
    private static void addCountryFilterIfRequired(Context context, Map<String, String> parameter) {
        UserInfo user = UserManager.getUserInfo(context);
        Country country = user.getCountry();

        if (country == null) {
            return;
        }

        if ((country.getLocalContentOnly() != null && country.getLocalContentOnly() == true) || user.onlyResultsFromMyCountry()) {
            parameter.put("country_id", "" + country.getId());
        }
    }

    /**
     * Reloads a single business and upserts it. A null sort order is passed so the account keeps
     * its place in the user's list. Any exception, not only JSON or SQL ones, is reported as an
     * invalid response.
     */
    public static void updateAccountFromServer(final Context context, Account account, final StringResponseHandler responseHandler) {
        String endPoint = "businesses" + "/" + account.getId();

        ConnectionManager.getInstance().getEndPointJson(context, endPoint, new HashMap<String, String>(), new StandardConnectionResponseHandler(responseHandler) {
            @Override
            public void success(JSONObject json) {
                try  {
                    addOrUpdateAccount(json, null);

                    responseHandler.handleResponse("", false);
                } catch (Exception e) {
                    responseHandler.handleResponse("Invalid response from server", false);
                }
            }
        });
    }

    /**
     * Starts a full sync of the current user's businesses. The first URL has no page parameter, so
     * the worker treats it as page 1. The single addedAccountIds list is shared by every page of
     * the sync.
     */
    public static void updateUserAccountsFromServer(final Context context, final StringResponseHandler responseHandler) {
        String endPoint = "users" + "/" + UserManager.getUid(context) + "/" + "businesses";

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(ConnectionManager.API_DOMAIN_NAME)
                .encodedPath("/v6/" + endPoint)
                .addQueryParameter("limit", String.valueOf(ACCOUNT_PAGE_SIZE))
                .build();

        final List<Long> addedAccountIds = new ArrayList<>();

        updateUserAccountsFromServer(context, url.toString(), addedAccountIds, responseHandler);
    }

    /**
     * Handles one page and then either recurses on the next link or, on the last page, finishes
     * the sync. Because each recursive call returns early, the deletion pass, the broadcast and
     * the handler call all happen exactly once, after every page has been stored.
     */
    private static void updateUserAccountsFromServer(final Context context, final String url, final List<Long> addedAccountIds, final StringResponseHandler responseHandler) {
        ConnectionManager.getInstance().getUrlJson(context, url, new StandardConnectionResponseHandler(responseHandler) {
            @Override
            public void success(final JSONObject json) {
                try {
                    // The accounts of a page are upserted inside one ORMLite batch. Any failure in
                    // it abandons the sync with an error before the pagination and deletion steps
                    // run.
                    Account.getDao().callBatchTasks(new Callable<Void>() {
                        public Void call() throws Exception {
                            final Uri uri = Uri.parse(url);
                            int page = 1;
                            try {
                                // With no page parameter, getQueryParameter returns null and
                                // parseInt throws NumberFormatException, so page stays 1.
                                page = Integer.parseInt(uri.getQueryParameter("page"));
                            } catch(NumberFormatException e){}
                            // On page 2 firstSortOrder is 198, so the item at i = 5 gets sort
                            // order 203.
                            int firstSortOrder = page * ACCOUNT_PAGE_SIZE;

                            JSONArray array = json.getJSONArray("data");

                            // Add or update accounts
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject accountJson = array.getJSONObject(i);
                                int sortOrder = firstSortOrder + i;
                                Account account = addOrUpdateAccount(accountJson, sortOrder);
                                // Ids build up across recursive calls because the same list
                                // instance is passed to every page.
                                addedAccountIds.add(account.getId());
                            }

                            return null;
                        }
                    });
                } catch (Exception e) {
                    // Returning here means the following pages and the deletion of stale accounts
                    // are skipped.
                    responseHandler.handleResponse("Invalid response from server", false);
                    return;
                }

                // If more pages get them as well otherwise delete the remaining accounts
                try {
                    // A response without meta.pagination throws JSONException, which is reported
                    // as an error. No accounts are deleted in that case.
                    JSONObject pagination = json.getJSONObject("meta").getJSONObject("pagination");

                    // When "links" is present but is not a JSON object, it is treated as having no
                    // next page.
                    if (pagination.get("links") instanceof JSONObject) {
                        JSONObject links = pagination.getJSONObject("links");
                        if (links.has("next")) {
                            String nextUrl = links.getString("next");
                            updateUserAccountsFromServer(context, nextUrl, addedAccountIds, responseHandler);
                            return;
                        }
                    }

                    // Delete all accounts which were not in response
                    List<Account> not_deleted = Account.getDao().queryBuilder().where().not().in("_id", addedAccountIds).query();
                    // An account absent from every page is removed as follows. Its posts are soft
                    // deleted and its quick links are flagged deleted, and only then is the
                    // account row itself hard deleted.
                    for (Account account : not_deleted) {
                        softDeleteAllPosts(account);

                        for (QuickLink quickLink : account.getQuickLinks()) {
                            quickLink.setDeleted(true);
                            QuickLink.getDao().update(quickLink);
                        }

                        Account.getDao().delete(account);
                    }

                    // Send broadcast so UI can update
                    Intent updatedAccountsIntent = new Intent(ACCOUNTS_UPDATED);
                    // The broadcast goes out before the handler is called. Both run only after the
                    // deletion loop has finished without an SQLException.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(updatedAccountsIntent);

                    responseHandler.handleResponse("", false);
                } catch (JSONException|SQLException e) {
                    responseHandler.handleResponse("Invalid response from server", false);
                }
            }
        });
    }

    /**
     * Upserts one account from its JSON. The named string fields are required, so a missing one
     * throws JSONException to the caller. A null sortOrder keeps the stored order. A new row is
     * first created with only its id and then filled in by the update below.
     */
    private static Account addOrUpdateAccount(JSONObject accountJson, Integer sortOrder) throws JSONException, SQLException {
        // Add or Update Account
        long accountId = accountJson.getLong("id");
        Account account = Account.getDao().queryForId(accountId);
        if (account == null) {
            account = new Account(accountId);
            Account.getDao().create(account);
        }
        account.setName(accountJson.getString("business_name"));
        account.setDesc(accountJson.getString("business_description"));
        account.setAddress(accountJson.getString("address"));
        account.setCity(accountJson.getString("city"));
        account.setState(accountJson.getString("state"));
        account.setPostCode(accountJson.getString("postcode"));
        account.setColour(accountJson.getString("colour"));

        if (sortOrder != null) {
            account.setSortOrder(sortOrder);
        }
        // Without a "relationship" object, the stored badge count is left unchanged.
        if (accountJson.has("relationship")) {
            account.setBadgeCount(accountJson.getJSONObject("relationship").getInt("business_badge_count"));
        }

        // A missing "calendar" field is stored as an empty string rather than keeping the old
        // value.
        if (accountJson.has("calendar")) {
            account.setCalendarType(accountJson.getString("calendar"));
        } else {
            account.setCalendarType("");
        }

        Account.getDao().update(account);

        // Without a latest_post the account's posts are not touched at all.
        if (accountJson.has("latest_post") == false) {
            return account;
        }

        // Remove the latest flag (sort order 0) from all posts of the account
        List<Post> posts = Post.getDao().queryBuilder().where().eq("account_id", account).and().eq("sortOrder", 0).query();
        // Every post currently holding sort order 0 is demoted to 1. After the new latest post is
        // stored with 0, it is the account's only post with sort order 0.
        for (Post post : posts) {
            post.setSortOrder(1);
            Post.getDao().update(post);
        }

        // Add or update most recent post
        JSONObject latestPostJson = accountJson.getJSONObject("latest_post");
        // Sort order 0 marks the account's latest post.
        final Post latestPost = addOrUpdatePost(latestPostJson, account, 0);

        // If the latest post is dated in the future it is not stored. The posts demoted above stay
        // at 1, so the account then has no post with sort order 0.
        if (latestPost == null) {
            // Most recent post not yet published
           return account;
        }

        // Mark all posts published after the latest post as deleted
        try {
            // Any non-deleted post of the account that is dated after the server's latest post is
            // flagged deleted. Failures in this step are caught and ignored, and the account is
            // still returned.
            final List<Post> incorrectLatestPosts = Post.getDao().queryBuilder().where().eq("account_id", account.getId()).and().gt("publishedAt", latestPost.getPublishedAt()).and().eq("deleted", false).query();
            Post.getDao().callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    for (Post post : incorrectLatestPosts) {
                        post.setDeleted(true);
                        Post.getDao().update(post);
                    }

                    return null;
                }
            });
        } catch (Exception e) { }

        return account;
    }

    /**
     * Upserts one post and its boxes, forms and attachments. It returns null, without touching the
     * database, for a post dated in the future. A null sortOrder keeps the stored order.
     */
    private static Post addOrUpdatePost(JSONObject postJson, Account account, Integer sortOrder) throws JSONException, SQLException {
        // Check if post has been published yet
        String dateString = postJson.has("sort_date_local") ?
                postJson.getString("sort_date_local" ) :
                postJson.getString("published_at_local");
        // sort_date_local takes priority over published_at_local when both are present. Whichever
        // is chosen is also stored as publishedAt.
        Date newPublishedAt = parseApiDateTime(dateString);
        // The date is compared with the device's local time. A post dated tomorrow returns null,
        // and if the server later sends it again once that time has passed, it is stored then.
        if (DateHelper.asLocalDateTime(newPublishedAt).isAfter(LocalDateTime.now())) {
            // Post ignored, not yet published
            return null;
        }

        long postId = postJson.getLong("id");
        Post post = Post.getDao().queryForId(postId);


        // The account is set only when the row is created. An existing post keeps its original
        // account.
        if (post == null) {
            post = new Post(postId);
            post.setAccount(account);
            Post.getDao().create(post);
        }
        post.setPostType(postJson.getString("post_type"));
        post.setLogo(postJson.getString("logo"));
        post.setTitle(postJson.getString("title"));
        post.setTitleTranslated(postJson.getString("title_translated"));
        post.setBody(postJson.getString("body_html"));
        post.setBodyTranslated(postJson.getString("body_html_translated"));
        post.setPublishedAt(newPublishedAt);
        post.setUnread(postJson.getBoolean("unread"));
        post.setPinned(postJson.getBoolean("pinned"));
        // JSONObject.isNull is also true for a missing key, so both a null and an absent all_day
        // are stored as false.
        post.setAllDayEvent(postJson.isNull("all_day") ? false : postJson.getBoolean("all_day"));
        // Clearing the flag brings a post back if it was earlier soft deleted by
        // softDeleteAllPosts or by the latest-post check.
        post.setDeleted(false);

        if (sortOrder != null) {
            post.setSortOrder(sortOrder);
        }

        // When suggested_box is absent or null, any suggested box values stored earlier are kept.
        if (postJson.has("suggested_box") && postJson.isNull("suggested_box") == false) {
            JSONObject suggestedBoxJson = postJson.getJSONObject("suggested_box");
            post.setNewBoxId(suggestedBoxJson.getLong("id"));
            post.setNewBoxName(suggestedBoxJson.getString("name"));
            post.setNewBoxHasPassword(suggestedBoxJson.getBoolean("has_password"));
        }
        if (postJson.has("address")) {
            post.setAddress(postJson.getString("address"));
        }
        if (postJson.has("location")) {
            post.setLocation(postJson.getString("location"));
        }
        if (postJson.has("latitude")) {
            // An explicit null coordinate is stored as 0, while a missing key leaves the stored
            // coordinate unchanged.
            post.setLatitude(postJson.isNull("latitude") ? 0 : (float)postJson.getDouble("latitude"));
        }
        if (postJson.has("longitude")) {
            post.setLongitude(postJson.isNull("longitude") ? 0 : (float)postJson.getDouble("longitude"));
        }
        if (postJson.has("start_date")) {
            post.setStartDate(parseApiDateTime(postJson.getString("start_date")));
        }
        if (postJson.has("end_date")) {
            post.setEndDate(parseApiDateTime(postJson.getString("end_date")));
        }

        // The post row is written before the child tables so that their links refer to the stored
        // post.
        Post.getDao().update(post);


        // Update boxes
        JSONArray boxesJson = postJson.getJSONArray("user_boxes");
        // Fetching each child array sits outside its try block, so a missing "user_boxes", "forms"
        // or "attachments" key throws out of the method. Errors inside each child sync are
        // ignored, and the post is still returned.
        try {
            addOrUpdatePostBoxes(boxesJson, post);
        } catch (JSONException e) {
            // Could not update boxes - ignored
        } catch (SQLException e) {
            // Could not update boxes - ignored
        }


        // Update forms
        JSONArray formsJson = postJson.getJSONArray("forms");
        try {
            addOrUpdatePostForms(formsJson, post);
        } catch (JSONException e) {
            // Could not update forms - ignored
        } catch (SQLException e) {
            // Could not update forms - ignored
        }


        // Update attachments
        JSONArray attachmentsJson = postJson.getJSONArray("attachments");
        try {
            addOrUpdatePostAttachment(attachmentsJson, post);
        } catch (JSONException e) {
            // Could not update attachments - ignored
        } catch (SQLException e) {
            // Could not update attachments - ignored
        }

        return post;
    }

    /**
     * Upserts every Box by id, then links it to the post if it is not already linked. Afterwards
     * it deletes this post's links to boxes that are not in the list. Box rows themselves are
     * never deleted here.
     */
    private static void addOrUpdatePostBoxes(JSONArray boxesJson, Post post) throws JSONException, SQLException {
        // Create new boxes if required
        List<Long> newBoxIds = new ArrayList<>();
        for (int i = 0; i < boxesJson.length(); i++) {
            JSONObject boxJson = boxesJson.getJSONObject(i);
            long boxId = boxJson.getLong("id");

            Box box = Box.getDao().queryForId(boxId);
            if (box == null) {
                box = new Box(boxId);
                Box.getDao().create(box);
            }
            box.setName(boxJson.getString("name"));
            Box.getDao().update(box);

            // Check that the box is actually linked to the newsfeed item
            Where<PostBox, Long> where = PostBox.getDao().queryBuilder().where();
            where = where.eq("post_id", post);
            where = where.and();
            where = where.eq("box_id", box);

            // queryForFirst returns null when this post and box are not yet linked.
            PostBox postBox = PostBox.getDao().queryForFirst(where.prepare());
            if (postBox == null) {
                // The position i is recorded only when the link is created. An existing link keeps
                // the position it was created with even if the server reorders the boxes.
                postBox = new PostBox(post, box, i);
                PostBox.getDao().create(postBox);
            }

            newBoxIds.add(boxId);
        }

        // Remove boxes as required
        List<PostBox> deleteBoxes = PostBox.getDao().queryBuilder().where().not().in("box_id", newBoxIds).and().eq("post_id", post.getId()).query();
        // Only the PostBox links are removed. The Box rows they pointed to remain.
        for (PostBox postBox : deleteBoxes) {
            PostBox.getDao().delete(postBox);
        }
    }

    /**
     * Works the same way as addOrUpdatePostBoxes, with Form rows and PostForm links, except that
     * no position is stored on the link.
     */
    private static void addOrUpdatePostForms(JSONArray formsJson, Post post) throws JSONException, SQLException {
        // Create new forms if required
        List<Long> newFormIds = new ArrayList<>();
        for (int i = 0; i < formsJson.length(); i++) {
            JSONObject formJson = formsJson.getJSONObject(i);

            long formId = formJson.getLong("id");
            Form form = Form.getDao().queryForId(formId);
            if (form == null) {
                form = new Form(formId);
                Form.getDao().create(form);
            }
            form.setName(formJson.getString("name"));
            // user_submitted is required as a string. Its value goes through parseApiDateTime.
            form.setUserSubmitted(parseApiDateTime(formJson.getString("user_submitted")));

            Form.getDao().update(form);

            // Check that the form is actually linked to the newsfeed item
            Where<PostForm, Long> where = PostForm.getDao().queryBuilder().where();
            where = where.eq("post_id", post);
            where = where.and();
            where = where.eq("form_id", form);

            PostForm postForm = PostForm.getDao().queryForFirst(where.prepare());
            if (postForm == null) {
                postForm = new PostForm(post, form);
                PostForm.getDao().create(postForm);
            }

            newFormIds.add(formId);
        }

        // Remove forms as required
        List<PostForm> deleteForms = PostForm.getDao().queryBuilder().where().not().in("form_id", newFormIds).and().eq("post_id", post.getId()).query();
        // Links to forms the server no longer lists for this post are deleted, while the Form rows
        // are kept.
        for (PostForm postForm : deleteForms) {
            PostForm.getDao().delete(postForm);
        }
    }

    /**
     * Upserts the post's attachments by id and deletes this post's attachments that are not in the
     * list. Unlike boxes and forms, attachments belong directly to one post and have no join
     * table.
     */
    private static void addOrUpdatePostAttachment(JSONArray attachmentsJson, Post post) throws JSONException, SQLException {
        // Create new attachments if required
        List<Long> newAttachIds = new ArrayList<>();
        for (int i = 0; i < attachmentsJson.length(); i++) {
            JSONObject attachmentJson = attachmentsJson.getJSONObject(i);

            // The id is read as an int and widened to long for the lookup.
            long attachId = attachmentJson.getInt("id");
            PostAttachment attachment = PostAttachment.getDao().queryForId(attachId);
            if (attachment == null) {
                attachment = new PostAttachment(attachId);
                // The owning post is set only on creation, so an existing attachment keeps its
                // original post.
                attachment.setPost(post);
                PostAttachment.getDao().create(attachment);
            }

            attachment.setName(attachmentJson.getString("name"));
            attachment.setMimeType(attachmentJson.getString("mime"));
            attachment.setFileSize(attachmentJson.getString("size"));
            // A null or missing width or height is stored as 0.
            attachment.setImageSizeWidth(attachmentJson.isNull("width") ? 0 : attachmentJson.getInt("width"));
            attachment.setImageSizeHeight(attachmentJson.isNull("height") ? 0 : attachmentJson.getInt("height"));

            PostAttachment.getDao().update(attachment);

            newAttachIds.add(attachId);
        }

        // Remove attachments as required
        List<PostAttachment> deleteAttachments = PostAttachment.getDao().queryBuilder().where().not().in("_id", newAttachIds).and().eq("post_id", post.getId()).query();
        // Stale attachments are matched on their own "_id" column, restricted to this post.
        for (PostAttachment attachment : deleteAttachments) {
            PostAttachment.getDao().delete(attachment);
        }
    }

    /**
     * Fetches in two phases. First, pinned posts are fetched with recursion on and with clearCache
     * applied, so every pinned page is followed. Then, whatever the pinned phase returned, only
     * the first page of non-pinned posts is fetched. The caller receives just the non-pinned
     * result, and its nextPageUrl can be used to load more. With clearCache, posts are soft
     * deleted before the pinned page, and any post the two phases return comes back through
     * setDeleted(false).
     */
    public static void updatePostsFromServer(final Context context, final Account account, final boolean clearCache,
                                             final ObjectResponseHandler<UpdatePostsData> responseHandler) {
        // Get Pinned Posts
        String endPoint = "users" + "/" + UserManager.getUid(context) + "/" + "businesses" + "/" + account.getId() + "/" + "posts";

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(ConnectionManager.API_DOMAIN_NAME)
                .encodedPath("/v6/" + endPoint)
                .addQueryParameter("pinned", "true")
                .addQueryParameter("limit", String.valueOf(NEWSFEED_PAGE_SIZE))
                .build();

        // The pinned result, its error and its connection state are not forwarded to the caller.
        updatePostsFromServer(context, url.toString(), account, true, clearCache, new ObjectResponseHandler<UpdatePostsData>() {
            @Override
            public void handleResponse(UpdatePostsData pinnedPostsData, String error, boolean noConnection) {
                // Get Normal Posts
                String endPoint = "users" + "/" + UserManager.getUid(context) + "/" + "businesses" + "/" + account.getId() + "/" + "posts";

                HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                        .scheme("https")
                        .host(ConnectionManager.API_DOMAIN_NAME)
                        .encodedPath("/v6/" + endPoint)
                        .addQueryParameter("pinned", "false")
                        .addQueryParameter("limit", String.valueOf(NEWSFEED_PAGE_SIZE));

                // recursive is false and clearCache is false, so this loads a single page without
                // wiping the pinned posts just stored.
                updatePostsFromServer(context, urlBuilder.build().toString(), account, false, false, responseHandler);
            }
        });
    }

    /**
     * Loads a single page of calendar posts for one month. The filter is on start_date when
     * addStartDate is true and on end_date otherwise.
     */
    public static void updateCalendarPostsFromServer(Context context, final Account account, int month, int year, boolean addStartDate,
                                                     final ObjectResponseHandler<UpdatePostsData> responseHandler) {
        // The month is zero-padded to two digits: 3 becomes "03" and 12 stays "12". Year Y and
        // month 3 therefore produce the value "Y-03".
        String monthFormatted = month >= 10 ? month + "" : "0" + month;
        String dateQueryString = addStartDate ? "start_date" : "end_date";

        String endPoint = "users" + "/" + UserManager.getUid(context) + "/" + "businesses" + "/" + account.getId() + "/" + "posts";

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                .scheme("https")
                .host(ConnectionManager.API_DOMAIN_NAME)
                .encodedPath("/v6/" + endPoint)
                .addQueryParameter("limit", String.valueOf(NEWSFEED_PAGE_SIZE))
                .addQueryParameter("post_type", "calendar")
                .addQueryParameter(dateQueryString, year + "-" + monthFormatted);

        updatePostsFromServer(context, urlBuilder.build().toString(), account, false, false, responseHandler);
    }

    /**
     * The result of one page fetch. Every call to the paging worker creates its own instance, so
     * in a recursive run the caller receives only the last page's data.
     */
    public static class UpdatePostsData {
        /**
         * Ids of the posts this page stored. Future-dated posts and entries that failed are not
         * included.
         */
        public List<Long> addedPostIds = new ArrayList<>();
        /**
         * The server's next link, or an empty string when there is none. It is set whether or not
         * the worker recursed.
         */
        public String nextPageUrl = "";
    }

    /**
     * Marks a post read by fetching it again from the server and upserting it. An already-read
     * post, or one whose request is still in flight, is answered at once with success. Otherwise
     * onPostIsUpdating fires before any network work starts.
     */
    public static void updatePostAsRead(final Context context, final Post post, final MarkPostReadResponseHandler responseHandler) {
        if (currentPostIdsUpdating.get(post.getId()) != null && currentPostIdsUpdating.get(post.getId()) == true) {
            // Post already in the process of updating
            responseHandler.handleResponse("", false);
            return;
        }

        if (post.getUnread() == false) {
            // Post already marked as read
            responseHandler.handleResponse("", false);
            return;
        }

        responseHandler.onPostIsUpdating();

        try {
            // The post's account is reloaded from the database before it is passed to
            // addOrUpdatePost. On failure the method returns before the in-flight flag is set.
            Account.getDao().refresh(post.getAccount());
        } catch (SQLException e) {
            return;
        }

        // Mark post as being updated now
        currentPostIdsUpdating.put(post.getId(), true);

        // The in-flight flag is set just before this request. Every outcome below clears it again,
        // so a later call for the same post can go ahead.
        String endPoint = "businesses" + "/" + post.getAccount().getId() + "/" + "posts" + "/" + post.getId();

        // A plain ConnectionResponseHandler is used, so failure and noConnection are handled here
        // as well as success. Each of the three clears the in-flight flag.
        ConnectionManager.getInstance().getEndPointJson(context, endPoint, new HashMap<String, String>(), new ConnectionResponseHandler() {
            @Override
            public void success(Map<String, Object> map) {
                JSONObject postJson = (JSONObject) map.get("json");

                // Add/Update post and all related data like boxes / attachments / forms ect
                try {
                    // A null sortOrder keeps the post's place in the feed. A future-dated response
                    // stores nothing here, but the local post is still marked read below.
                    addOrUpdatePost(postJson, post.getAccount(), null);

                    // Mark post as read (cos it was successfully updated from server
                    post.setUnread(false);
                    // addOrUpdatePost loads and writes its own Post instance. This separately
                    // writes the caller's instance with unread set to false.
                    Post.getDao().update(post);

                    // Mark post as not being updated now
                    currentPostIdsUpdating.put(post.getId(), false);

                    responseHandler.handleResponse("", false);
                } catch (JSONException|SQLException e) {
                    // Mark post as not being updated now
                    currentPostIdsUpdating.put(post.getId(), false);

                    responseHandler.handleResponse("Error marking post read", false);
                }
            }

            @Override
            public void failure(String errorMessage, int responseCode, Map<String, Object> map) {
                // Mark post as not being updated now
                currentPostIdsUpdating.put(post.getId(), false);

                // The server's error message goes to the caller unchanged.
                responseHandler.handleResponse(errorMessage, false);
            }

            @Override
            public void noConnection() {
                // Mark post as not being updated now
                currentPostIdsUpdating.put(post.getId(), false);

                // No connection is reported with an empty error and the noConnection flag set.
                responseHandler.handleResponse("", true);
            }
        });
    }

    /**
     * Database work runs in an AsyncTask off the calling thread. The broadcast runs in onPostExecute
     * for every page, and the handler once, for the last page fetched.
     */
    public static void updatePostsFromServer(final Context context, final String url, final Account account, final boolean recursive, final boolean clearCache,
                                             final ObjectResponseHandler<UpdatePostsData> responseHandler) {
        // Each call collects into its own data object. A recursive call creates a fresh one for
        // the next page.
        final UpdatePostsData data = new UpdatePostsData();

        ConnectionManager.getInstance().getUrlJson(context, url, new StandardConnectionResponseHandler(responseHandler) {
            @Override
            public void success(final JSONObject json) {
                // doInBackground returns one of three values. true means this was the last page
                // and it was handled. false means the page failed. null means the work was handed
                // to the next page, which will report to the handler.
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // Only the first call can clear the cache. Recursive calls pass false
                            // so that later pages do not soft delete posts stored from earlier
                            // pages.
                            if (clearCache) {
                                softDeleteAllPosts(account);
                            }

                            Post.getDao().callBatchTasks(new Callable<Void>() {
                                public Void call() throws Exception {
                                    final Uri uri = Uri.parse(url);
                                    int page = 1;
                                    try {
                                        page = Integer.parseInt(uri.getQueryParameter("page"));
                                    } catch(NumberFormatException e){}
                                    // Page 1 starts at 30 and page 2 at 60. A URL without a page
                                    // parameter counts as page 1.
                                    int nextSortOrder = page * NEWSFEED_PAGE_SIZE;

                                    JSONArray array = json.getJSONArray("data");

                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject postData = null;
                                        Post post = null;
                                        int sortOrder = nextSortOrder;

                                        try {
                                            postData = array.getJSONObject(i);
                                            // Sort order only advances for readable entries
                                            nextSortOrder++;
                                            // Errors on a single post are swallowed and the loop
                                            // moves on. A future-dated or failing post still uses
                                            // up a sort slot, so entries [ok, future, ok] on page
                                            // 1 get 30 and 32, with 31 unused.
                                            post = addOrUpdatePost(postData, account, sortOrder);
                                            if (post != null) {
                                                data.addedPostIds.add(post.getId());
                                            }
                                        } catch (JSONException|SQLException e) {
                                            // Ignore and continue
                                        }
                                    }

                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            // Any failure in the batch returns false, and the handler then
                            // receives an invalid-response error.
                            return new Boolean(false);
                        }

                        // If more pages get them as well
                        try {
                            JSONObject pagination = json.getJSONObject("meta").getJSONObject("pagination");

                            if (pagination.get("links") instanceof JSONObject) {
                                JSONObject links = pagination.getJSONObject("links");
                                if (links.has("next")) {
                                    String nextUrl = links.getString("next");

                                    // The next link is recorded even when recursion is off. This
                                    // is how single-page callers learn where to continue.
                                    data.nextPageUrl = nextUrl;
                                    if (recursive && TextUtils.isEmpty(nextUrl) == false) {
                                        // This starts a new request. Its own task will broadcast
                                        // and report for the next page, while this task returns
                                        // null and only broadcasts.
                                        updatePostsFromServer(context, nextUrl, account, recursive, false, responseHandler);
                                        // The next page's task reports to the handler.
                                        return null;
                                    }
                                }

                            }

                            // Reached when there is no next link, or when recursion is off or the
                            // next link is empty.
                            return new Boolean(true);
                        } catch (JSONException e) { }

                        // A response without meta.pagination reports an error even though its
                        // posts were already stored. data still carries their ids.
                        return new Boolean(false);
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        // Send broadcast so UI can update
                        Intent updatedPostsIntent = new Intent(POSTS_UPDATED);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(updatedPostsIntent);

                        // null: this page went on to the next, which reports instead.
                        if (success != null) {
                            // The broadcast goes out for every page, whatever the outcome. Only a
                            // non-null result reaches the handler, with the ids stored by this
                            // page.
                            responseHandler.handleResponse(data, success ? "": "Invalid response from server", false);
                        }

                    }
                }.execute();
            }
        });
    }

    /**
     * The user's subscribed boxes for the account are read before the request is sent. Inside one
     * batch, all of the account's quick links are first flagged deleted, and then each server link
     * that shares at least one subscribed box is upserted, which clears its flag again.
     */
    public static void updateQuickLinksFromServer(final Context context, final Account account, final StringResponseHandler responseHandler) {
        final List<Box> boxes = BoxManager.getSubscribedBoxes(account.getId().toString());

        String endPoint = "businesses" + "/" + account.getId() + "/" + "quicklinks";

        Map<String, String> parameters = new HashMap<>();
        parameters.put("limit", "9999");

        ConnectionManager.getInstance().getEndPointJson(context, endPoint, parameters, new StandardConnectionResponseHandler(responseHandler) {
            @Override
            public void success(final JSONObject json) {
                try {
                    QuickLink.getDao().callBatchTasks(new Callable<Void>() {
                        public Void call() throws Exception {
                            // Delete ALL quick links for account
                            List<QuickLink> existing = QuickLink.getDao().queryBuilder().where().eq("account_id", account.getId()).query();
                            for (QuickLink quickLink : existing) {
                                quickLink.setDeleted(true);
                                QuickLink.getDao().update(quickLink);
                            }

                            // A failure from here on throws out of the batch, and the catch below
                            // reports an invalid response.
                            JSONArray array = json.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject quickLinkJson = array.getJSONObject(i);
                                // The position passed on is the index in the full server array.
                                // Filtered-out links leave gaps, so keeping entries 0 and 2 gives
                                // sort orders 0 and 2.
                                if (isQuickLinkValidForBoxes(quickLinkJson, boxes) == false) {
                                    // User isn't subscribed to any box of the quick link so ignore it
                                    continue;
                                }

                                try {
                                    // A link that fails to parse stays flagged deleted and the
                                    // loop continues.
                                    addOrUpdateQuickLink(quickLinkJson, account, i);
                                } catch (JSONException|SQLException e) {
                                    // Ignore
                                }
                            }

                            // The success response is sent from inside the batch callable, before
                            // the batch returns.
                            responseHandler.handleResponse("", false);

                            return null;
                        }
                    });
                } catch (Exception e) {
                    responseHandler.handleResponse("Invalid response from server", false);
                    return;
                }
            }
        });
    }

    /**
     * Returns true as soon as any box id on the quick link matches a subscribed box. A missing or
     * invalid "boxes" array returns false, and so does an empty one.
     */
    private static boolean isQuickLinkValidForBoxes(JSONObject quickLinkJson, List<Box> boxes) {
        try {
            JSONArray boxesJson = quickLinkJson.getJSONArray("boxes");
            for (int i = 0; i < boxesJson.length(); i++) {
                JSONObject boxJson = boxesJson.getJSONObject(i);

                boolean foundBox = false;
                for (Box box : boxes) {
                    // The ids are compared as numbers, so a link box with id 7 matches a
                    // subscribed box with id 7.
                    if (box.getId() == boxJson.getLong("id")) {
                        foundBox = true;
                        break;
                    }
                }

                if (foundBox) {
                    return true;
                }
            }
        } catch (JSONException e) {
            return false;
        }

        return false;
    }

    /**
     * Upserts one quick link. The id is read as an int and cast to long for the lookup, and the
     * account is set only when the row is created.
     */
    private static void addOrUpdateQuickLink(JSONObject quickLinkJson, Account account, int sortOrder) throws JSONException, SQLException {
         int quickLinkId = quickLinkJson.getInt("id");

        QuickLink quickLink = QuickLink.getDao().queryForId((long) quickLinkId);
        if (quickLink == null) {
            quickLink = new QuickLink(quickLinkId);
            quickLink.setAccount(account);
            QuickLink.getDao().create(quickLink);
        }

        quickLink.setName(quickLinkJson.getString("name"));
        quickLink.setNameTranslated(quickLinkJson.getString("name_translated"));
        quickLink.setIconUrl(quickLinkJson.getString("icon"));
        quickLink.setType(quickLinkJson.getString("type"));
        quickLink.setLink(quickLinkJson.getString("link"));
        quickLink.setSortOrder(sortOrder);
        // Clearing the flag undoes the blanket soft delete done at the start of
        // updateQuickLinksFromServer.
        quickLink.setDeleted(false);

        // Without an "attachment" object, any attachment fields stored earlier are kept.
        if (quickLinkJson.has("attachment")) {
            JSONObject attachmentJson = quickLinkJson.getJSONObject("attachment");

            quickLink.setAttachmentId(attachmentJson.getInt("id"));
            quickLink.setAttachmentName(attachmentJson.getString("name"));
            quickLink.setAttachmentMimeType(attachmentJson.getString("mime"));
        }

        QuickLink.getDao().update(quickLink);
    }

    /**
     * Hard-deletes every row of nine tables, one row at a time and outside any batch. An
     * SQLException stops the process part way through, so the tables not yet reached keep their
     * rows.
     */
    public static void deleteAllNewsfeedItems() throws SQLException {
        List<Post> posts = Post.getDao().queryForAll();
        for (Post post : posts) {
            Post.getDao().delete(post);
        }

        List<QuickLink> quickLinks = QuickLink.getDao().queryForAll();
        for (QuickLink quickLink : quickLinks) {
            QuickLink.getDao().delete(quickLink);
        }

        List<Box> boxes = Box.getDao().queryForAll();
        for (Box box : boxes) {
            Box.getDao().delete(box);
        }

        List<PostBox> postBoxes = PostBox.getDao().queryForAll();
        for (PostBox postBox : postBoxes) {
            PostBox.getDao().delete(postBox);
        }

        List<Form> forms = Form.getDao().queryForAll();
        for (Form form : forms) {
            Form.getDao().delete(form);
        }

        List<PostForm> postForms = PostForm.getDao().queryForAll();
        for (PostForm postForm : postForms) {
            PostForm.getDao().delete(postForm);
        }

        List<AccountBox> accountBoxes = AccountBox.getDao().queryForAll();
        for (AccountBox accountBox : accountBoxes) {
            AccountBox.getDao().delete(accountBox);
        }

        List<PostAttachment> attachments = PostAttachment.getDao().queryForAll();
        for (PostAttachment attachment : attachments) {
            PostAttachment.getDao().delete(attachment);
        }

        List<Account> accounts = Account.getDao().queryForAll();
        for (Account account : accounts) {
            Account.getDao().delete(account);
        }
    }

    /**
     * Flags every post of the account deleted but keeps the rows, so a later upsert can restore
     * them. Failures are caught here, so callers never see an exception from this method despite
     * its throws clause.
     */
    private static void softDeleteAllPosts(final Account account) throws SQLException {
        try {
            Post.getDao().callBatchTasks(new Callable<Void>() {
                                         public Void call() throws Exception {
                                             List<Post> posts = Post.getDao().queryBuilder().where().eq("account_id", account).query();
                                             for (Post post : posts) {
                                                 post.setDeleted(true);
                                                 Post.getDao().update(post);
                                             }

                                             return null;
                                         }
                                     });
        } catch (Exception e) { }
    }

    /**
     * Callback type for updatePostAsRead. onPostIsUpdating is called only when a request is
     * actually about to be sent, and never for posts that are already read or already in flight.
     */
    public interface MarkPostReadResponseHandler extends StringResponseHandler {
        void onPostIsUpdating();
    }
}
