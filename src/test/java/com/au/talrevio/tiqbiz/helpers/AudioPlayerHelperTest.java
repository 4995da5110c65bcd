/*
 * Plays a stream quick link through the audio helper and checks the bar it draws as an application
 * overlay: when it appears, how it pads the content and how it follows the activity lifecycle. It
 * also checks the two gates that stop playback, a missing overlay permission and a stream that
 * fails to open. Both tests load the user's businesses first so the newsfeed shows its quick
 * links, then find the link's button by its label. overlay picks the bar out of the window
 * manager's views by its window type.
 */
package com.au.talrevio.tiqbiz.helpers;

import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.newsfeed.NewsfeedActivity;
import com.au.talrevio.tiqbiz.activities.home.quick_links.QuickLinkButtonFragment;
import com.au.talrevio.tiqbiz.activities.one2one.One2oneDetailActivity;
import com.au.talrevio.tiqbiz.activities.one2one.One2oneSearchActivity;
import com.au.talrevio.tiqbiz.model.managers.AccountManager;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class AudioPlayerHelperTest extends AppTestBase {

    /**
     * The data source given to the media player shadow; it must match the address the quick link
     * opens for the registered info or exception to apply.
     */
    private static final String STREAM = "https://web.service.example/files/radio.wav";

    /** The audio player's bar drawn over the app, or null. */
    private static View overlay() {
        // Returns the first view whose window type is TYPE_APPLICATION_OVERLAY; other windows,
        // such as the activity's own, are skipped.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(context().getSystemService(WindowManager.class))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return view;
            }
        }
        return null;
    }

    private static View quickLinkButton(NewsfeedActivity activity, String name) {
        // Only fragments whose view exists and whose label matches are considered, so a link not
        // yet laid out gives null and the caller keeps waiting.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof QuickLinkButtonFragment && fragment.getView() != null
                    && name.equals(((TextView) fragment.getView().findViewById(R.id.text_view)).getText().toString())) {
                return fragment.getView().findViewById(R.id.button);
            }
        }
        return null;
    }

    /** A stream quick link plays in a bar that pads the screen, hides in the background and on screens that hide it. */
    @Test
    public void aStreamQuickLinkPlaysOverTheScreensThatShowIt() {
        logInDemoUser();
        final boolean[] loaded = new boolean[1];
        // The callback sets a flag in a one-element array that the wait reads.
        AccountManager.updateUserAccountsFromServer(context(), (message, error) -> loaded[0] = true);
        waitUntil("the businesses", () -> loaded[0]);
        // Allowing overlays lets the bar be drawn without the permission prompt that the second
        // test covers.
        ShadowSettings.setCanDrawOverlays(true);
        // Registers a 60-second stream with no preparation delay, so the player can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Kept as a controller so the test can pause and resume the newsfeed.
        ActivityController<NewsfeedActivity> newsfeed = Robolectric.buildActivity(NewsfeedActivity.class, NewsfeedActivity.newIntent(context(), 1)).setup();
        waitUntil("the quick links", () -> quickLinkButton(newsfeed.get(), "School radio") != null);

        quickLinkButton(newsfeed.get(), "School radio").performClick();
        waitUntil("the player", () -> overlay() != null);
        // The bar's second child reads Pause once playback has started.
        waitUntil("playing", () -> "Pause".equals(((Button) ((android.view.ViewGroup) overlay()).getChildAt(1)).getText().toString()));
        // The content view is padded at the bottom by the bar's height so the bar does not cover
        // it.
        assertEquals(AudioPlayerHelper.getPlayerHeight(context()), newsfeed.get().findViewById(android.R.id.content).getPaddingBottom());

        newsfeed.pause();
        // Runs main-looper tasks due within the next second, so work queued by the pause has run
        // before the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull("hidden in the background", overlay());
        newsfeed.resume();
        waitUntil("the player again", () -> overlay() != null);

        newsfeed.pause();
        // The chat search hides the bar as soon as it is set up.
        ActivityController<One2oneSearchActivity> search = Robolectric.buildActivity(One2oneSearchActivity.class, One2oneSearchActivity.newIntent(context())).setup();
        assertNull("hidden on the chat search", overlay());
        // A new conversation opened from the search and closed again shows the player as it goes,
        // while the search, which registers no receiver, is back on screen
        search.pause();
        ActivityController<One2oneDetailActivity> chat = Robolectric.buildActivity(One2oneDetailActivity.class, One2oneDetailActivity.newIntent(context(), true)).setup();
        chat.pause();
        search.resume();
        chat.stop().destroy();
        // No assertion follows; the test passes as long as running the work queued after the chat
        // is destroyed throws nothing.
        ShadowLooper.idleMainLooper();
    }

    /** Gates: without the overlay permission the settings page is offered; a stream that fails to open shows no bar. */
    @Test
    public void withoutTheOverlayPermissionOrAPlayableStreamNothingPlays() {
        logInDemoUser();
        final boolean[] loaded = new boolean[1];
        AccountManager.updateUserAccountsFromServer(context(), (message, error) -> loaded[0] = true);
        waitUntil("the businesses", () -> loaded[0]);
        // Launched directly, since this test needs no lifecycle control.
        NewsfeedActivity newsfeed = launch(NewsfeedActivity.class, NewsfeedActivity.newIntent(context(), 1));
        waitUntil("the quick links", () -> quickLinkButton(newsfeed, "School radio") != null);

        // Without the overlay permission, the click asks for it instead of playing.
        ShadowSettings.setCanDrawOverlays(false);
        quickLinkButton(newsfeed, "School radio").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permissions required", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work so the settings activity has been started before it is
        // read.
        ShadowLooper.idleMainLooper();
        Intent settings = nextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.au.talrevio.tiqbiz", settings.getDataString());
        assertNull(overlay());

        ShadowSettings.setCanDrawOverlays(true);
        // Opening this source now throws, so playback fails before any bar is shown.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
        quickLinkButton(newsfeed, "School radio").performClick();
        assertNull(overlay());
        // After the failure, the helper reports no loaded stream.
        assertFalse(AudioPlayerHelper.hasStreamLoaded());
    }
}
