/*
 * Routes WebView navigation: it keeps a loading flag around page loads, seeds the page's
 * localStorage with a session token once, and intercepts links to images, PDFs, calendar files and
 * .mov videos instead of letting the WebView load them. Page start and finish toggle the flag and
 * ask progressBarWebView to refresh its buttons. shouldOverrideUrlLoading chooses a handler from
 * the "name" query parameter or from the URL itself, and video links swap the web container for an
 * in-layout VideoView. The videoView field doubles as the playing state shared by the error
 * handler and stopPlayingVideo, which the activity can call to return to the web content.
 */
package com.au.talrevio.tiqbiz.views.webview;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.networking.AsyncDownloader;
import com.au.talrevio.tiqbiz.networking.content_downloads.ContentDownloadHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.FileResponseHandlerWithProgress;

import java.io.File;

public class TBWebViewClient extends WebViewClient {
    private static final String TAG = TBWebViewClient.class.getName();
    protected final TBWebViewActivity activity;
    private final ProgressBarWebView progressBarWebView;

    private boolean loading = false;
    /**
     * Set after the token bootstrap reloads the originating URL, so that the next finished page
     * wipes the history.
     */
    private boolean clearHistory = false;

    /**
     * Created when a video starts and cleared once dismissed, so the error path and
     * stopPlayingVideo never dismiss it twice through this field.
     */
    private ProgressDialog videoViewProgress;
    /**
     * Non-null from the moment a .mov link is intercepted until stopPlayingVideo runs, whether or
     * not playback has begun.
     */
    private VideoView videoView;

    public TBWebViewClient(TBWebViewActivity activity, ProgressBarWebView progressBarWebView) {
        this.activity = activity;
        this.progressBarWebView = progressBarWebView;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean value) {
        this.loading = value;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.setLoading(true);
        this.progressBarWebView.updateActionBarButtons();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (this.activity == null) {
            return;
        }
        this.setLoading(false);
        this.progressBarWebView.updateActionBarButtons();

        // This runs on the finish after the bootstrap reload, so the back stack no longer holds
        // the page used to inject the token, and the action bar buttons are refreshed to match the
        // emptied history.
        if (this.clearHistory) {
            view.clearHistory();
            this.clearHistory = false;
            this.activity.updateActionBarButtons();
        }

        // One-time bootstrap: the javascript: loads write into the current page's localStorage,
        // then the originating URL is reloaded so it starts with the token present, and the flag
        // is cleared so this does not repeat.
        if (this.activity.needsSetSessionToken) {
            view.loadUrl("javascript:localStorage.setItem('jwt-token', 'Bearer " + TBPreferences.getString(this.activity, "session.token") + "')");
            view.loadUrl("javascript:localStorage.setItem('mobile_device_os', 'android')");
            view.loadUrl(this.activity.originatingUrlString);
            this.clearHistory = true;
            this.activity.needsSetSessionToken = false;
        }

        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView not to load the URL itself; every branch below that
        // handles the link does the same.
        if (ContentDownloadHandler.handleNonWebLink(this.activity, url)) {
            return true;
        }

        Uri lUrlUri = Uri.parse(url);
        // A missing "name" becomes an empty string, so the endsWith checks below simply fail
        // instead of throwing.
        String lUrlFileName = lUrlUri.getQueryParameter("name") == null ? "" : lUrlUri.getQueryParameter("name");
        // Any host containing "service.example" counts, including subdomains.
        boolean lIsTiqbizUri = lUrlUri.getHost().contains("service.example");

        // Image extensions are matched case-sensitively, so "photo.JPG" falls through to the later
        // checks, and an image link on another host is never saved here.
        if (lIsTiqbizUri &&
            (lUrlFileName.endsWith(".png") ||
             lUrlFileName.endsWith(".jpg") ||
             lUrlFileName.endsWith(".jpeg") ||
             lUrlFileName.endsWith(".bmp") ||
             lUrlFileName.endsWith(".gif") ||
             lUrlFileName.endsWith(".jiff"))) {
            this.activity.saveImageToGallery(url);
            return true;
        }

        lUrlFileName = lIsTiqbizUri && !TextUtils.isEmpty(lUrlFileName) ? lUrlFileName : url;

        if (lUrlFileName.endsWith(".pdf")) {
            final ProgressDialog progressDialog = ViewHelper.createIndeterminateProgressDialog(this.activity, "Downloading", "Please wait...", 100);
            ContentDownloadHandler.handlePdfDownloadUrl(this.activity, url, new FileResponseHandlerWithProgress() {
                @Override
                public void asyncDownloader(AsyncDownloader asyncDownloader) {
                    progressDialog.show();
                }
                @Override
                public void progress(long current, long total) {
                    // The percentage comes from float division: 512 of 2048 bytes gives 0.25 * 100
                    // = 25. With total 0 the result is NaN, which the int cast turns into 0.
                    progressDialog.setProgress((int)(((float)current / (float)total) * 100));
                }
                @Override
                public void handleResponse(File pdfResponse, String errorMessage, boolean noConnection) {
                    ViewHelper.dismissProgressDialog(progressDialog);
                }
            });
            return true;
        } else if (lUrlFileName.endsWith(".ics")) {
            final ProgressDialog progressDialog = ViewHelper.createIndeterminateProgressDialog(this.activity, "Downloading", "Please wait...", 100);
            ContentDownloadHandler.handleIcsDownloadUrl(this.activity, url, new FileResponseHandlerWithProgress() {
                @Override
                public void asyncDownloader(AsyncDownloader asyncDownloader) {
                    progressDialog.show();
                }
                @Override
                public void progress(long current, long total) {
                    progressDialog.setProgress((int)(((float)current / (float)total) * 100));
                }
                @Override
                public void handleResponse(File icsResponse, String errorMessage, boolean noConnection) {
                    ViewHelper.dismissProgressDialog(progressDialog);
                }
            });
            return true;
        } else if (lUrlFileName.toLowerCase().endsWith(".mov")) {
            this.activity.findViewById(R.id.webview_container).setVisibility(View.GONE);
            this.activity.findViewById(R.id.videoview_container).setVisibility(View.VISIBLE);

            this.videoViewProgress = ProgressDialog.show(this.activity, "Loading", "Please wait...");
            this.videoView = this.activity.findViewById(R.id.videoview);
            this.videoView.setVideoURI(Uri.parse(url));
            this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    ViewHelper.dismissProgressDialog(TBWebViewClient.this.videoViewProgress);
                }
            });
            this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Returning true marks the error as handled, so the MediaPlayer does not go on
                    // to report completion.
                    TBWebViewClient.this.handleVideoError(what);
                    return true;
                }
            });
            this.videoView.start();

            return true;
        }

        return false;
    }

    /**
     * Always dismisses the loading dialog first. Only the unknown-error case stops playback and
     * restores the web container; the other cases leave the video container shown until
     * stopPlayingVideo is called.
     */
    private void handleVideoError(int errorCode) {
        if(this.videoViewProgress != null) {
            ViewHelper.dismissProgressDialog(this.videoViewProgress);
            this.videoViewProgress = null;
        }

        switch (errorCode) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                this.stopPlayingVideo();

                new AlertDialog.Builder(this.activity)
                    .setTitle("Video not supported")
                    .setMessage("Load in external app?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Load", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // File writing permissions
                            if (ContentDownloadHandler.isExternalStorageWritable() && ContentDownloadHandler.isExternalStorageReadable()) {
                                return;
                            }
                            new AlertDialog.Builder(TBWebViewClient.this.activity)
                                .setTitle("Cannot download video")
                                .setMessage("Please grant FlexiBuzz access to external storage before viewing videos.")
                                .setPositiveButton("OK", null)
                                .show();
                        }
                    }).show();

                break;

            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                new AlertDialog.Builder(this.activity).setMessage("Server connection error").setPositiveButton("OK", null).show();
                break;

            default:
                new AlertDialog.Builder(activity).setMessage("Could not play video").setPositiveButton("OK", null).show();
        }
    }

    public boolean isPlayingVideo() {
        return this.videoView != null;
    }

    /**
     * Does nothing when no video was started. Otherwise it restores the web container, stops
     * playback and nulls videoView, which makes isPlayingVideo return false.
     */
    public void stopPlayingVideo() {
        if (!this.isPlayingVideo()) {
            return;
        }
        if (this.videoViewProgress != null) {
            ViewHelper.dismissProgressDialog(this.videoViewProgress);
            this.videoViewProgress = null;
        }

        this.activity.findViewById(R.id.webview_container).setVisibility(View.VISIBLE);
        this.activity.findViewById(R.id.videoview_container).setVisibility(View.GONE);
        this.videoView.stopPlayback();
        this.videoView = null;
    }

}
