/*
 * Drives the change-email screen in Robolectric against the test server, checking both the
 * server's user record and the locally stored user. Each attempt goes through change(), which
 * fills the email and password fields, presses the done item and returns the next alert as "title
 * / message". The first test opens the screen from the profile and confirms the success alert,
 * after which the screen closes. The second runs every refused case on one screen, then checks
 * that the server's address is unchanged and the screen is still open.
 */
package com.au.talrevio.tiqbiz.activities.profile;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.model.managers.UserManager;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ChangeEmailActivityTest extends AppTestBase {

    /**
     * Launched by each test before change() uses its fields and menu.
     */
    private ChangeEmailActivity screen;

    /** From the profile, the new email with the right password is the server's and the app's. */
    @Test
    public void newEmailWithTheRightPasswordReachesTheServer() {
        logInDemoUser();
        // The profile's button starts the screen, so the screen is launched from the intent the
        // profile started rather than from newIntent.
        launch(ProfileActivity.class, ProfileActivity.newIntent(context())).findViewById(R.id.change_email_button).performClick();
        screen = launch(ChangeEmailActivity.class, nextStartedActivity());
        // The field opens filled with the logged-in user's stored address.
        assertEquals("demo@example.com", ((EditText) screen.findViewById(R.id.email_edit_text)).getText().toString());

        // The success alert has no message, hence nothing after the separator.
        assertEquals("Email changed / ", change("dana@example.com", "demo1234"));
        // User 1 is the demo user; the new address must be on the server and also in the app's
        // stored user.
        assertEquals("dana@example.com", server.data().users.get(1L).optString("email_address"));
        assertEquals("dana@example.com", UserManager.getUserInfo(context()).getEmail());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the screen to close", screen::isFinishing);
    }

    /** An empty field does nothing, the same email is refused before any call, a wrong password, a taken email and no connection are told. */
    @Test
    public void refusedChangesLeaveTheEmailAsItWas() {
        logInDemoUser();
        screen = launch(ChangeEmailActivity.class, ChangeEmailActivity.newIntent(context()));
        ((EditText) screen.findViewById(R.id.email_edit_text)).setText("dana@example.com");
        // Only the email is filled, so the press shows no dialog at all; this case is checked
        // directly because change() would wait for an alert that never comes.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done_item));
        assertNull(ShadowDialog.getLatestDialog());

        // Any call would now be answered 503: the same email is refused before one
        server.setMaintenance(true);
        assertEquals("Validation error / Must enter a different email address", change("demo@example.com", "demo1234"));
        server.setMaintenance(false);
        assertEquals("Incorrect Password / The password you entered is incorrect, please try again", change("dana@example.com", "wrong"));
        // The address already belongs to the office user, and the server's refusal has no title.
        assertEquals(" / The email has already been taken.", change("office@example.com", "demo1234"));
        // With no active network the screen refuses before calling the server.
        Shadows.shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("Not connected / You must be connected to the internet to change your email", change("dana@example.com", "demo1234"));
        assertEquals("demo@example.com", server.data().users.get(1L).optString("email_address"));
        assertFalse(screen.isFinishing());
    }

    /**
     * Remembers the latest dialog first, so the wait ends only on a new one that is also an
     * AlertDialog; callers compare the returned text.
     */
    private String change(String email, String password) {
        ((EditText) screen.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText(password);
        Dialog before = ShadowDialog.getLatestDialog();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done_item));
        waitUntil("an alert", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return latestDialog();
    }
}
