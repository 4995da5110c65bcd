/*
 * Drives the change-password screen in Robolectric against the test server, checking the password
 * the server holds. change() fills the current, new and confirmation fields, presses done and
 * returns the next alert as "title / message". The first test confirms the success alert, waits
 * for the screen to close and logs in again with the new password. The second runs every refused
 * case on one screen and checks that the server still holds the old password.
 */
package com.au.talrevio.tiqbiz.activities.profile;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ChangePasswordActivityTest extends AppTestBase {

    private ChangePasswordActivity screen;

    /** From the profile, the right current password sets the new one, which the next login needs. */
    @Test
    public void newPasswordIsTheOneTheNextLoginNeeds() {
        logInDemoUser();
        launch(ProfileActivity.class, ProfileActivity.newIntent(context())).findViewById(R.id.change_password_button).performClick();
        screen = launch(ChangePasswordActivity.class, nextStartedActivity());

        // The success alert has no message.
        assertEquals("Password changed / ", change("demo1234", "secret99", "secret99"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the screen to close", screen::isFinishing);
        // User 1 is the demo user; logging in with the new password is the final check.
        assertEquals("secret99", server.data().users.get(1L).optString("password"));
        logIn("demo@example.com", "secret99");
    }

    /** An empty field does nothing; a mismatch and a short password are refused before any call; a wrong current password and no connection are told. */
    @Test
    public void refusedChangesLeaveThePasswordAsItWas() {
        logInDemoUser();
        screen = launch(ChangePasswordActivity.class, ChangePasswordActivity.newIntent(context()));
        ((EditText) screen.findViewById(R.id.new_password)).setText("secret99");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done_item));
        // Only the new password is filled, so done shows nothing; change() is not used here
        // because it waits for an alert.
        assertNull(ShadowDialog.getLatestDialog());

        // Any call would now be answered 503: these are refused before one
        server.setMaintenance(true);
        // Both new passwords are 8 characters long, so only the mismatch is wrong.
        assertEquals("Incorrect password / New passwords do not match", change("demo1234", "secret99", "secret98"));
        // "abc12" is 5 characters, one under the minimum the message names; both entries match.
        assertEquals("Password length / New password must be at least 6 characters", change("demo1234", "abc12", "abc12"));
        server.setMaintenance(false);
        // Maintenance is off again, so the server itself rejects the current password.
        assertEquals("Incorrect Password / The current password you entered is incorrect, please try again", change("wrong", "secret99", "secret99"));
        // With no active network the screen refuses before calling the server.
        Shadows.shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("Not connected / You must be connected to the internet to change your password", change("demo1234", "secret99", "secret99"));
        assertEquals("demo1234", server.data().users.get(1L).optString("password"));
        assertFalse(screen.isFinishing());
    }

    /**
     * The previous dialog is remembered so the wait ends only on a new AlertDialog.
     */
    private String change(String current, String password, String confirmation) {
        ((EditText) screen.findViewById(R.id.password_edit_text)).setText(current);
        ((EditText) screen.findViewById(R.id.new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.confirm_password)).setText(confirmation);
        Dialog before = ShadowDialog.getLatestDialog();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done_item));
        waitUntil("an alert", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return latestDialog();
    }
}
