/*
 * Tests login from WelcomeActivity against the fake server: storing the token and user, a reply
 * that lands while the screen is stopped, and the refusal alerts. type builds the activity on
 * first use and keeps it and its controller in fields, so later calls in the same test reuse one
 * screen. submitByDone submits through the password field's Done action and returns the new
 * alert's text.
 */
package com.au.talrevio.tiqbiz.activities.welcome;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.model.managers.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class LoginFragmentTest extends AppTestBase {

    /**
     * Kept so a test can pause, stop and resume the same screen.
     */
    private ActivityController<WelcomeActivity> controller;
    private WelcomeActivity welcome;

    /** Good credentials store the token and the user, and reach Main. */
    @Test
    public void goodCredentialsStoreTokenAndUserAndReachMain() {
        type("demo@example.com", "demo1234");
        welcome.findViewById(R.id.login_button).performClick();
        // Login completes asynchronously, so the wait ends once the user counts as logged in.
        waitUntil("the login", () -> UserManager.isUserLoggedIn(context()));

        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals("Dana", UserManager.getUserInfo(context()).getFirstName());
        // The stored session token maps to user 1 on the fake server.
        assertEquals(Long.valueOf(1), server.data().tokens.get(TBPreferences.getString(context(), "session.token")));
    }

    /** A reply that comes while Welcome is in the background is acted on when the user returns. */
    @Test
    public void replyWhileInTheBackgroundReachesMainOnReturn() {
        type("demo@example.com", "demo1234");
        welcome.findViewById(R.id.login_button).performClick();
        // Stopping right after the click makes the reply arrive while Welcome is stopped, and no
        // activity is started then.
        controller.pause().stop();
        waitUntil("the login", () -> UserManager.isUserLoggedIn(context()));
        assertNull(nextStartedActivity());

        // On return, the reply that was held starts Main.
        controller.restart().resume();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /** Empty fields are refused before any call; 401, 422 and no connection each get their alert. */
    @Test
    public void emptyFieldsWrongPasswordInvalidEmailAndNoConnectionAreRefused() {
        type("demo@example.com", "");
        // An empty password is refused locally with a validation alert.
        assertEquals("Validation error / Please fill in all fields before logging in", submitByDone());

        type("demo@example.com", "wrong");
        assertEquals("Incorrect login details / The email or password entered doesn't appear to belong to an account. "
                + "Please check your email or password and try again", submitByDone());
        // "demo" is not an email address, so it gets the invalid-email alert.
        type("demo", "demo1234");
        assertEquals("Invalid email / The email you entered doesn't appear to be valid. Please check your email and try again",
                submitByDone());

        // With no active network the attempt is refused with the no-connection alert.
        Shadows.shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type("demo@example.com", "demo1234");
        assertEquals("Not connected / You must be connected to the internet to log in", submitByDone());
        assertFalse(UserManager.isUserLoggedIn(context()));
        // None of the refused attempts started Main.
        assertNull(nextStartedActivity());
    }

    private void type(String email, String password) {
        // Built once per test, on the first call, and reused afterwards.
        if (welcome == null) {
            controller = Robolectric.buildActivity(WelcomeActivity.class, WelcomeActivity.newIntent(context())).setup();
            welcome = controller.get();
            waitUntil("the login form", () -> welcome.findViewById(R.id.login_button) != null);
        }
        ((EditText) welcome.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) welcome.findViewById(R.id.password_edit_text)).setText(password);
    }

    /** The password field's Done, which submits whether or not the button is enabled. */
    private String submitByDone() {
        // Compared by identity, so a new alert is noticed even when its text repeats the previous
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) welcome.findViewById(R.id.password_edit_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil("an alert", () -> ShadowDialog.getLatestDialog() != before);
        return latestDialog();
    }
}
