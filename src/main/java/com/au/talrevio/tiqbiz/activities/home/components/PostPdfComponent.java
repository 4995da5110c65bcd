/*
 * Shows a post's PDF attachments as one row with their names, a size label and download controls,
 * and hides the row when the post has none. configureLayout fills the labels and wires the
 * download buttons. With several PDFs the buttons open the post's web view; with one PDF they
 * start a download whose callbacks report to the PdfDownloadManager singleton. While a download is
 * shown, the progress label and cancel button replace the badge and icon, and
 * hidePdfDownloadProgress switches them back. Each constructor runs commonInit, so the child-view
 * fields are set before any other method uses them.
 */
package com.au.talrevio.tiqbiz.activities.home.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.PdfDownloadManager;
import com.au.talrevio.tiqbiz.fcm.FCMHelper;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.au.talrevio.tiqbiz.model.dao.PostAttachment;
import com.au.talrevio.tiqbiz.networking.AsyncDownloader;
import com.au.talrevio.tiqbiz.networking.content_downloads.ContentDownloadHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.FileResponseHandlerWithProgress;
import com.au.talrevio.tiqbiz.views.webview.TBWebViewActivity;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class PostPdfComponent extends LinearLayout {
    private TextView fileNameTextView;
    private TextView sizeTextView;

    private RelativeLayout downloadPdfBadgeLayout;
    private ImageButton iconDownloadButton;
    private Button textDownloadButton;

    private TextView progressTextView;

    private ImageButton cancelButton;

    public PostPdfComponent(Context context) {
        super(context);
        commonInit(context);
    }

    public PostPdfComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public PostPdfComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit(context);
    }

    /**
     * Inflates the layout into this view and caches its children; every other method reads these
     * fields.
     */
    public void commonInit(Context context) {
        inflate(context, R.layout.layout_post_pdf_component, this);
        fileNameTextView = findViewById(R.id.file_name_text_view);
        sizeTextView = findViewById(R.id.size_text_view);
        downloadPdfBadgeLayout = findViewById(R.id.download_pdf_badge_layout);
        textDownloadButton = findViewById(R.id.text_download_button);
        iconDownloadButton = findViewById(R.id.icon_download_button);
        progressTextView = findViewById(R.id.progress_text_view);
        cancelButton = findViewById(R.id.cancel_button);
    }

    /**
     * Each call replaces the listeners set by an earlier call, so a view bound again acts for the
     * newest post. badgeColour only sets the download badge's background.
     */
    public void configureLayout(final Activity activity, final Post post, int badgeColour) {
        final List<PostAttachment> pdfAttachments = post.getPdfAttachments();
        OnClickListener onClickListener;

        StringBuilder names = new StringBuilder();
        String pdfSize = "-kb";
        // Joins the names with commas; the size label takes the first attachment's size and
        // becomes "Multiple PDFs" from the second on, e.g. "a.pdf" and "b.pdf" give "a.pdf, b.pdf"
        // and "Multiple PDFs".
        for (final PostAttachment attachment : pdfAttachments) {
            if (names.length() > 0) {
                names.append(", ");
                pdfSize = "Multiple PDFs";
            } else {
                pdfSize = attachment.getFileSize();
            }
            names.append(attachment.getName());
        }

        // An empty name list hides the row and returns before any listener is set.
        if (names.length() == 0) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        fileNameTextView.setText(names.toString());
        sizeTextView.setText(pdfSize);

        if (pdfAttachments.size() > 1) {
            hidePdfDownloadProgress();
            onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the post read and saves it; a database error is ignored so the web
                    // view still opens.
                    try {
                        post.setUnread(false);
                        Post.getDao().update(post);
                    } catch (SQLException ignored) {}

                    AnalyticsHelper.getInstance().logScreenName("Post Web View");
                    Intent intent = TBWebViewActivity.newIntent(getContext(), post.getTitle().toUpperCase(), post.getWebViewUrl());
                    ActivityHelper.startActivityWithAnimation(activity, intent);

                    // Clears any notification shown for this post once its web view is started.
                    FCMHelper.clearPostNotification(activity, post.getId());
                }
            };
        } else {
            // The list holds exactly one attachment here, because an empty list returned earlier.
            final PostAttachment pdfAttachment = pdfAttachments.get(0);

            // A null status means no download is running. Otherwise it is the last reported
            // percentage, which is shown again when the view is rebound, with the progress views
            // a rebound view may have hidden.
            Float downloadStatus = PdfDownloadManager.getInstance().getDownloadStatus(pdfAttachment);
            if (downloadStatus == null) {
                hidePdfDownloadProgress();
            } else {
                downloadPdfBadgeLayout.setVisibility(View.GONE);
                iconDownloadButton.setVisibility(View.GONE);
                progressTextView.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                setPdfDownloadProgress(downloadStatus);
            }

            onClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // asyncDownloader switches this view to progress mode at 0% and registers the
                    // downloader with the manager under this attachment, the same key
                    // getDownloadStatus is asked with on a later bind.
                    ContentDownloadHandler.handlePdfDownloadEndPoint(getContext(), pdfAttachment.getAttachmentEndPoint(), new FileResponseHandlerWithProgress() {
                        @Override
                        public void asyncDownloader(AsyncDownloader asyncDownloader) {
                            downloadPdfBadgeLayout.setVisibility(View.GONE);
                            iconDownloadButton.setVisibility(View.GONE);

                            progressTextView.setVisibility(View.VISIBLE);
                            cancelButton.setVisibility(View.VISIBLE);
                            progressTextView.setText("0%");

                            PdfDownloadManager.getInstance().downloadStarted(getContext(), asyncDownloader, pdfAttachment);
                        }

                        @Override
                        public void progress(long loaded, long total) {
                            // An unknown total of -1 is passed on as -1, which
                            // setPdfDownloadProgress shows as "?%"; otherwise 512 of 2048 bytes
                            // gives 25.0.
                            float percentage = (total == -1) ? -1.f : (((float) loaded / (float) total) * 100.f);
                            PdfDownloadManager.getInstance().downloadProgress(getContext(), pdfAttachment, percentage);
                        }

                        @Override
                        public void handleResponse(File file, String errorMessage, boolean noConnection) {
                            // Completion is reported whether or not a file arrived; the file,
                            // error message and connection flag are not read here.
                            PdfDownloadManager.getInstance().downloadCompleted(getContext(), pdfAttachment);
                        }
                    });
                }
            };

            // Only set for a single PDF; in the multiple case the cancel button stays hidden.
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PdfDownloadManager.getInstance().cancelDownload(activity, pdfAttachment);
                }
            });
        }

        // Both buttons share one action, so either one starts the same download or opens the same
        // web view.
        textDownloadButton.setOnClickListener(onClickListener);
        iconDownloadButton.setOnClickListener(onClickListener);

        PostComponentHelper.setBadgeBackgroundColour(activity, downloadPdfBadgeLayout, badgeColour);
    }

    /**
     * Negative values show "?%". Others get one decimal place in the default locale, e.g. 42.857
     * shows "42.9%".
     */
    public void setPdfDownloadProgress(float percentage) {
        if (percentage < 0) {
            progressTextView.setText("?%");
        } else {
            progressTextView.setText(String.format("%.1f", percentage) + "%");
        }
    }

    /**
     * Idle state: the badge and icon are shown and the progress views hidden. The label keeps its
     * old text until the next progress update.
     */
    public void hidePdfDownloadProgress() {
        downloadPdfBadgeLayout.setVisibility(View.VISIBLE);
        iconDownloadButton.setVisibility(View.VISIBLE);

        progressTextView.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }
}
