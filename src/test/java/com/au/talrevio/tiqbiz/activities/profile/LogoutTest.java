/*
 * Runs a full logout in Robolectric and checks the server and local state afterwards. The test
 * logs in, registers the device through the registration intent service so the server holds one
 * device, and fills the local tables by showing the main screen's notifications tab. It then opens
 * the profile from the tab bar, confirms the logout alert and waits for the profile to close.
 * Afterwards the server's device list, the local tables, the stored session token and the
 * logged-in flag must all be cleared, and the main screen starts the welcome screen once resumed.
 */
package com.au.talrevio.tiqbiz.activities.profile;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.activities.welcome.WelcomeActivity;
import com.au.talrevio.tiqbiz.fcm.TBRegistrationIntentService;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;
import com.au.talrevio.tiqbiz.model.dao.TBNotification;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.google.firebase.iid.FirebaseInitProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class LogoutTest extends AppTestBase {

    /** Log out from Profile unregisters the device, clears local data and the token, and Welcome shows. */
    @Test
    public void logoutUnregistersDeviceClearsDataAndShowsWelcome() throws Exception {
        TBPreferences.setLong(context(), "onboarding.version", 1);
        logInDemoUser();
        // Android creates the manifest's providers as the process starts; Robolectric when asked
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // Runs the service's handler once, in the test thread.
        Robolectric.buildIntentService(TBRegistrationIntentService.class).create().handleIntent();
        waitUntil("the device", () -> server.data().devices.size() == 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(context())).setup();
        main.get().findViewById(R.id.tab_bar_notifications).performClick();
        // 3 means each of the three tables holds at least one row, not three rows in total.
        waitUntil("the businesses, conversations and notifications", () -> rows() == 3);

        main.get().findViewById(R.id.tab_bar_profile).performClick();
        Intent profileIntent = nextStartedActivity();
        // The main screen is paused and stopped, as it would be behind the profile, so it can be
        // resumed after the logout.
        main.pause().stop();
        ProfileActivity profile = launch(ProfileActivity.class, profileIntent);
        profile.findViewById(R.id.logout_button).performClick();
        assertEquals("Log out? / Note: If you logout you will no longer receive push notification messages from ExampleApp "
                + "until you login again. Are you sure you want to log out?", latestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the profile to close", profile::isFinishing);

        // The server drops the device asynchronously, so the test waits for it.
        waitUntil("the device to go", () -> server.data().devices.isEmpty());
        assertEquals(0, rows());
        // The token is left as an empty string.
        assertEquals("", TBPreferences.getString(context(), "session.token"));
        assertFalse(UserManager.isUserLoggedIn(context()));
        // Resuming the main screen while logged out makes it start the welcome screen.
        main.restart().resume();
        assertEquals(WelcomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /** How many of the businesses, conversations and notifications tables hold rows. */
    private static long rows() {
        try {
            // Long.signum turns each count into 0 or 1, so counts 4, 0 and 7 give 2; the result is
            // how many tables are non-empty, from 0 to 3.
            return Long.signum(Account.getDao().countOf()) + Long.signum(One2oneConversation.getDao().countOf())
                    + Long.signum(TBNotification.getDao().countOf());
        } catch (java.sql.SQLException e) {
            // The DAO's SQLException is rethrown unchecked so callers need no throws clause; a
            // failing count fails the test.
            throw new IllegalStateException(e);
        }
    }
}
