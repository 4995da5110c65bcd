/*
 * Tests the password reset screen against the fake server, reached both from the login screen's
 * Forgot button and by direct launch. The reset helper types an email, taps the reset button and
 * waits for a dialog other than the one shown before, then returns its text in title / message
 * form. The tests then check the server's recorded reset emails and whether the screen is
 * finishing.
 */
package com.au.talrevio.tiqbiz.activities.welcome;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ForgotPasswordActivityTest extends AppTestBase {

    private ForgotPasswordActivity forgot;

    /** From the login screen's Forgot button, the reset request reaches the server for that email. */
    @Test
    public void resetRequestReachesTheServerAndClosesTheScreen() {
        WelcomeActivity welcome = launch(WelcomeActivity.class, WelcomeActivity.newIntent(context()));
        // The login form appears after Welcome starts, so the Forgot button may not exist at
        // first.
        waitUntil("the login form", () -> welcome.findViewById(R.id.forgot_button) != null);
        welcome.findViewById(R.id.forgot_button).performClick();
        forgot = launch(ForgotPasswordActivity.class, nextStartedActivity());

        assertEquals("Password reset / An email has been sent to the email address entered. If you have not received "
                + "an email within 5 minutes, please check your junk folder, or double check your email address and try again",
                reset("demo@example.com"));
        // The server recorded exactly one reset, for the typed email.
        assertEquals("[demo@example.com]", server.data().resetEmails.toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the success alert finishes the screen.
        waitUntil("the screen to close", forgot::isFinishing);
    }

    /** An empty field is refused, an unknown email gets the server's 404, and no connection is told; the screen stays. */
    @Test
    public void emptyUnknownAndOfflineResetsAreRefused() {
        forgot = launch(ForgotPasswordActivity.class, ForgotPasswordActivity.newIntent(context()));
        assertEquals("Validation error / Please fill in your email address", reset(""));
        // An unknown email gets the server's message with an empty title.
        assertEquals(" / Email address not found", reset("nobody@example.com"));
        // A malformed email is passed to the server, and its validation message is shown as is.
        assertEquals(" / The email must be a valid email address.", reset("nobody"));
        Shadows.shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("No connection / You must be online to reset your password", reset("demo@example.com"));
        // None of the four attempts added to the server's reset list.
        assertTrue(server.data().resetEmails.isEmpty());
        assertFalse(forgot.isFinishing());
    }

    private String reset(String email) {
        ((EditText) forgot.findViewById(R.id.email_edit_text)).setText(email);
        // Compared by identity, so the wait ends on a new dialog even when its text matches the
        // previous one.
        Dialog before = ShadowDialog.getLatestDialog();
        forgot.findViewById(R.id.reset_password_button).performClick();
        waitUntil("an alert", () -> ShadowDialog.getLatestDialog() != before);
        return latestDialog();
    }
}
