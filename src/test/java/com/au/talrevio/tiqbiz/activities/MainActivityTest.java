/*
 * Tests MainActivity's launch routing and how the app answers a 401. The launcher intent sends a
 * fresh install to onboarding, a logged-out user who has seen onboarding to Welcome, and a
 * logged-in user to the tabs, whose badges show the server's counts. A 401 on an ordinary call
 * raises a session alert that ends in logout. The credential calls instead report their 401 to
 * their own handler and keep the session.
 */
package com.au.talrevio.tiqbiz.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.onboarding.OnboardingActivity;
import com.au.talrevio.tiqbiz.activities.welcome.WelcomeActivity;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.model.managers.BoxManager;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestBase {

    /** The launcher routes a fresh install to onboarding, then to Welcome, and a user to the tabs. */
    @Test
    public void launchRoutesToOnboardingThenWelcomeThenTabsWithServerBadges() throws Exception {
        PackageManager packageManager = context().getPackageManager();
        // The package's launch intent is the same entry point a home screen tap uses, not a
        // newIntent factory.
        Intent launcher = packageManager.getLaunchIntentForPackage(context().getPackageName());
        launch(MainActivity.class, launcher);
        assertEquals(OnboardingActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        TBPreferences.setLong(context(), "onboarding.version", 1);
        launch(MainActivity.class, launcher);
        assertEquals(WelcomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        logInDemoUser();
        // Replacing the seed notifications with two known posts fixes the expected text: two
        // notifications give "2", and the seed's unread conversation gives "1".
        server.data().notifications.clear();
        server.data().addNotification(1, server.data().posts.get(102L));
        server.data().addNotification(1, server.data().posts.get(103L));
        MainActivity main = launch(MainActivity.class, launcher);
        TextView notifications = main.findViewById(R.id.notifications_unread_text_view);
        TextView chats = main.findViewById(R.id.one2_one_unread_text_view);
        waitUntil("the badges", () -> notifications.getVisibility() == View.VISIBLE && chats.getVisibility() == View.VISIBLE);
        // No activity was started, so a logged-in user who has seen onboarding stays on the tabs.
        assertNull(nextStartedActivity());
        assertEquals("2 1", notifications.getText() + " " + chats.getText());
    }

    /** A 401 on an ordinary call shows the session alert, which Back leaves up, then logs out to Welcome. */
    @Test
    public void expiredSessionAlertsThenLogsOutToWelcome() {
        TBPreferences.setLong(context(), "onboarding.version", 1);
        logInDemoUser();
        // With the server's tokens cleared, the app's stored token is no longer known, so its next
        // authenticated call gets a 401.
        server.data().tokens.clear();
        launch(MainActivity.class, MainActivity.newIntent(context()));
        waitUntil("the session alert", () -> "Your session has expired / Please log in again".equals(latestDialog()));
        ShadowDialog.getLatestDialog().onBackPressed();
        // Back leaves the alert showing, so the positive button is the only way on.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each check takes the next started activity off the queue, so any earlier ones are passed
        // over until Welcome appears.
        waitUntil("Welcome", () -> {
            Intent next = nextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(WelcomeActivity.class.getName());
        });
        assertFalse(UserManager.isUserLoggedIn(context()));
        assertEquals("", TBPreferences.getString(context(), "session.token"));
    }

    /** Change email, change password and a box code answer their own 401, as log in does: the session stays. */
    @Test
    public void wrongCredentialsOnCredentialCallsKeepTheSession() {
        logInDemoUser();
        List<String> answers = new ArrayList<>();
        // The receiver counts session-expired broadcasts, so a credential call that ended the
        // session would add an extra answer and break the size check or the sorted list.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add("session expired");
            }
        }, new IntentFilter(ConnectionManager.SESSION_EXPIRED_BROADCAST_MESSAGE));
        UserManager.PasswordResponseHandler handler = new UserManager.PasswordResponseHandler() {
            @Override
            public void handleResponse(String error, boolean highlightEmail, boolean highlightPassword, boolean offline) {
                answers.add(error);
            }
        };
        UserManager.changeEmail(context(), "dana@example.com", "wrong", handler);
        UserManager.changePassword(context(), "wrong", "secret1", handler);
        BoxManager.subscribeToBox(context(), "2", "22", "WRONG", handler);
        waitUntil("the three answers", () -> answers.size() == 3);

        // The three calls are answered over the network and may arrive in any order, so the
        // answers are sorted before comparing.
        Collections.sort(answers);
        assertEquals("[The current password you entered is incorrect, please try again, "
                + "The password you entered is incorrect, please try again, The password you entered is incorrect, please try again]",
                answers.toString());
        assertTrue(UserManager.isUserLoggedIn(context()));
    }
}
