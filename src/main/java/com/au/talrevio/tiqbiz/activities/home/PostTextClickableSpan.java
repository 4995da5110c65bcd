/*
 * Handles taps on text built by PostCellHelper: each span carries a click type fixed at
 * construction, and onClick branches on it. Newsfeed and post web view spans need a post,
 * EXPAND_BOXES hands the post to a listener, and LOAD_URL spans send their url through
 * ContentDownloadHandler, then through a PDF or ICS download with a progress dialog, and otherwise
 * to an in-app web view. The post web view and url paths check ConnectionManager first and show an
 * alert when offline. The spans also drop the default underline while keeping the link colour.
 */
package com.au.talrevio.tiqbiz.activities.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.au.talrevio.tiqbiz.activities.home.newsfeed.NewsfeedActivity;
import com.au.talrevio.tiqbiz.fcm.FCMHelper;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.au.talrevio.tiqbiz.networking.AsyncDownloader;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.content_downloads.ContentDownloadHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.FileResponseHandlerWithProgress;
import com.au.talrevio.tiqbiz.views.webview.TBWebViewActivity;

import java.io.File;
import java.sql.SQLException;

/**
 * Clickable text in a post, which loads the account newsfeed, the post web view,
 * a link or expands the post boxes depending on its click type
 */

public class PostTextClickableSpan extends ClickableSpan {

    /**
     * Activity used to show dialogs and start other screens; the span holds it for as long as the
     * text that owns it.
     */
    private final Activity activity;
    private final OnClickType onClickType;
    private final Post post;
    /**
     * Link target for LOAD_URL; the other click types are built with an empty string and never
     * read it.
     */
    private final String url;
    /**
     * Only EXPAND_BOXES uses this; spans of the other types built in PostCellHelper pass null.
     */
    private final OnBoxExpandedListener onBoxExpandedListener;

    public PostTextClickableSpan(Activity activity, OnClickType onClickType,
                                 Post post, String url, OnBoxExpandedListener listener) {
        this.activity = activity;
        this.onClickType = onClickType;
        this.post = post;
        this.url = url;
        onBoxExpandedListener = listener;
    }

    @Override
    public void onClick(View widget) {
        // LOAD_URL has no case of its own and is handled by default.
        switch (onClickType) {
            case LOAD_ACCOUNT_NEWSFEED:
                if (post == null) {
                    // Post could not be found
                    new AlertDialog.Builder(activity)
                            .setTitle("Error loading newsfeed")
                            .setPositiveButton("OK", null)
                            .show();
                    break;
                }
                // Request code 5000 identifies the result when the newsfeed screen returns to this
                // activity.
                Intent intent = NewsfeedActivity.newIntent(activity, post.getAccount().getId());
                ActivityHelper.startActivityForResultWithAnimation(activity, intent,
                        5000);
                break;

            // The connection is checked before the null post check, so an offline user sees the
            // connection alert even when the post is missing.
            case LOAD_POST_WEB_VIEW:
                // Clicked on body of post
                // Show the web view of it
                if (!ConnectionManager.getInstance().hasNetworkConnection(activity)) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Not connected")
                            .setMessage("Can only load when connected to the internet")
                            .setPositiveButton("OK", null)
                            .show();
                    break;
                }

                if (post == null) {
                    // Post could not be found
                    new AlertDialog.Builder(activity)
                            .setTitle("Error loading post")
                            .setPositiveButton("OK", null)
                            .show();
                    break;
                }

                // Flag it as read in the database when loading it
                try {
                    // The in-memory post is marked read before the update, so this object reads as
                    // read even when the database update fails.
                    post.setUnread(false);
                    Post.getDao().update(post);
                } catch (SQLException e) {
                    // If the update fails, the post will be marked as unread still but
                    // shouldn't impact the view it, so ignore the failure
                }

                AnalyticsHelper.getInstance().logScreenName("Post Web View");
                Intent viewIntent = TBWebViewActivity.newIntent(activity, post.getTitle().toUpperCase(), post.getWebViewUrl());
                ActivityHelper.startActivityWithAnimation(activity, viewIntent);

                // Check if any notifications associated with this post & clear them
                FCMHelper.clearPostNotification(activity, post.getId());
                break;

            case EXPAND_BOXES:
                // This relies on a listener having been passed; linkifyPostBoxesHtml supplies its
                // caller's listener for this type.
                onBoxExpandedListener.onBoxExpanded(post);
                break;

            default:
                // Load the url clicked on inside the app
                if (TextUtils.isEmpty(url)) {
                    // An empty url ends the click with no feedback.
                    break;
                }

                // Requires internet connection to be able to load these
                if (!ConnectionManager.getInstance().hasNetworkConnection(activity)) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Not connected")
                            .setMessage("Can only load when connected to the internet")
                            .setPositiveButton("OK", null)
                            .show();
                    break;
                }

                // Let the content download handler take links that aren't web pages
                // If it's handled, don't handle any further
                if (ContentDownloadHandler.handleNonWebLink(activity, url)) {
                    break;
                }

                // Handle other links
                if (url.endsWith(".pdf")) {
                    // Download the PDF file with a progress dialog
                    final ProgressDialog progressDialog = ViewHelper.createIndeterminateProgressDialog(
                            activity, "Downloading", "Please wait...", 100);

                    // The suffix match is case-sensitive and covers the whole url, so a link
                    // ending in ".PDF", or with a query string after ".pdf", goes to the web view
                    // instead.
                    ContentDownloadHandler.handlePdfDownloadUrl(activity, url,
                            new FileResponseHandlerWithProgress() {
                                @Override
                                public void asyncDownloader(AsyncDownloader asyncDownloader) {
                                    // The dialog appears only once the downloader has started, not
                                    // at click time.
                                    progressDialog.show();
                                }

                                @Override
                                public void progress(long totalBytes, long totalBytesToDownload) {
                                    // The fraction times 100 gives the percent; e.g. 512 of 2048
                                    // bytes gives 0.25 and a progress of 25.
                                    float progress = (float) totalBytes / totalBytesToDownload;
                                    progressDialog.setProgress((int) (progress * 100));
                                }

                                @Override
                                public void handleResponse(File file, String errorMessage, boolean noConnection) {
                                    // The dialog is dismissed on every outcome; the file, error
                                    // message and connection flag are not used here.
                                    ViewHelper.dismissProgressDialog(progressDialog);
                                }
                            });
                    break;

                } else if (url.endsWith(".ics")) {
                    // Download the ICS file with a progress dialog
                    final ProgressDialog progressDialog = ViewHelper.createIndeterminateProgressDialog(
                            activity, "Downloading", "Please wait...", 100);

                    // Same flow as the PDF case, through the ICS handler.
                    ContentDownloadHandler.handleIcsDownloadUrl(activity, url,
                            new FileResponseHandlerWithProgress() {
                                @Override
                                public void asyncDownloader(AsyncDownloader asyncDownloader) {
                                    progressDialog.show();
                                }

                                @Override
                                public void progress(long totalBytes, long totalBytesToDownload) {
                                    float progress = (float) totalBytes / totalBytesToDownload;
                                    progressDialog.setProgress((int) (progress * 100));
                                }

                                @Override
                                public void handleResponse(File file, String errorMessage, boolean noConnection) {
                                    ViewHelper.dismissProgressDialog(progressDialog);
                                }
                            });
                    break;
                }

                // Else will be a webview to load (i.e. website links)
                Uri uri = Uri.parse(url);
                // The host, in upper case, becomes the screen title, so a link to a site shows its
                // host name in capitals.
                final Intent loadUrlIntent = TBWebViewActivity.newIntent(activity,
                        uri.getHost().toUpperCase(), url, true);
                ActivityHelper.startActivityWithAnimation(activity, loadUrlIntent);
                break;
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // super applies the link colour and an underline; only the underline is turned off, so
        // links keep the TextView's link colour.
        ds.setUnderlineText(false);
    }

    /**
     * Each type carries an action url string. PostCellHelper compares these strings to pick the
     * read more span, and LOAD_URL's empty string matches neither of the post actions.
     */
    public enum OnClickType {
        LOAD_ACCOUNT_NEWSFEED("action://load_account"),
        LOAD_POST_WEB_VIEW("action://load_post_web_view"),
        EXPAND_BOXES("action://expand_boxes"),
        LOAD_URL("");

        public final String url;

        OnClickType(String url) {
            this.url = url;
        }
    }

    /**
     * Called with the span's post when an EXPAND_BOXES span is tapped.
     */
    public interface OnBoxExpandedListener {
        void onBoxExpanded(Post post);
    }
}
