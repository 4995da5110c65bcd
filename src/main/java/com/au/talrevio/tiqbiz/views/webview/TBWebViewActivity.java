/*
 * Hosts a WebView screen that loads either a URL and title passed in its intent or, when opened
 * from a push notification, a post looked up by id in the local database, refreshing accounts and
 * posts from the server when the post is missing. onCreate configures the WebView, a
 * progress-reporting chrome client, a PDF download listener and a touch listener, and only then
 * picks one of the two loading paths. Page progress drives updateActionBarButtons, which caches
 * the last back/forward state in previousActionBarStatus so the arrow icons are redrawn only on
 * change. Lifecycle methods pause, resume and tear down the WebView. File chooser results, storage
 * permission results and back presses are routed to the chrome client, the image-saving flow or
 * the page history.
 */
package com.au.talrevio.tiqbiz.views.webview;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.fcm.FCMHelper;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.au.talrevio.tiqbiz.model.managers.AccountManager;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.AsyncDownloader;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.content_downloads.ContentDownloadHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.ConnectionResponseWithProgressHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.FileResponseHandlerWithProgress;
import com.au.talrevio.tiqbiz.networking.response_handlers.ObjectResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;

public class TBWebViewActivity extends TBActivity implements ProgressBarWebView {

    /**
     * Summarises the two history flags as neither, both, only back or only forward, so every
     * combination maps to exactly one value, as getCurrentActionBarStatus shows.
     */
    public enum ActionBarStatus {ONLY_CLOSE_ENABLED, BACK_AND_FORWARD_ENABLED, BACK_ENABLED, FORWARD_ENABLED}

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so only the storage
     * request starts the save flow.
     */
    private static final int WRITE_STORAGE_REQUEST_CODE = 9838;

    /**
     * Set from the intent in onCreate; it chooses between the URL path and the post-lookup path,
     * and makes onOptionsItemSelected skip the superclass handling.
     */
    private boolean loadedFromNotification = false;

    /**
     * Intent extra keys shared by the factory methods and onCreate; the notification intent
     * carries only the flag, post id and account id, with no URL or title.
     */
    private static final String INTENT_PARAM_URL = "url_string";
    private static final String INTENT_PARAM_TITLE = "title";
    private static final String INTENT_PARAM_SHOW_STANDARD_APP_BAR = "standard_app_bar";
    private static final String INTENT_PARAM_LOADED_FROM_NOTIFICATION = "from_notification";
    private static final String INTENT_PARAM_POST_ID = "post_id";
    private static final String INTENT_PARAM_ACCOUNT_ID = "account_id";

    private WebView webView;
    private ProgressBar progressBar;

    private ImageButton backImageButton;
    private ImageButton forwardImageButton;
    private ImageButton reloadImageButton;

    /**
     * True shows the standard Toolbar with home/up and back-key history navigation; false shows
     * the custom nav bar with its own back, forward and close buttons.
     */
    private boolean showStandardAppBar;

    /**
     * The URL passed to loadWebView, kept even when a blank page on the app's domain is loaded in
     * its place.
     */
    public String originatingUrlString;

    private TBWebViewChromeClient webChromeClient;

    /**
     * Raised by loadWebView when the URL contains the app's web domain.
     */
    protected boolean needsSetSessionToken = false;

    private TBWebViewClient webViewClient;

    /**
     * URL of the image waiting to be saved, stored so it survives the asynchronous permission
     * prompt until saveImageToGalleryPermissionGranted reads it.
     */
    private String bitmapToSaveUrl;
    private Bitmap bitmapToSaveToGallery;

    /**
     * Last status applied to the nav buttons; it starts null, so the first updateActionBarButtons
     * call always draws them.
     */
    private ActionBarStatus previousActionBarStatus;

    /**
     * Shorthand for the custom nav bar variant, with withStandardAppBar false.
     */
    public static Intent newIntent(Context context, String title, String urlString) {
        return newIntent(context, title, urlString, false);
    }

    public static Intent newIntent(Context context, String title, String urlString, boolean withStandardAppBar) {
        Intent intent = new Intent(context, TBWebViewActivity.class);
        intent.putExtra(INTENT_PARAM_TITLE, title);
        intent.putExtra(INTENT_PARAM_URL, urlString);
        intent.putExtra(INTENT_PARAM_SHOW_STANDARD_APP_BAR, withStandardAppBar);
        return intent;
    }

    /**
     * Builds an intent for a post opened from a push; onCreate treats a missing id as -1 and
     * reports an invalid push.
     */
    public static Intent newIntentFromNotification(Context context, long postId, long accountId) {
        Intent intent = new Intent(context, TBWebViewActivity.class);
        intent.putExtra(INTENT_PARAM_LOADED_FROM_NOTIFICATION, true);
        intent.putExtra(INTENT_PARAM_POST_ID, postId);
        intent.putExtra(INTENT_PARAM_ACCOUNT_ID, accountId);
        return intent;
    }

    /**
     * Hides any full-screen custom view, stops and clears loading, detaches both clients, then
     * destroys the WebView and nulls the field, so the null checks in updateActionBarButtons and
     * onOptionsItemSelected see it gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        webChromeClient.onHideCustomView();
        webView.stopLoading();
        webView.loadUrl("");
        webView.reload();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
    }

    /**
     * WebView's pauseTimers is process-wide and pauses JavaScript timers for every WebView, so
     * onResume must call resumeTimers to restart them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //Don't need to do anything
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs in a fixed order: layout, views, WebView settings and cookies, clients and listeners,
     * then the first load, so both clients are attached before any request starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        showBackAnimations = true;

        // Read before any load, because setAppBarTitle uses it to decide which bar is shown.
        showStandardAppBar = getIntent().getBooleanExtra(INTENT_PARAM_SHOW_STANDARD_APP_BAR, false);

        //Set up views
        loadedFromNotification = getIntent().getBooleanExtra(INTENT_PARAM_LOADED_FROM_NOTIFICATION, false);
        progressBar = findViewById(R.id.progress_bar);
        backImageButton = findViewById(R.id.actionbar_back_image_button);
        forwardImageButton = findViewById(R.id.actionbar_forward_image_button);
        reloadImageButton = findViewById(R.id.actionbar_reload_image_button);

        //Set up the button for reloading (refresh button)
        setImageButtonEnabled(this, true, reloadImageButton, R.drawable.ic_action_refresh);

        //WebView and client
        webView = findViewById(R.id.webview);
        webViewClient = new TBWebViewClient(this, this);

        //Set up web view settings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // Together with the wide viewport below, pages are laid out at their own width and zoomed
        // out to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);


        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        //enable zoom
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);

        //Set cookies
        ConnectionManager.getInstance().syncOkHttpCookiesWithWebKitCookies(this);

        //Set the client
        webView.setWebViewClient(webViewClient);

        //Chrome web client with callbacks
        webChromeClient = new TBWebViewChromeClient(this) {

            // Called repeatedly during each page load; it also refreshes the nav buttons, because
            // history can change with every navigation.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                progressBar.setProgress(newProgress);
                // For example, 40 keeps the bar visible, and 100 hides it until the next load
                // reports less than 100.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);

                updateActionBarButtons();
            }
        };

        //Set the web chrome client up
        webView.setWebChromeClient(webChromeClient);

        //Handle downloading files

        webView.setDownloadListener(new DownloadListener() {
            // Downloads of any other MIME type fall through and are ignored.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {

                //Only pdf downloads are handled
                if (TextUtils.equals(mimetype, "application/pdf")) {
                    final ProgressDialog progressDialog = ProgressDialog.show(TBWebViewActivity.this, "Downloading", "Please wait");
                    ContentDownloadHandler.handlePdfDownloadUrl(TBWebViewActivity.this, url,  new FileResponseHandlerWithProgress() {

                        @Override
                        public void progress(long bytesMoved, long totalSize) {
                            // Percentage from the byte counts; for example, 512 of 2048 bytes
                            // gives 25.
                            progressDialog.setProgress((int)((float)bytesMoved/(float)totalSize * 100.0f));
                        }

                        @Override
                        public void handleResponse(File file, String errorMessage, boolean noConnection) {
                            // The dialog is dismissed on success and failure alike, and neither
                            // the file nor the error is shown here.
                            ViewHelper.dismissProgressDialog(progressDialog);
                        }

                        @Override
                        public void asyncDownloader(AsyncDownloader asyncDownloader) {

                        }
                    });
                }
            }});

        //requests focus on the webview
        webView.requestFocus(View.FOCUS_DOWN);

        //Listen for when the web view is touched
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Requests focus on press and release so the WebView holds focus for page input;
            // returning false leaves the touch to the WebView's own handling.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // The URL path expects the title and url extras that newIntent sets.
        if (!loadedFromNotification) {
            loadWebView(getIntent().getExtras().getString(INTENT_PARAM_TITLE), getIntent().getExtras().getString(INTENT_PARAM_URL));
        }
        else {
            //Can only load from notification if logged in
            if (!UserManager.isUserLoggedIn(this)) {
                // Returns without showing a progress dialog or loading anything; OK sends the user
                // to the welcome screen.
                new AlertDialog.Builder(this)
                        .setTitle("Not logged in")
                        .setMessage("Please log in to view Post")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityHelper.showWelcomeActivity(TBWebViewActivity.this);
                            }
                        })
                        .show();

                return;
            }

            // Stays up across all the asynchronous steps below and is dismissed on each exit,
            // either directly or through handleLoadFromNotificationError.
            final ProgressDialog progress = ProgressDialog.show(this, "Loading", "Please wait...");

            //Get account and try to make initial webview load using Post ID
            final long postId = getIntent().getExtras().getLong(INTENT_PARAM_POST_ID, -1);
            // Missing extras default to -1, the same value that loadWebView(long) rejects.
            final long accountId = getIntent().getExtras().getLong(INTENT_PARAM_ACCOUNT_ID, -1);

            //These two things must exist, if not we can't load anything
            if (postId == -1 || accountId == -1) {
                handleLoadFromNotificationError(progress, "Invalid push received");
                return;
            }

            //If the post already exists try to load it
            if (loadWebView(postId)) {
                //Hide the progress bar
                ViewHelper.dismissProgressDialog(progress);
                return;
            }

            //If we couldn't load using Post ID, update accounts
            AccountManager.updateUserAccountsFromServer(this, new StringResponseHandler() {
                // Runs after the account refresh whatever its outcome; errorMessage and
                // noConnection are not checked, and the local database is queried instead.
                @Override
                public void handleResponse(String errorMessage, boolean noConnection) {

                    //Get the account
                    Account account = null;
                    try {
                        // Reads the refreshed local copy; a SQL failure and a missing row are
                        // reported with different messages.
                        account = Account.getDao().queryForId(accountId);
                    } catch (SQLException e) {
                        handleLoadFromNotificationError(progress, "Account not found");
                        return;
                    }

                    //Make sure we got an account
                    if (account == null || account.getId() == null) {
                        handleLoadFromNotificationError(progress, "Invalid account");
                        return;
                    }

                    //Update the account's posts
                    AccountManager.updatePostsFromServer(TBWebViewActivity.this, account, false, new ObjectResponseHandler<AccountManager.UpdatePostsData>() {
                        @Override
                        public void handleResponse(AccountManager.UpdatePostsData object, String errorMessage, boolean noConnection) {
                            //regardless of data in response, try to load the post again from the updated db
                            ViewHelper.dismissProgressDialog(progress);
                            // A second miss after both refreshes is final, and the error dialog
                            // closes the screen.
                            if (!loadWebView(postId)) {
                                handleLoadFromNotificationError(progress, "Could not download post");
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Returns true only when a post with this id is in the local database and has been handed to
     * loadWebView(String, String); -1, a query error or a missing row give false, and the caller
     * then refreshes from the server.
     */
    private boolean loadWebView(long postId) {

        if (postId == -1) {
            return false;
        }

        //Clear the notification
        FCMHelper.clearPostNotification(this, postId);

        //Load the post
        Post post;
        try{
            // The notification for this post is cleared above even when this lookup fails.
            post = Post.getDao().queryForId(postId);
        } catch (SQLException e) {
            return false;
        }

        //If found, use it to load
        if (post != null) {
            // The title is upper-cased here and again in setAppBarTitle, so the custom bar's text
            // view, which gets the title unchanged, also shows it upper-case.
            loadWebView(post.getTitle().toUpperCase(), post.getWebViewUrl());
            return true;
        }

        return false;
    }

    /**
     * url must be non-null because of the contains check; the title and originatingUrlString are
     * set even if the WebView is already destroyed.
     */
    private void loadWebView(String title, String url) {

        originatingUrlString = url;
        setAppBarTitle(title);

        if (webView == null) {
            return;
        }

        //Load the url
        if (url.contains(ConnectionManager.WEB_VIEW_DOMAIN_NAME)) {
            //Flag for the web client to set the session token
            this.needsSetSessionToken = true;
            //load a blank page in the domain
            String urlString =  "https://" + ConnectionManager.WEB_VIEW_DOMAIN_NAME + "/static/blank.html";
            // For URLs on the app's web domain, a blank page on that same domain is loaded instead
            // of url, while the real URL stays in originatingUrlString and needsSetSessionToken is
            // raised.
            webView.loadUrl(urlString);
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Shows exactly one of the two bars: either the Toolbar through setupAppBar, or the custom nav
     * bar with its title text and green close, back and forward icons.
     */
    private void setAppBarTitle(String title) {

        //Get the standard app bar
        Toolbar toolbar = findViewById(R.id.tb_toolbar);
        LinearLayout tbBar = findViewById(R.id.webview_navbar);

        if (showStandardAppBar) {

            toolbar.setVisibility(View.VISIBLE);
            tbBar.setVisibility(View.GONE);

            //Set up the app bar
            setupAppBar(title.toUpperCase());

        }
        else {

            toolbar.setVisibility(View.GONE);
            tbBar.setVisibility(View.VISIBLE);

            //Set up the app bar
            setTitle(title.toUpperCase());

            //Set the text
            TextView titleTextView = findViewById(R.id.actionbar_title_text_view);
            // Unlike the activity title above, the text view gets the title as passed, without
            // upper-casing.
            titleTextView.setText(title);

            //Make all the buttons green
            setImageButtonGreen(findViewById(R.id.actionbar_close_image_button));
            // Later redraws by setImageButtonEnabled replace these icons, green when enabled and
            // grey when not.
            setImageButtonGreen(backImageButton);
            setImageButtonGreen(forwardImageButton);
        }

    }

    /**
     * Shared exit for every failure on the notification path; OK finishes the activity so no empty
     * WebView is left behind.
     */
    private void handleLoadFromNotificationError(ProgressDialog progressDialog, String message) {

        //Hide the progress bar and alert user that an error occurred
        ViewHelper.dismissProgressDialog(progressDialog);

        // Callbacks can arrive after the user has left, so no dialog is shown for an activity that
        // is already finishing.
        if (isFinishing()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("Could not load post")
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TBWebViewActivity.this.finish();
                    }
                })
                .show();
    }

    /**
     * Tints the button's current drawable in place; see convertDrawableToGreen.
     */
    private void setImageButtonGreen(ImageButton imageButton) {
        Drawable greenDrawable = convertDrawableToGreen(imageButton.getDrawable());
        imageButton.setImageDrawable(greenDrawable);
    }

    /**
     * Saves at once when storage write permission is held; otherwise it asks for permission and
     * the flow continues in onRequestPermissionsResult.
     */
    public void saveImageToGallery(String url) {

        this.bitmapToSaveUrl = url;

        //First off, check if we have permission to write to storage
        boolean hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (hasWriteExternalStoragePermission) {
            saveImageToGalleryPermissionGranted();
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST_CODE);
        }
    }

    /**
     * Reverses onPause, and resumeTimers restarts the process-wide timers paused there.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Resume the web view
        webView.onResume();
        webView.resumeTimers();
     }

    /**
     * Delivers the file chooser result to whichever upload callback the chrome client left
     * pending, then clears that callback so it is answered only once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        //Only the file chooser result is handled here
        if (requestCode != TBWebViewChromeClient.FILE_CHOOSER_RESULT_CODE) {
            return;
        }

        if (webChromeClient.fileUploadMessage != null) {
            // A cancelled chooser or a null intent yields null, which tells the page no file was
            // picked.
            Uri uri = intent != null && resultCode == RESULT_OK ? intent.getData() : null;
            webChromeClient.fileUploadMessage.onReceiveValue(uri);
            webChromeClient.fileUploadMessage = null;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && webChromeClient.fileUploadMessageLollipop != null) {
            // parseResult turns the result into a Uri array, or null on cancel.
            webChromeClient.fileUploadMessageLollipop.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            webChromeClient.fileUploadMessageLollipop = null;
        }
    }

    /**
     * Home/up steps back in page history only with the standard app bar; with no history, or when
     * opened from a notification, it falls through to the return below.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //If it was the home/up button and we have a WebView that can go back
        //then simply go back
        if (item.getItemId() == android.R.id.home && showStandardAppBar) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        //If the activity was loaded from the notification the item is not handled here
        return loadedFromNotification ? false : super.onOptionsItemSelected(item);
    }

    /**
     * Back is consumed in this order: leave full screen, stop a playing video, step back in
     * history (standard app bar only), else leave the activity.
     */
    @Override
    public void onBackPressed() {

        //When full screened the back button should leave full screen mode, not
        //go back to the controller
        if (webChromeClient.isFullScreen()) {
            // The else-if chain ends here, so hiding full screen is the only action for this
            // press.
            webChromeClient.onHideCustomView();
        }
        else if (webViewClient.isPlayingVideo()) {
            webViewClient.stopPlayingVideo();
            return;
        }

        //If the standard app bar is showing and the webview can go back then we
        //step back a page rather than going out of this activity
        else if (showStandardAppBar && webView != null && webView.canGoBack()) {
            webView.goBack();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Only the first grant result is checked because the storage request asks for a single
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (requestCode == WRITE_STORAGE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Save the image to gallery
                saveImageToGalleryPermissionGranted();
            }
            else {
                //Tell user we cannot save the image to gallery
                new AlertDialog.Builder(this)
                        .setTitle("Permission not granted")
                        .setMessage("Cannot save image to Gallery if permission not granted")
                        .setPositiveButton("OK", null)
                        .show();
            }
        }
    }

    /**
     * Downloads bitmapToSaveUrl into Pictures/tiqbiz, names the file from the current time in
     * milliseconds plus an extension taken from the URL's name query parameter, and registers the
     * file with the media scanner on success.
     */
    private void saveImageToGalleryPermissionGranted() {

        //First off parse the url and get the name of the string
        if (TextUtils.isEmpty(bitmapToSaveUrl)) {
            //Tell user we got an error
            new AlertDialog.Builder(this)
                    .setTitle("Error downloading image")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        Uri uri = Uri.parse(bitmapToSaveUrl);
        String name = uri.getQueryParameter("name");
        if (name == null) {
            name = "";
        }

        // The extension is the text after the last dot: name=photo.jpg splits to [photo, jpg] and
        // gives jpg, name=photo gives photo, and a missing name gives an empty extension, so the
        // file name ends in a dot.
        String[] nameParts = name.split("\\.");
        String extension = nameParts[nameParts.length-1];

        File pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File tiqbizDirectory = new File(pictureDirectory, "tiqbiz");
        // The result of mkdir is ignored; it is false when the folder already exists, which is the
        // normal case after the first save.
        tiqbizDirectory.mkdir();
        final File outputFile = new File(tiqbizDirectory, System.currentTimeMillis() + "." + extension);

        final ProgressDialog imageDownloadProgressDialog = ViewHelper.createIndeterminateProgressDialog(this, "Downloading", "Please wait...", 100);
        imageDownloadProgressDialog.show();

        ConnectionManager.getInstance().getUrlBinary(this, bitmapToSaveUrl, outputFile, new ConnectionResponseWithProgressHandler() {
            @Override
            public void progress(long bytesWritten, long bytesTotal) {
                imageDownloadProgressDialog.setProgress((int)((float)bytesWritten/(float)bytesTotal * 100.0f));
            }

            @Override
            public void success(Map<String, Object> responseHeaders) {
                ViewHelper.dismissProgressDialog(imageDownloadProgressDialog);
                // Scanning makes the new file appear in gallery apps.
                MediaScannerConnection.scanFile(TBWebViewActivity.this, new String[] { outputFile.getAbsolutePath() }, null, null);
                Toast.makeText(TBWebViewActivity.this, "Image saved", Toast.LENGTH_LONG).show();
            }

            @Override
            public void failure(String errorMessage, int responseStatus, Map<String, Object> responseHeaders) {
                ViewHelper.dismissProgressDialog(imageDownloadProgressDialog);
                // On failure the partly written output file is removed.
                outputFile.delete();
                new AlertDialog.Builder(TBWebViewActivity.this).setTitle("Error downloading image").setPositiveButton("OK", null).show();
            }

            @Override
            public void noConnection() {
                ViewHelper.dismissProgressDialog(imageDownloadProgressDialog);
                new AlertDialog.Builder(TBWebViewActivity.this).setTitle("No internet connection").setPositiveButton("OK", null).show();
            }
        });
    }

    public void onCloseAction(View view) {
        finish();
        ActivityHelper.addHideNavAnimation(this);
    }

    public void onBackAction(View view) {

        // Guarded so that a press with no history does nothing.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void onForwardAction(View view) {
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    public void onReloadAction(View view) {

        //reload
        webView.reload();

    }

    /**
     * Redraws the back and forward buttons only when the history state changes; with no history
     * both are hidden, otherwise both are shown and each is green or grey by its own flag.
     */
    public void updateActionBarButtons() {

        if (webView == null) {
            return;
        }

        final ActionBarStatus actionBarStatus = getCurrentActionBarStatus();

        //If the current action bar status equals the previous we haven't changed anything so skip
        if (this.previousActionBarStatus == actionBarStatus) {
            // For example, two progress events on the same page both yield BACK_ENABLED, so the
            // second one returns here without loading drawables again.
            return;
        }

        if (actionBarStatus == ActionBarStatus.ONLY_CLOSE_ENABLED) {
            backImageButton.setVisibility(View.INVISIBLE);
            forwardImageButton.setVisibility(View.INVISIBLE);
        }
        else {
            backImageButton.setVisibility(View.VISIBLE);
            forwardImageButton.setVisibility(View.VISIBLE);
            // Fresh drawables are loaded on each call because the tint is applied to mutated
            // copies.
            setImageButtonEnabled(this, webView.canGoBack(), backImageButton, R.drawable.ic_action_previous_item);
            setImageButtonEnabled(this, webView.canGoForward(), forwardImageButton, R.drawable.ic_action_next_item);
        }

        //Set the current action bar status so we don't go redo it
        this.previousActionBarStatus = actionBarStatus;
    }

    /**
     * Maps canGoBack and canGoForward to a status; a destroyed WebView counts as having no
     * history.
     */
    private ActionBarStatus getCurrentActionBarStatus() {

        if (webView == null) {
            return ActionBarStatus.ONLY_CLOSE_ENABLED;
        }

        boolean canGoBack = webView.canGoBack();
        boolean canGoForward = webView.canGoForward();

        if (!canGoBack && !canGoForward) {
            return ActionBarStatus.ONLY_CLOSE_ENABLED;
        }
        else if (canGoBack && canGoForward) {
            return ActionBarStatus.BACK_AND_FORWARD_ENABLED;
        }
        else if (canGoBack) {
            return ActionBarStatus.BACK_ENABLED;
        }
        else {
            return ActionBarStatus.FORWARD_ENABLED;
        }
    }

    /**
     * Hides or shows whichever bar is present, preferring the support action bar and otherwise
     * using the custom nav bar, together with the system status bar through FLAG_FULLSCREEN.
     */
    public void setActionBarHidden(boolean hidden) {

        LinearLayout tbActionBar = findViewById(R.id.webview_navbar);

        if (hidden) {
            //Hide the action bar and the status bar
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().hide();
            }
            else if (tbActionBar != null) {
                tbActionBar.setVisibility(View.GONE);
            }

            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            //Show the action bar and the status bar
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().show();
            }
            else if (tbActionBar != null) {
                tbActionBar.setVisibility(View.VISIBLE);
            }

            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    /**
     * Sets the enabled state and swaps in a freshly loaded icon, tinted green when enabled and
     * light grey when disabled.
     */
    static void setImageButtonEnabled(Activity activity, boolean enabled, ImageButton item, int iconResId) {

        item.setEnabled(enabled);
        Drawable originalIcon = activity.getResources().getDrawable(iconResId);
        Drawable icon = enabled ? convertDrawableToGreen(originalIcon) : convertDrawableToGrayScale(originalIcon);
        item.setImageDrawable(icon);
    }

    public static Drawable convertDrawableToGreen(Drawable drawable) {

        // Null in gives null out, for example for a button with no image.
        if (drawable == null) {
            return null;
        }

        // mutate gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource.
        Drawable greenDrawable = drawable.mutate();
        // SRC_IN keeps the icon's alpha and replaces its colour, so transparent areas stay
        // transparent.
        greenDrawable.setColorFilter(ViewHelper.getTbGreenColor(), PorterDuff.Mode.SRC_IN);
        return greenDrawable;
    }

    public static Drawable convertDrawableToGrayScale(Drawable drawable) {

        if (drawable == null) {
            return null;
        }

        // Works the same way as the green variant, but with light grey.
        Drawable greyDrawable = drawable.mutate();
        greyDrawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
        return greyDrawable;
    }
}
