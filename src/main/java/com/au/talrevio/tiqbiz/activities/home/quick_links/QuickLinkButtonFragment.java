/*
 * Shows one quick link as a tappable button, or a calendar button when no quick link is set, and
 * turns a tap into the right action. A tap goes from downloadAction to handleDownload. That path
 * may open an image preview, a native social app with a web fallback, an audio stream, or a
 * tracked PDF or ICS download. When handleDownload reports the link as unhandled, it opens in a
 * web view. Download state comes back as local broadcasts from QuickLinkDownloadManager, which
 * swap the button for a progress label and cancel button and back again. The quick link and
 * account survive recreation as saved ids that onActivityCreated looks up again through their
 * DAOs.
 */
package com.au.talrevio.tiqbiz.activities.home.quick_links;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import icepick.Icepick;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.common.ImagePreviewActivity;
import com.au.talrevio.tiqbiz.activities.home.calendar.CalendarActivity;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AudioPlayerHelper;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.QuickLink;
import com.au.talrevio.tiqbiz.networking.AsyncDownloader;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.ImageManager;
import com.au.talrevio.tiqbiz.networking.content_downloads.ContentDownloadHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.FileResponseHandlerWithProgress;
import com.au.talrevio.tiqbiz.networking.response_handlers.ObjectResponseHandler;
import com.au.talrevio.tiqbiz.views.webview.TBWebViewActivity;

import java.io.File;
import java.sql.SQLException;

/**
 * Callers set the quick link, account and footer flag through the setters before the fragment
 * reaches onActivityCreated, because that method reads them to build the views and click handlers.
 */
public class QuickLinkButtonFragment extends Fragment {

    private Button button;
    private ImageView imageView;
    private TextView textView;
    private TextView progressTextView;
    private ImageButton cancelButton;

    /**
     * Both receivers are built in onActivityCreated, registered in onResume and unregistered in
     * onPause, so they update the views only while the fragment is resumed.
     */
    private BroadcastReceiver downloadProgressReceiver;
    private BroadcastReceiver allDownloadsCancelledReceiver;

    private QuickLink quickLink;
    private Account account;

    /**
     * Package-visible so the generated state helper can read and write them; they are filled from
     * the live objects only in onSaveInstanceState and turned back into objects by DAO lookups.
     */
    Long quickLinkId;
    Long accountId;

    boolean showFooter;

    /**
     * Request code passed with the overlay-permission settings screen opened from playAudioStream.
     */
    private static final int SYSTEM_ALERT_WINDOW_REQUEST_CODE = 4040;

    public void setQuickLink(QuickLink quickLink) {
        this.quickLink = quickLink;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadProgressReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(allDownloadsCancelledReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quick_link_button, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills quickLinkId, accountId and showFooter from the saved Bundle; on first creation the
        // Bundle is null and the values given through the setters stay as they are.
        Icepick.restoreInstanceState(this, savedInstanceState);

        // restore the quick link and account from their saved ids
        if (quickLinkId != null)
            try {
                // A SQLException is swallowed here, so the field keeps whatever value it held
                // before the lookup.
                quickLink = QuickLink.getDao().queryForId(quickLinkId);
            } catch (SQLException e) {
            }
        if (accountId != null)
            try {
                account = Account.getDao().queryForId(accountId);
            } catch (SQLException e) {
            }

        imageView = getView().findViewById(R.id.image_view);
        textView = getView().findViewById(R.id.text_view);
        button = getView().findViewById(R.id.button);
        progressTextView = getView().findViewById(R.id.progress_text_view);
        cancelButton = getView().findViewById(R.id.cancel_button);

        // hide footer separator if showFooter is set to false
        View separatorBottomView = getView().findViewById(R.id.separator_bottom);
        View footerView = getView().findViewById(R.id.footer_view);
        // Only layouts that contain both views are changed; any other layout is left as inflated.
        if (separatorBottomView != null && footerView != null) {
            separatorBottomView.setVisibility(showFooter ? View.VISIBLE : View.GONE);
            footerView.setVisibility(showFooter ? View.VISIBLE : View.GONE);
        }

        // a broadcast notification that updates the download progress of this quick link
        downloadProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts can still arrive after the fragment has been detached, and the view
                // updates below need the activity, so the receiver stops here without one.
                if(getActivity() == null) {
                    return;
                }
                // Every fragment receives every progress broadcast, so only the one whose quick
                // link id matches reacts; an intent without the id extra gives -1.
                long quickLinkId = intent.getLongExtra(QuickLinkDownloadManager.DOWNLOAD_STARTED_ID_NOTIF, -1);
                if(quickLink != null && quickLink.getId() == quickLinkId) {
                    // show the cancel download button and progress
                    setDownloadVisible(true);

                    // populate the progress
                    float progress = intent.getFloatExtra(QuickLinkDownloadManager.DOWNLOAD_STARTED_PROGRESS_NOTIF, 0f);
                    // A negative progress shows ?%; otherwise one decimal place is kept, so 12.345
                    // shows as 12.3%.
                    if(progress < 0) {
                        progressTextView.setText("?%");
                    } else {
                        progressTextView.setText(String.format("%.1f", progress) + "%");
                    }
                }
            }
        };

        // a broadcast notification that will set the icon back to download when the download is complete or cancelled
        allDownloadsCancelledReceiver = new BroadcastReceiver() {
            // Registered under both the stopped and completed actions, so every fragment goes back
            // to its normal button view when any download ends or is cancelled.
            @Override
            public void onReceive(Context context, Intent intent) {
                if(getActivity() == null) {
                    return;
                }
                // set the download button icon back to normal (not greyed out) and no progress text
                setDownloadVisible(false);
            }
        };

        // With no quick link, the click reads the account's id to open the calendar, so the
        // account has to be set in this case.
        if (quickLink == null) {
            // cal button
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = CalendarActivity.newIntent(getActivity(), account.getId());
                    ActivityHelper.startActivityWithAnimation(getActivity(), intent);
                }
            });
        } else {
            // setting the image, text, etc
            textView.setText(quickLink.getNameForDisplay(getActivity()));
            ImageManager.getInstance().getEndPointImage(getActivity(), quickLink.getIconUrlEndPoint(getActivity()), imageView, null, false);

            // setting up the actions when the buttons are pressed
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadAction();
                }
            });

            // Cancelling is global: every tracked download stops and every fragment receives the
            // stop broadcast, not just this one.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel all current downloads of a quick link
                    QuickLinkDownloadManager.getInstance().cancelAllDownloads(getActivity());
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The end receiver is registered under two filters, and the single unregister call in
        // onPause removes both registrations.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadProgressReceiver,
                new IntentFilter(QuickLinkDownloadManager.DOWNLOAD_STARTED_NOTIF));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(allDownloadsCancelledReceiver,
                new IntentFilter(QuickLinkDownloadManager.ALL_DOWNLOADS_STOPPED_NOTIF));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(allDownloadsCancelledReceiver,
                new IntentFilter(QuickLinkDownloadManager.DOWNLOAD_COMPLETED_NOTIF));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The ids are refreshed from the live objects just before saving, so the state helper
        // stores current values; a null object leaves the earlier id in place.
        if (quickLink != null) {
            quickLinkId = quickLink.getId();
        }
        if (account != null) {
            accountId = account.getId();
        }
        Icepick.saveInstanceState(this, outState);
    }

    public String getFragmentTag() {
        // Requires a quick link; a quick link with id 42 gives the tag quick_link_button-42.
        return "quick_link_button-" + quickLink.getId();
    }

    public void setButtonVisibility(boolean visible) {
        // Before the view exists, or after it has been destroyed, the call does nothing.
        if (getView() == null) {
            return;
        }
        getView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setDownloadVisible(boolean downloading) {
        // Progress broadcasts repeat this call many times during a download, and once the button
        // is gone the views are left as they are instead of being set again.
        if(downloading && button.getVisibility() == View.GONE) {
            // quick link already downloading in background
            return;
        }
        button.setVisibility(downloading ? View.GONE : View.VISIBLE);
        // In portrait the icon and label both disappear; in landscape only the icon is made
        // invisible, so it keeps its space, and the label stays shown.
        if(DeviceScreenHelper.isPortrait(getActivity())) {
            imageView.setVisibility(downloading ? View.GONE : View.VISIBLE);
            textView.setVisibility(downloading ? View.GONE : View.VISIBLE);
        } else {
            imageView.setVisibility(downloading ? View.INVISIBLE : View.VISIBLE);
        }
        progressTextView.setVisibility(downloading ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(downloading ? View.VISIBLE : View.GONE);
    }

    private void downloadAction() {
        // The network check runs before any other action, so social, audio and attachment links
        // all need a connection.
        if (!ConnectionManager.getInstance().hasNetworkConnection(getActivity())) {
            // no network connections
            new AlertDialog.Builder(getActivity())
                    .setTitle("Not connected")
                    .setMessage("Can only load " + quickLink.getName() + " link when connected to the internet")
                    .setPositiveButton("OK", null).show();
            return;
        }
        // Image attachments never reach handleDownload; they open in the preview screen with the
        // account and quick link names and an empty last argument.
        if (quickLink.getQuickLinkType() == QuickLink.QuickLinkType.ATTACHMENT && quickLink.isImageAttachment()) {

            // display the image attachment in the image preview
            // pass in the large image end point, the account name and the quick link name
            Intent intent = ImagePreviewActivity.newIntent(getActivity(), quickLink.getLargeImageEndPoint(), quickLink.getAccount().getName(), quickLink.getName(), "");
            ActivityHelper.startActivityWithAnimation(getActivity(), intent);
        } else {
            // handleDownload passes true when it has dealt with the link itself, and only false
            // falls through to opening the raw link in a web view titled with the upper-cased
            // name.
            handleDownload(quickLink, new ObjectResponseHandler<Boolean>() {
                @Override
                public void handleResponse(Boolean handled, String responseText, boolean noConnection) {
                    if (handled) {
                        return;
                    }
                    // if we go to this point, then it should load the url in a web view
                    Intent intent = TBWebViewActivity.newIntent(getActivity(), quickLink.getName().toUpperCase(), quickLink.getLink());
                    ActivityHelper.startActivityWithAnimation(getActivity(), intent);
                }
            });
        }
    }

    private void openSocialLink(String nativeUrl, String fallbackUrl) {
        // try the native app url first, fall back to a web view
        try {
            // startActivity throws when no installed app handles the native URL, and any exception
            // sends the user to the web fallback instead.
            Uri uri = Uri.parse(nativeUrl);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Intent intent = TBWebViewActivity.newIntent(getActivity(), quickLink.getName().toUpperCase(), fallbackUrl);
            ActivityHelper.startActivityWithAnimation(getActivity(), intent);
        }
    }

    private void handleDownload(QuickLink quickLink, final ObjectResponseHandler<Boolean> responseHandler) {

        // Reported as handled so the caller does not also open a web view for this link.
        if (quickLink.getQuickLinkType() == QuickLink.QuickLinkType.ATTACHMENT && quickLink.isImageAttachment()) {
            // invalid image attachment? should have been handled by starting the image preview
            responseHandler.handleResponse(true, "Invalid quick link image attachment", false);
            return;
        }
        switch (quickLink.getQuickLinkType()) {
            // Form and calendar links report handled with a message, so tapping them opens
            // nothing.
            case FORM:
                responseHandler.handleResponse(true, "Not yet supported", false);
                break;
            case CALENDAR:
                responseHandler.handleResponse(true, "Not yet supported", false);
                break;
            // Each social case builds a native-scheme URL and a web URL by appending the stored
            // link, then reports handled, because openSocialLink has already opened one of the
            // two.
            case FACEBOOK_GROUP: {
                // open the facebook app to the group
                openSocialLink("fb://group/" + quickLink.getLink(), "https://facebook.com/groups/" + quickLink.getLink());
                responseHandler.handleResponse(true, "", false);
                break;
            }
            case FACEBOOK_PROFILE: {
                // open the facebook app to the user profile
                openSocialLink("fb://profile/" + quickLink.getLink(), "https://facebook.com/" + quickLink.getLink());
                responseHandler.handleResponse(true, "", false);
                break;
            }
            case FACEBOOK_PAGE: {
                // open the facebook app to the page
                openSocialLink("fb://page/" + quickLink.getLink(), "https://facebook.com/" + quickLink.getLink());
                responseHandler.handleResponse(true, "", false);
                break;
            }
            case INSTAGRAM_PROFILE: {
                // open the instagram app to the user profile
                openSocialLink("instagram://user?username=" + quickLink.getLink(), "https://instagram.com/" + quickLink.getLink());
                responseHandler.handleResponse(true, "", false);
                break;
            }
            case TWITTER: {
                // open the twitter app to the user profile
                openSocialLink("twitter://user?screen_name=" + quickLink.getLink(), "https://twitter.com/" + quickLink.getLink());
                responseHandler.handleResponse(true, "", false);
                break;
            }
            case AUDIO_STREAM: {
                // play the audio stream
                playAudioStream(quickLink);
                responseHandler.handleResponse(true, "", false);
                break;
            }
            default: {
                // default is to download
                // attachment or other
                String downloadUrl;
                // Attachment URLs get a prefix from ConnectionManager and end with
                // ?attachment.pdf, so they always end in .pdf and take the PDF branch below.
                if (quickLink.getQuickLinkType() == QuickLink.QuickLinkType.ATTACHMENT) {
                    // attachment url
                    downloadUrl = ConnectionManager.getInstance().getUrlPrefix(quickLink.getAttachmentEndPoint()) + quickLink.getAttachmentEndPoint() + "?attachment.pdf";

                } else {
                    downloadUrl = quickLink.getLink();
                }
                // Links that ContentDownloadHandler takes over outside the web, as it alone
                // decides, end here as handled.
                if (ContentDownloadHandler.handleNonWebLink(getActivity(), downloadUrl)) {
                    responseHandler.handleResponse(true, "", false);
                    return;
                }
                // The extension check ignores case. PDF and ICS links are downloaded with
                // progress, and anything else is returned unhandled so the caller opens it in a
                // web view.
                if (downloadUrl.toLowerCase().endsWith(".pdf")) {
                    ContentDownloadHandler.handlePdfDownloadUrl(getActivity(), downloadUrl, new FileResponseHandlerWithProgress() {
                        // Hands the downloader to the manager, which first cancels any earlier
                        // download, so only this one is tracked and shown.
                        @Override
                        public void asyncDownloader(AsyncDownloader asyncDownloader) {
                            // send out broadcast so the progress can be updated
                            QuickLinkDownloadManager.getInstance().downloadStarted(getActivity(), asyncDownloader, quickLink);
                        }

                        // Sends the downloaded share as a percentage, e.g. 512 of 2048 bytes gives
                        // 25.0, which the matching fragment shows as 25.0%.
                        @Override
                        public void progress(long totalDownloaded, long fileSize) {
                            QuickLinkDownloadManager.getInstance().downloadProgress(getActivity(), quickLink, ((float)totalDownloaded)/fileSize*100);
                        }

                        // Reports handled so no web view opens, then broadcasts completion so
                        // every fragment leaves the progress view.
                        @Override
                        public void handleResponse(File file, String response, boolean offline) {
                            responseHandler.handleResponse(true, response, false);
                            QuickLinkDownloadManager.getInstance().downloadCompleted(getActivity(), quickLink);
                        }
                    });
                    return;
                } else if (downloadUrl.toLowerCase().endsWith(".ics")) {
                    // Calendar files follow the same start, progress and completion flow as the
                    // PDF branch.
                    ContentDownloadHandler.handleIcsDownloadUrl(getActivity(), downloadUrl, new FileResponseHandlerWithProgress() {
                        @Override
                        public void asyncDownloader(AsyncDownloader asyncDownloader) {
                            // send out broadcast so the progress can be updated
                            QuickLinkDownloadManager.getInstance().downloadStarted(getActivity(), asyncDownloader, quickLink);
                        }

                        @Override
                        public void progress(long totalDownloaded, long fileSize) {
                            QuickLinkDownloadManager.getInstance().downloadProgress(getActivity(), quickLink, ((float)totalDownloaded)/fileSize*100);
                        }

                        @Override
                        public void handleResponse(File file, String response, boolean offline) {
                            responseHandler.handleResponse(true, response, false);
                            QuickLinkDownloadManager.getInstance().downloadCompleted(getActivity(), quickLink);
                        }
                    });
                    return;
                } else {
                    // Not handled: the caller opens the link in a web view.
                    responseHandler.handleResponse(false, "", false);
                    return;
                }
            }
        }
    }

    public void playAudioStream(QuickLink streamQuickLink) {
        // The overlay permission has to be granted at runtime only from API 23; on older versions
        // playback starts at once.
        if (Build.VERSION.SDK_INT >= 23) {
            // Without the permission this call only asks for it through a dialog and does not
            // start playback here.
            if (!Settings.canDrawOverlays(getActivity())) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Permissions required")
                        .setMessage("To stream audio, please allow Acmecast the permissions on the following page")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // open the overlay permission settings for this app
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getActivity().getPackageName()));
                                // Opens the overlay settings page for this app's package, and the
                                // result returns under SYSTEM_ALERT_WINDOW_REQUEST_CODE.
                                startActivityForResult(intent, SYSTEM_ALERT_WINDOW_REQUEST_CODE);
                            }
                        }).show();
            } else {
                AudioPlayerHelper.playWithUrl(getActivity(), streamQuickLink.getLink(), streamQuickLink);
            }
        } else {
            AudioPlayerHelper.playWithUrl(getActivity(), streamQuickLink.getLink(), streamQuickLink);
        }
    }
}
