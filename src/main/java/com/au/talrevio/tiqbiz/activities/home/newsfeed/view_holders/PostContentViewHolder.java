/*
 * Binds one Post into a full feed row. The constructor looks up all child views once; populate is
 * then called on each bind and overwrites every view, because a recycled holder still shows the
 * previous post until it does. The row shows the unread and pinned markers, the logo, the title,
 * the box links, the body and the suggested-box, PDF, event and image-attachment parts. One static
 * logo-URL cache is shared by all instances and tells ImageManager whether a logo is being loaded
 * for the first time. The details button checks the network, marks the post read in the database,
 * logs a screen name, opens the post's web view and clears the post's notification.
 */
package com.au.talrevio.tiqbiz.activities.home.newsfeed.view_holders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.PostCellHelper;
import com.au.talrevio.tiqbiz.activities.home.PostTextClickableSpan;
import com.au.talrevio.tiqbiz.activities.home.components.PostEventComponent;
import com.au.talrevio.tiqbiz.activities.home.components.PostPdfComponent;
import com.au.talrevio.tiqbiz.activities.home.components.PostSuggestedBoxComponent;
import com.au.talrevio.tiqbiz.fcm.FCMHelper;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.ImageManager;
import com.au.talrevio.tiqbiz.views.webview.TBWebViewActivity;

import java.sql.SQLException;

public class PostContentViewHolder extends PostViewHolder {

    /**
     * Shared by every holder in the process and capped at 1000 URLs. Once a URL is evicted, it
     * counts as a first load again.
     */
    private static final LruCache<String, Boolean> hasLoadedPostUrls = new LruCache<>(1000);

    /**
     * The post from the latest populate call. It is null until the first bind.
     */
    private Post post;

    protected final ImageView logoImageView;
    protected final ProgressBar progress;
    protected final TextView titleTextView;
    protected final ImageView unreadImageView;
    protected final ImageView pinnedPostImageView;
    private final TextView dateBoxGroupTextView;
    private final TextView descTextView;
    private final PostSuggestedBoxComponent postSuggestedBoxComponent;
    private final PostPdfComponent postPdfComponent;
    private final PostEventComponent postEventComponent;
    private final LinearLayout imageAttachmentsLayout;
    private final Button viewFullDetailsButton;
    private final TextView viewFullDetailsTextView;

    public Post getPost() {
        return post;
    }

    public ImageView getUnreadImageView() {
        return unreadImageView;
    }

    public PostContentViewHolder(View contentView) {
        super(contentView);

        logoImageView = contentView.findViewById(R.id.logo_image_view);
        progress = contentView.findViewById(R.id.logo_progress);
        titleTextView = contentView.findViewById(R.id.title_text_view);
        unreadImageView = contentView.findViewById(R.id.unread_image_view);
        pinnedPostImageView = contentView.findViewById(R.id.pinned_post_image_view);
        dateBoxGroupTextView = contentView.findViewById(R.id.box_group_text_view);
        descTextView = contentView.findViewById(R.id.desc_text_view);
        postSuggestedBoxComponent = contentView.findViewById(R.id.suggested_box_view);
        postPdfComponent = contentView.findViewById(R.id.pdf_attachments_view);
        postEventComponent = contentView.findViewById(R.id.calendar_view);
        imageAttachmentsLayout = contentView.findViewById(R.id.image_attachments_layout);
        viewFullDetailsButton = contentView.findViewById(R.id.view_full_details_button);
        viewFullDetailsTextView = contentView.findViewById(R.id.view_full_details_text_view);
    }

    @Override
    public void populate(final Activity activity, Bundle savedInstanceState, final String timelineName, final Post post,
                         final Account account, boolean hasExpandedBoxes, PostTextClickableSpan.OnBoxExpandedListener onBoxExpandedListener) {
        this.post = post;

        // Both markers are set to VISIBLE or GONE on every bind, so a recycled row never keeps
        // another post's markers.
        unreadImageView.setVisibility(post.getUnread() ? View.VISIBLE : View.GONE);
        pinnedPostImageView.setVisibility(post.getPinned() ? View.VISIBLE : View.GONE);

        String imageUrl = post.getLogoUrl(activity);
        // On the first bind of URL X, get returns null, so isFirstRun is true and X is stored as
        // true. Every later bind of X reads false until X is evicted. imageUrl must not be null,
        // because android.util.LruCache throws on null keys.
        boolean isFirstRun = hasLoadedPostUrls.get(imageUrl) == null || !hasLoadedPostUrls.get(imageUrl);
        ImageManager.getInstance().getUrlImage(activity, imageUrl, logoImageView, progress, isFirstRun);
        if (isFirstRun)
            hasLoadedPostUrls.put(imageUrl, true);

        titleTextView.setText(post.getTitleForDisplay(activity));

        // This one account colour is used for the links in the box line, for the body links and
        // for all three components below.
        final int colour = account.getColourObj(activity);

        // LinkMovementMethod is needed so the clickable box spans react to taps. Without it, the
        // links are only drawn.
        dateBoxGroupTextView.setMovementMethod(LinkMovementMethod.getInstance());
        dateBoxGroupTextView.setLinkTextColor(colour);
        dateBoxGroupTextView.setText(PostCellHelper.linkifyPostBoxesHtml(activity, post, hasExpandedBoxes, onBoxExpandedListener));

        // Set up body text
        setBodyTextView(activity, descTextView, post, colour);

        // Set suggested box layout
        postSuggestedBoxComponent.configureLayout(activity, post, colour);

        postPdfComponent.configureLayout(activity, post, colour);

        postEventComponent.configureLayout(activity, post, colour, savedInstanceState);

        PostCellHelper.drawImageAttachmentsView(activity, imageAttachmentsLayout, post, 0);

        // A new listener is set on each bind. It captures the post given to this call, so a
        // recycled row opens the post it now shows.
        viewFullDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, the row only shows the dialog. The post stays unread and no
                // activity starts.
                if (!ConnectionManager.getInstance().hasNetworkConnection(activity)) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Not connected")
                            .setMessage("Can only view post details when connected to the internet")
                            .setPositiveButton("OK", null)
                            .show();
                } else {
                    // The read flag is saved before the web view opens. An SQLException is
                    // ignored, and navigation goes ahead anyway. unreadImageView is not hidden
                    // here; it changes only on the next populate.
                    try {
                        post.setUnread(false);
                        Post.getDao().update(post);
                    } catch (SQLException e) {
                    }

                    AnalyticsHelper.getInstance().logScreenName("Text Post Web View");
                    // The title is upper-cased for the web view header, so getTitle must not
                    // return null here.
                    Intent intent = TBWebViewActivity.newIntent(activity, post.getTitle().toUpperCase(), post.getWebViewUrl());
                    ActivityHelper.startActivityWithAnimation(activity, intent);
                    FCMHelper.clearPostNotification(activity, post.getId());
                }
            }
        });

        // Calendar posts get a different button caption. All other post types read "View full
        // details".
        viewFullDetailsTextView.setText(post.isPostTypeCalendar() ? "View in calendar" : "View full details");
    }

    /**
     * Hides the body view when the display body is null or empty, because TextUtils.isEmpty treats
     * both as empty. Otherwise it shows the linkified body, whose spans load the post web view,
     * and sets the alignment.
     */
    private void setBodyTextView(final Activity context, TextView descTextView, Post post, int colour) {
        descTextView.setMovementMethod(LinkMovementMethod.getInstance());
        descTextView.setLinkTextColor(colour);

        String body = post.getBodyForDisplay(context);
        if (TextUtils.isEmpty(body)) {
            descTextView.setVisibility(View.GONE);
        } else {
            descTextView.setVisibility(View.VISIBLE);
            descTextView.setText(PostCellHelper.linkifyPostBodyHtml(context, body, post, true, PostTextClickableSpan.OnClickType.LOAD_POST_WEB_VIEW));
            // Text direction is judged on the plain-text body, not on the HTML. Right-to-left text
            // is right-aligned and everything else is left-aligned.
            descTextView.setGravity(PostCellHelper.isRightToLeft(post.getBodyPlainText(context)) ? Gravity.RIGHT : Gravity.LEFT);
        }
    }
}
