/*
 * Exercises TBWebViewActivity under Robolectric by calling the web view client and download
 * listener it installs directly. A custom shadow records every URL given to loadUrl. The tests
 * cover the start-up sequence that writes the session token into the page's local storage, the
 * action bar buttons, the handlers links are sent to, video playback, and the dialogs shown when
 * saving an image fails. Each test logs the demo user in and launches a fresh activity through
 * open.
 */
package com.au.talrevio.tiqbiz.views.webview;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Registers the recording shadow for every WebView in these tests, which lets open cast the web
 * view's shadow to it.
 */
@Config(shadows = TBWebViewActivityTest.RecordingWebView.class)
public class TBWebViewActivityTest extends AppTestBase {

    private static final String PAGE = "https://web.service.example/business/1/newsfeed/102";
    /**
     * An image attachment on the API host whose name query ends in .png; the saved file is
     * expected to keep that extension.
     */
    private static final String IMAGE = "https://api.service.example/v6/businesses/1/attachments/202/large?name=sports-day-2.png";

    /** Android's web view as Robolectric gives it, keeping every URL it was asked to load. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * In call order, including the javascript: URLs the activity runs through loadUrl.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    private TBWebViewActivity activity;
    private WebView webView;

    private RecordingWebView open(String url) {
        logInDemoUser();
        activity = launch(TBWebViewActivity.class, TBWebViewActivity.newIntent(context(), "Sports day photos", url));
        webView = activity.findViewById(R.id.webview);
        return (RecordingWebView) Shadows.shadowOf(webView);
    }

    /**
     * Calls the activity's client as the web view would for a link: true means the activity dealt
     * with the link, false that the web view is left to load it.
     */
    private boolean follow(String url) {
        return Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    /** A link on the web host loads blank.html, puts the session token in its storage, then loads the page; the bar acts on the web view. */
    @Test
    public void webHostLinkLoadsBlankPageWithTokenThenPageAndBarActsOnWebView() {
        RecordingWebView shadow = open(PAGE);
        // At first only blank.html is requested, not the page itself.
        assertEquals(Arrays.asList("https://web.service.example/static/blank.html"), shadow.loaded);
        // Finishing blank.html is what sets off the storage writes and the load of the real page.
        shadow.getWebViewClient().onPageFinished(webView, "https://web.service.example/static/blank.html");
        String token = TBPreferences.getString(context(), "session.token");
        // The token must be non-empty, or the expected script below would not show that the real
        // token was written.
        assertFalse(token.isEmpty());
        assertEquals(Arrays.asList("https://web.service.example/static/blank.html",
                "javascript:localStorage.setItem('jwt-token', 'Bearer " + token + "')",
                "javascript:localStorage.setItem('mobile_device_os', 'android')", PAGE), shadow.loaded);
        // Finishing the page itself clears history and loads nothing more, so the token step does
        // not repeat.
        shadow.getWebViewClient().onPageFinished(webView, PAGE);
        assertTrue(shadow.wasClearHistoryCalled());
        assertEquals(4, shadow.loaded.size());

        // Two history entries are pushed so going back and then forward each has a page to go to.
        shadow.pushEntryToHistory(PAGE);
        shadow.pushEntryToHistory("https://web.service.example/business/1/newsfeed/103");
        activity.findViewById(R.id.actionbar_back_image_button).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        activity.findViewById(R.id.actionbar_forward_image_button).performClick();
        assertEquals(1, shadow.getGoForwardInvocations());
        activity.findViewById(R.id.actionbar_reload_image_button).performClick();
        assertEquals(1, shadow.getReloadInvocations());
        activity.findViewById(R.id.actionbar_close_image_button).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Links: an image on the app's hosts is saved from the server; PDF and ICS links and PDF downloads go to their handlers; other schemes to the system; other pages load. */
    @Test
    public void caughtLinksGoToTheirHandlers() throws Exception {
        // Granting storage permission up front takes the image save past the permission request
        // seen in the last test.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(PAGE);
        assertTrue(follow(IMAGE));
        waitUntil("the image", () -> "Image saved".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "tiqbiz").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        assertArrayEquals(server.data().file(server.data().attachments.get(202L)), Files.readAllBytes(saved[0].toPath()));

        assertTrue(follow("https://web.service.example/files/canteen-menu.pdf"));
        // Started intents are taken one by one until the PDF one appears, so any other intent
        // started before it is discarded.
        waitUntil("the PDF viewer", () -> {
            Intent next = nextStartedActivity();
            return next != null && "application/pdf".equals(next.getType());
        });
        // A download reported by the web view, with empty user agent and content disposition, must
        // reach the same PDF handler as the link.
        Shadows.shadowOf(webView).getDownloadListener().onDownloadStart("https://web.service.example/files/canteen-menu.pdf", "", "", "application/pdf", 0);
        waitUntil("the PDF viewer", () -> {
            Intent next = nextStartedActivity();
            return next != null && "application/pdf".equals(next.getType());
        });
        assertTrue(follow("https://web.service.example/business/1/calendar/104.ics"));
        // An .ics link ends in an insert intent rather than in the web view.
        waitUntil("the calendar", () -> {
            Intent next = nextStartedActivity();
            return next != null && Intent.ACTION_INSERT.equals(next.getAction());
        });

        assertTrue(follow("mailto:office@example.com"));
        Intent mail = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:office@example.com", mail.getDataString());
        // Another page on the web host is left to the web view and starts no activity.
        assertFalse(follow("https://web.service.example/business/1/newsfeed/103"));
        assertNull(nextStartedActivity());
    }

    /** Video: a .mov link plays in the video view, whose loading dialog closes once it is ready; a movies site loads as a page. */
    @Test
    public void movieLinkPlaysAndClosesItsDialogButAMoviesSiteLoadsAsAPage() {
        open(PAGE);
        // A site whose name mentions movies is not treated as a video, so the web view stays
        // shown.
        assertFalse(follow("https://www.movies.example/"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview_container).getVisibility());

        assertTrue(follow("https://web.service.example/files/sports-day.mov"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoview_container).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The video view's prepared listener is fired with a null player, standing for readiness,
        // and this must close the loading dialog.
        Shadows.shadowOf((VideoView) activity.findViewById(R.id.videoview)).getOnPreparedListener().onPrepared(null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Image save errors: a refused storage permission, and no connection, say so. */
    @Test
    public void imageSaveWithoutPermissionOrConnectionSaysSo() {
        open(PAGE);
        assertTrue(follow(IMAGE));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission result is delivered directly with a denial, as the system would deliver
        // it after the user refuses.
        activity.onRequestPermissionsResult(9838, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission not granted", dialogTitle());

        // The network is cleared before the grant, so the save that the grant resumes stops at the
        // connection check.
        Shadows.shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.onRequestPermissionsResult(9838, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("No internet connection", dialogTitle());
    }
}
