/*
 * Fills the body of a home row with the account's latest post, after the parent's populate has
 * bound the shared header. populateChild sets the box-group links, the title and its alignment,
 * and the body text. It also configures the suggested-box, PDF and event components with the
 * account colour and draws the image attachments.
 */
package com.au.talrevio.tiqbiz.activities.home.view_holders;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.PostCellHelper;
import com.au.talrevio.tiqbiz.activities.home.PostTextClickableSpan;
import com.au.talrevio.tiqbiz.activities.home.components.PostEventComponent;
import com.au.talrevio.tiqbiz.activities.home.components.PostPdfComponent;
import com.au.talrevio.tiqbiz.activities.home.components.PostSuggestedBoxComponent;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;

/**
 * Represents a View showing the latest {@link com.au.talrevio.tiqbiz.model.dao.Post} of an
 * {@link com.au.talrevio.tiqbiz.model.dao.Account}.
 */
public class HomeContentViewHolder extends HomeViewHolder {

    /**
     * Shows the post's boxes as linked HTML, set in populateDateTimeAndBoxNames.
     */
    private final TextView dateBoxGroupTextView;
    private final TextView descTextView;

    /**
     * Components found in the row layout; each one configures itself from the post and the account
     * colour.
     */
    private final PostSuggestedBoxComponent postSuggestedBoxComponent;
    private final PostPdfComponent postPdfComponent;
    private final PostEventComponent postEventComponent;

    /**
     * Container that PostCellHelper fills with the post's image attachments.
     */
    private final LinearLayout imageAttachmentsLayout;

    public HomeContentViewHolder(View itemView) {
        super(itemView);

        dateBoxGroupTextView = itemView.findViewById(R.id.box_group_text_view);
        descTextView = itemView.findViewById(R.id.desc_text_view);
        postSuggestedBoxComponent = itemView.findViewById(R.id.suggested_box_view);
        postPdfComponent = itemView.findViewById(R.id.pdf_attachments_view);
        postEventComponent = itemView.findViewById(R.id.calendar_view);
        imageAttachmentsLayout = itemView.findViewById(R.id.image_attachments_layout);
    }

    @Override
    protected void populateChild(Activity activity, Account account, Bundle savedInstanceState, boolean allowBoxLinks, PostTextClickableSpan.OnBoxExpandedListener listener) {
        // Every child view below is bound from this one post.
        Post post = account.getLatestPost();

        populateDateTimeAndBoxNames(activity, account, post, allowBoxLinks, listener);

        titleTextView.setText(post.getTitleForDisplay(activity));
        // The title is right-aligned when its plain text reads right to left, and left-aligned
        // otherwise.
        titleTextView.setGravity(PostCellHelper.isRightToLeft(post.getTitlePlainText(activity)) ? Gravity.RIGHT : Gravity.LEFT);

        PostCellHelper.populateBodyTextView(activity, descTextView, account, post);

        // Computed once and passed to all three components.
        int colour = account.getColourObj(activity);
        postSuggestedBoxComponent.configureLayout(activity, post, colour);
        postPdfComponent.configureLayout(activity, post, colour);
        // Only the event component is given savedInstanceState.
        postEventComponent.configureLayout(activity, post, colour, savedInstanceState);

        int marginTopDp = 20;
        // The 20dp top margin for the image attachments becomes device pixels, for example 40px at
        // a density of 2.
        int marginTopPx = DeviceScreenHelper.convertDpToPx(activity, marginTopDp);
        PostCellHelper.drawImageAttachmentsView(activity, imageAttachmentsLayout, post, marginTopPx);
    }

    /**
     * Sets the box-group text to the HTML from PostCellHelper, passing allowBoxLinks and the
     * listener through. LinkMovementMethod lets the clickable spans react to taps, and the links
     * take the account colour.
     */
    private void populateDateTimeAndBoxNames(Activity activity, Account account, Post post, boolean allowBoxLinks, PostTextClickableSpan.OnBoxExpandedListener listener) {
        dateBoxGroupTextView.setMovementMethod(LinkMovementMethod.getInstance());
        dateBoxGroupTextView.setLinkTextColor(account.getColourObj(activity));
        dateBoxGroupTextView.setText(PostCellHelper.linkifyPostBoxesHtml(activity, post, allowBoxLinks, listener));
    }
}
