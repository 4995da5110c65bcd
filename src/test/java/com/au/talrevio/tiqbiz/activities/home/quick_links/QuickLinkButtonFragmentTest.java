/*
 * Tests the quick links bar of a business newsfeed: which links show for the user's subscribed
 * boxes, what each link type starts (a PDF viewer, an image preview, a web view, a social app with
 * a web fallback, a calendar insert, the calendar screen), and how being offline or lacking the
 * overlay permission stops a tap. openQuickLinks uses NewsfeedActivityTest's helpers to sign in,
 * load the business and wait for the buttons. names, button and tap find a link by its label's
 * position in the bar.
 */
package com.au.talrevio.tiqbiz.activities.home.quick_links;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.common.ImagePreviewActivity;
import com.au.talrevio.tiqbiz.activities.home.calendar.CalendarActivity;
import com.au.talrevio.tiqbiz.activities.home.newsfeed.NewsfeedActivity;
import com.au.talrevio.tiqbiz.activities.home.newsfeed.NewsfeedActivityTest;
import com.au.talrevio.tiqbiz.views.webview.TBWebViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.InputStream;

import okio.Okio;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class QuickLinkButtonFragmentTest extends AppTestBase {

    /** The bar lists the links of the user's boxes; a PDF attachment downloads with progress and opens. */
    @Test
    public void barListsSubscribedLinksAndAnAttachmentDownloadsAndOpens() throws Exception {
        NewsfeedActivity activity = openQuickLinks(1);
        // The exact order of the labels in the bar is checked, not just their presence.
        assertEquals(Arrays.asList("Canteen menu", "Uniform", "Website", "Parent-teacher night", "Absence form", "Term dates",
                "Facebook", "Parents group", "Principal", "Instagram", "Twitter", "School radio"), names(activity));

        tap(activity, "Canteen menu");
        // The download runs asynchronously, so the test peeks at the started activities without
        // taking one until the viewer appears.
        waitUntil("the viewer", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent viewer = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer gets a content URI, read here through the content resolver and compared byte
        // for byte with the server's file 203.
        try (InputStream in = context().getContentResolver().openInputStream(viewer.getData())) {
            assertArrayEquals(server.data().files.get(203L), Okio.buffer(Okio.source(in)).readByteArray());
        }
        View button = button(activity, "Canteen menu");
        // The progress text keeps its final 100.0% while hidden after the download.
        assertEquals("100.0%", ((TextView) button.findViewById(R.id.progress_text_view)).getText().toString());
        assertEquals(View.GONE, button.findViewById(R.id.progress_text_view).getVisibility());
        assertEquals(View.VISIBLE, button.findViewById(R.id.button).getVisibility());
    }

    /** Each type opens its own target; forms and calendar links open nothing; a social app missing falls back to the web. */
    @Test
    public void eachLinkTypeOpensItsTarget() throws Exception {
        NewsfeedActivity activity = openQuickLinks(1);
        tap(activity, "Uniform");
        Intent preview = nextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview gets a single endpoint, the attachment's large copy.
        assertEquals(Arrays.asList("businesses/1/attachments/204/large"), preview.getStringArrayListExtra("image_end_points"));
        assertEquals("Riverside Primary School", preview.getStringExtra("title"));

        tap(activity, "Website");
        assertWebView("https://web.service.example/", nextStartedActivity());
        tap(activity, "Facebook");
        // With activities not yet checked, the Facebook link starts an intent with the fb URI.
        assertEquals(Uri.parse("fb://page/riversideprimary"), nextStartedActivity().getData());
        tap(activity, "Absence form");
        tap(activity, "Term dates");
        // Neither link starts anything; one null check covers both taps, since either activity
        // would still be queued.
        assertNull(nextStartedActivity());

        tap(activity, "Parent-teacher night");
        // The calendar link also finishes asynchronously, hence the wait before reading the insert
        // intent.
        waitUntil("the calendar", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent event = nextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Parent-teacher night", event.getStringExtra(CalendarContract.Events.TITLE));

        // The calendar button sits outside the bar's link list and opens CalendarActivity for
        // account 1.
        activity.findViewById(R.id.quicklink_calendar_button).findViewById(R.id.button).performClick();
        Intent calendar = nextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), calendar.getComponent().getClassName());
        assertEquals(1L, calendar.getLongExtra("account_id", -1));

        // Once Robolectric checks that activities resolve, no app takes the fb URI, so the same
        // tap falls back to a web view of the page.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(activity, "Facebook");
        assertWebView("https://facebook.com/riversideprimary", nextStartedActivity());
    }

    /** Offline, a tap only says so; a stream without the overlay permission asks for it first. */
    @Test
    public void offlineAndOverlayPermissionStopATap() throws Exception {
        NewsfeedActivity activity = openQuickLinks(1);
        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see itself as offline.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(activity, "Website");
        // The message names the link that was tapped.
        assertEquals("Not connected / Can only load Website link when connected to the internet", latestDialog());
        assertNull(nextStartedActivity());

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        // The overlay permission is denied, so the stream link must ask for it before anything
        // else.
        ShadowSettings.setCanDrawOverlays(false);
        tap(activity, "School radio");
        assertEquals("Permissions required / To stream audio, please allow Acmecast the permissions on the following page", latestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button opens the settings screen asynchronously, so the test waits
        // for it.
        waitUntil("the settings", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent settings = nextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings intent targets this app through a package URI.
        assertEquals(Uri.parse("package:" + context().getPackageName()), settings.getData());
    }

    /** Links show only for the user's boxes; a business with none and no calendar hides the bar. */
    @Test
    public void barFollowsTheSubscribedBoxes() throws Exception {
        // The subscriptions change before the newsfeed opens, so the bar is built from them: the
        // test expects Year 4 page to appear and Parent-teacher night to go.
        server.data().subscriptions(1).add(13L);
        server.data().subscriptions(1).remove(12L);
        server.data().subscriptions(1).add(31L);
        NewsfeedActivity activity = openQuickLinks(1);
        List<String> names = names(activity);
        assertTrue(names.contains("Year 4 page"));
        assertFalse(names.contains("Parent-teacher night"));

        // Business 3 is expected to have no links for the user and no calendar, so its whole bar
        // container hides.
        NewsfeedActivity garden = launch(NewsfeedActivity.class, NewsfeedActivity.newIntent(context(), 3));
        View bar = garden.findViewById(R.id.quick_links_bar_container);
        waitUntil("the bar hidden", () -> bar.getVisibility() == View.GONE);
    }

    private static void assertWebView(String url, Intent intent) {
        assertEquals(TBWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The web view receives its address in the url_string extra.
        assertEquals(url, intent.getStringExtra("url_string"));
    }

    /** The business's newsfeed once its quick links are shown. */
    private static NewsfeedActivity openQuickLinks(long accountId) {
        NewsfeedActivity activity = NewsfeedActivityTest.openNewsfeed(accountId);
        NewsfeedActivityTest.waitForQuickLinks(activity);
        return activity;
    }

    private static List<String> names(NewsfeedActivity activity) {
        LinearLayout bar = activity.findViewById(R.id.quick_links_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Each child of the bar holds its label in a view with the id text_view.
            names.add(((TextView) bar.getChildAt(i).findViewById(R.id.text_view)).getText().toString());
        }
        return names;
    }

    private static View button(NewsfeedActivity activity, String name) {
        LinearLayout bar = activity.findViewById(R.id.quick_links_layout);
        // An unknown name gives index -1, for which getChildAt returns null, so tap then throws a
        // NullPointerException.
        return bar.getChildAt(names(activity).indexOf(name));
    }

    private static void tap(NewsfeedActivity activity, String name) {
        button(activity, name).findViewById(R.id.button).performClick();
    }
}
