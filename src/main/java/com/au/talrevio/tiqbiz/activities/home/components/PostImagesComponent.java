/*
 * Builds an image tile in code: a centre-cropped image, a centred loading spinner, an optional
 * "+N" overlay over the image, and a button on top that takes the taps. downloadImage sizes the
 * image, binds the tap to one attachment of a list, and starts the load through ImageManager with
 * the spinner. A tap first refreshes the post and its account from the database. If the overlay is
 * showing and the device is online, the tap opens the post's web view; otherwise it opens an image
 * preview of all the attachments, starting at the tapped one. Offline, getImagePreviewEndPoint
 * picks whichever cached size exists.
 */
package com.au.talrevio.tiqbiz.activities.home.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.common.ImagePreviewActivity;
import com.au.talrevio.tiqbiz.fcm.FCMHelper;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.au.talrevio.tiqbiz.model.dao.PostAttachment;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.ImageManager;
import com.au.talrevio.tiqbiz.views.TBTextView;
import com.au.talrevio.tiqbiz.views.webview.TBWebViewActivity;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PostImagesComponent extends RelativeLayout {

    private ImageView imageView;
    private TBTextView overlayTextView;

    private ProgressBar progress;

    private Button button;

    /**
     * The overlay is returned so callers can style its text.
     */
    public TBTextView getOverlayTextView() {
        return overlayTextView;
    }

    public PostImagesComponent(Context context) {
        super(context);
        commonInit(context);
    }

    public PostImagesComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public PostImagesComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit(context);
    }

    private void commonInit(Context context) {
        // Generated ids are needed because the overlay and button rules below refer to the image's
        // id.
        setId(ViewHelper.generateViewId());

        imageView = new ImageView(context);
        imageView.setId(ViewHelper.generateViewId());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        imageView.setLayoutParams(layoutParams);

        // CENTER_CROP fills the bounds and crops whatever overflows them.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        addView(imageView);

        progress = new ProgressBar(context);
        // The spinner is a 40dp square centred in the tile, and ImageManager receives it along
        // with the image.
        RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(
                DeviceScreenHelper.convertDpToPx(context,40),
                DeviceScreenHelper.convertDpToPx(context,40)
        );
        progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
        progress.setLayoutParams(progressLayoutParams);
        addView(progress);

        overlayTextView = new TBTextView(getContext());
        RelativeLayout.LayoutParams overlayTextViewLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Aligning all four edges to the image makes the overlay cover exactly the image's area.
        overlayTextViewLayoutParams.addRule(RelativeLayout.ALIGN_LEFT,imageView.getId());
        overlayTextViewLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());
        overlayTextViewLayoutParams.addRule(RelativeLayout.ALIGN_TOP,imageView.getId());
        overlayTextViewLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,imageView.getId());
        overlayTextView.setLayoutParams(overlayTextViewLayoutParams);
        overlayTextView.setBackgroundColor(getContext().getResources().getColor(R.color.background_black_alpha_70));
        overlayTextView.setTextColor(getContext().getResources().getColor(android.R.color.white));
        overlayTextView.setGravity(Gravity.CENTER);
        overlayTextView.setTextSize(28);
        // The overlay stays hidden until showCountOverlay gets a positive count.
        overlayTextView.setVisibility(GONE);

        addView(overlayTextView);

        // The button is added last, so it sits above the image and the overlay and gets every tap
        // on them; the button_transparent drawable styles it.
        button = new Button(context);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, imageView.getId());
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_TOP,imageView.getId());
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,imageView.getId());
        button.setLayoutParams(buttonLayoutParams);

        button.setBackgroundResource(R.drawable.button_transparent);

        addView(button);
    }

    public void showCountOverlay(int count) {
        // A count of zero or less hides the overlay, and a count of 3 shows "+3".
        if (count <= 0) {
            overlayTextView.setVisibility(GONE);
        } else {
            overlayTextView.setVisibility(VISIBLE);
            overlayTextView.setText("+"+count);
        }
    }

    public void downloadImage(String mediumImageEndPoint, final List<PostAttachment> imageAttachments, final int index, int width, int height) {

        // The tap target is bound before the load starts, so a tap works while the image is still
        // loading.
        setButtonOnClickListener(imageAttachments, index);

        // A fixed width and height centred in the tile replace the match-parent width set in
        // commonInit.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                width,
                height
        );
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);

        imageView.setLayoutParams(layoutParams);

        ImageManager.getInstance().getEndPointImage(getContext(), mediumImageEndPoint, imageView, progress, false);
    }

    private void setButtonOnClickListener(final List<PostAttachment> imageAttachments, final int index) {
        // The attachment is read once here, so an out-of-range index throws at setup and not on
        // tap.
        final PostAttachment attachment = imageAttachments.get(index);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Refreshing the post and then the account from the DAOs loads the title, web
                    // URL and account name used below. A SQLException from either refresh ends in
                    // the "Error loading image" dialog.
                    Post.getDao().refresh(attachment.getPost());
                    Account.getDao().refresh(attachment.getPost().getAccount());

                    // A visible overlay marks the "+N" tile, and a tap on it opens the whole post
                    // instead of one image.
                    if (overlayTextView.getVisibility() == View.VISIBLE) {
                        if (!ConnectionManager.getInstance().hasNetworkConnection(getContext())) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Not connected")
                                    .setMessage("Can only view post details when connected to the internet")
                                    .setPositiveButton("OK", null)
                                    .show();
                        } else {
                            try {
                                // Marking the post read is best effort: a database failure is
                                // ignored and the post still opens.
                                attachment.getPost().setUnread(false);
                                Post.getDao().update(attachment.getPost());
                            } catch (SQLException sqle) {

                            }

                            Intent intent = TBWebViewActivity.newIntent(getContext(), attachment.getPost().getTitle().toUpperCase(), attachment.getPost().getWebViewUrl());

                            // The context must be an Activity for this cast to succeed.
                            ActivityHelper.startActivityWithAnimation((Activity) getContext(), intent);

                            // Any notification shown for this post is cleared once the post is
                            // opened.
                            FCMHelper.clearPostNotification(getContext(), attachment.getPost().getId());
                        }
                    } else {
                        // TextUtils.isEmpty treats null and "" alike. Null comes from being
                        // offline with no cached size of the tapped image.
                        if (TextUtils.isEmpty(getImagePreviewEndPoint(attachment))) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Not connected")
                                    .setMessage("Can only view image when connected to the internet")
                                    .setPositiveButton("OK", null)
                                    .show();

                        } else {
                            // The preview gets every attachment's endpoint, with index choosing
                            // the one it starts on. Offline, each is the copy found in the cache,
                            // or the full endpoint when none is.
                            List<String> imageEndPoints = new ArrayList<String>();
                            for (PostAttachment postAttachment: imageAttachments) {
                                String imageEndPoint = getImagePreviewEndPoint(postAttachment);
                                imageEndPoints.add(TextUtils.isEmpty(imageEndPoint) ? postAttachment.getAttachmentEndPoint() : imageEndPoint);
                            }
                            // The context's class name is passed along with the account name, the
                            // post title and the start index.
                            Intent intent = ImagePreviewActivity.newIntent(getContext(), imageEndPoints, index, attachment.getPost().getAccount().getName(), attachment.getPost().getTitle(), getContext().getClass().getName());
                            ActivityHelper.startActivityWithAnimation((Activity) getContext(), intent);
                        }
                    }
                } catch (SQLException sqle) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Error loading image")
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        });
    }

    /**
     * Online, the full attachment endpoint is always returned. Offline, the cache is checked for
     * the full, then the large, then the medium endpoint, and the first one with an existing file
     * wins, or null if none has one. For example, with only the medium size cached it returns the
     * medium endpoint.
     */
    private String getImagePreviewEndPoint(PostAttachment attachment) {
        if (ConnectionManager.getInstance().hasNetworkConnection(getContext())) {
            return attachment.getAttachmentEndPoint();
        } else {
            File largeImageFile = ImageManager.getInstance().getCachedImageFileForEndPoint(attachment.getAttachmentEndPoint());
            if (largeImageFile != null && largeImageFile.exists()) {
                return attachment.getAttachmentEndPoint();
            }
            largeImageFile = ImageManager.getInstance().getCachedImageFileForEndPoint(attachment.getLargeImageEndPoint());
            if (
                    largeImageFile != null
                    && largeImageFile.exists()
                    ) {
                return attachment.getLargeImageEndPoint();
            }
            File mediumImageFile = ImageManager.getInstance().getCachedImageFileForEndPoint(attachment.getMediumImageEndPoint());
            if (
                    mediumImageFile != null
                    && mediumImageFile.exists()
                    ) {
                return attachment.getMediumImageEndPoint();
            }
            return null;
        }
    }

}
