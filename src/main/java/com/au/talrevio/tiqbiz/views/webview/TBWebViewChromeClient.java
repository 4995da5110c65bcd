package com.au.talrevio.tiqbiz.views.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.au.talrevio.tiqbiz.R;

/**
 * Hosts the WebView's fullscreen custom views and file-chooser callbacks for one
 * TBWebViewActivity. A non-null fullScreenView is the only fullscreen flag.
 */
public class TBWebViewChromeClient extends WebChromeClient {
    /**
     * Set by the openFileChooser overloads. Nothing in this class clears it.
     */
    public ValueCallback<Uri> fileUploadMessage;
    /**
     * Holds the pending onShowFileChooser callback until it is answered or replaced.
     */
    public ValueCallback<Uri[]> fileUploadMessageLollipop;
    /**
     * Both chooser paths use this request code, so results from either arrive under the same code.
     */
    public final static int FILE_CHOOSER_RESULT_CODE = 9284;

    private TBWebViewActivity activity;
    private View fullScreenView;
    private CustomViewCallback fullScreenViewCallback;
    private FrameLayout fullScreenContainer;
    private LinearLayout webViewContainer;

    public TBWebViewChromeClient(TBWebViewActivity theTBWebViewActivity) {
        // The containers are looked up here, so the activity's layout must already be set.
        // Otherwise they are null and onShowCustomView fails.
        this(theTBWebViewActivity, theTBWebViewActivity.findViewById(R.id.webview_container), theTBWebViewActivity.findViewById(R.id.fullscreen_container));
    }

    public TBWebViewChromeClient(TBWebViewActivity theTBWebViewActivity, LinearLayout webViewContainer, FrameLayout fullScreenContainer) {
        this.activity = theTBWebViewActivity;
        this.webViewContainer = webViewContainer;
        this.fullScreenContainer = fullScreenContainer;
    }

    @Override
    public void onShowCustomView(View theCustomView, CustomViewCallback theCustomViewCallback) {
        if (this.fullScreenView != null) {
            // A fullscreen view is already shown, so release the new one immediately
            theCustomViewCallback.onCustomViewHidden();
            return;
        }

        // Each time we go to or from fullscreen, we remove and add our views
        // The views being the WebView and the fullscreen view
        // If there is no way to get it back into the view hierarchy, confusing
        // weird behaviour can occur.
        // So, we add the fullscreen view into the fullscreen container
        FrameLayout.LayoutParams lFullscreenContainerLayoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.fullScreenContainer.addView(theCustomView, lFullscreenContainerLayoutParams);
        // From here, isFullScreen is true and a second onShowCustomView is refused until
        // onHideCustomView runs.
        this.fullScreenView = theCustomView;
        this.fullScreenViewCallback = theCustomViewCallback;

        // Now we change visibilities, hide the non-fullscreen and show fullscreen
        this.webViewContainer.setVisibility(View.GONE);
        this.fullScreenContainer.setVisibility(View.VISIBLE);
        this.fullScreenContainer.bringToFront();

        this.activity.setActionBarHidden(true);
        // Unspecified orientation lets fullscreen content rotate.
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onHideCustomView() {
        // Test if there is no fullscreen view already
        // In this case, simply ignore the command
        if (this.fullScreenView == null) {
            return;
        }

        // Remove the fullscreen view from the hierarchy
        this.fullScreenView.setVisibility(View.GONE);
        this.fullScreenContainer.removeView(this.fullScreenView);
        this.fullScreenView = null;
        this.fullScreenContainer.setVisibility(View.GONE);

        this.fullScreenViewCallback.onCustomViewHidden();
        this.webViewContainer.setVisibility(View.VISIBLE);

        this.activity.setActionBarHidden(false);
        // Always returns to sensor portrait, not to the orientation used before fullscreen.
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public boolean isFullScreen() {
        return this.fullScreenView != null;
    }

    public void openFileChooser(ValueCallback<Uri>uploadMsg){
        fileUploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult( Intent.createChooser( intent, "File Browser" ), FILE_CHOOSER_RESULT_CODE );
    }

    /**
     * acceptType is ignored, so the chooser always offers every type.
     */
    public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ){
        openFileChooser(uploadMsg);
    }

    /**
     * acceptType and capture are ignored.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
        openFileChooser(uploadMsg);
    }

    @Override
    public boolean onShowFileChooser( WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams ) {
        // A callback left from an earlier chooser is answered with null (cancelled) before it is
        // replaced, so each callback is answered once.
        if (fileUploadMessageLollipop != null) {
            fileUploadMessageLollipop.onReceiveValue(null);
            fileUploadMessageLollipop = null;
        }

        fileUploadMessageLollipop = filePathCallback;

        Intent intent = fileChooserParams.createIntent();
        try {
            activity.startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE);
        } catch (ActivityNotFoundException e) {
            // Returning false means the chooser was not shown, so the callback is dropped and not
            // kept.
            fileUploadMessageLollipop = null;
            Toast.makeText( activity, "Cannot open file chooser", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }
}
