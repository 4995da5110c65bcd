/*
 * Drives the sign-up form of the welcome screen through Robolectric against the fake server,
 * covering a successful account creation, a reply that arrives while the screen is stopped, the
 * order of the form's checks and a country list that fails to load. Each sign-up test builds the
 * activity, opens the sign-up tab and waits for the country spinner's adapter. It then picks a
 * country, fills the six text fields in a fixed order and submits. Errors are read back from the
 * newest dialog, and the expected strings put its title and message on either side of " / ".
 */
package com.au.talrevio.tiqbiz.activities.welcome;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.model.managers.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class SignUpFragmentTest extends AppTestBase {

    /**
     * Set by openSignUp so a test can drive the activity's lifecycle; the country-failure test
     * launches without it.
     */
    private ActivityController<WelcomeActivity> controller;
    /**
     * The activity under test; every helper looks its views up here, so it must be assigned before
     * pickCountry, fill or submit run.
     */
    private WelcomeActivity welcome;

    /** Countries from the server, then the account exists on the server and the user is in Main. */
    @Test
    public void signUpCreatesTheAccountAndReachesMain() throws Exception {
        openSignUp();
        pickCountry("New Zealand");
        fill("Sam", "Smith", "sam@example.com", "sam@example.com", "secret1", "secret1");
        // The terms box starts unticked, as the checks test shows, so one click ticks it before
        // submitting.
        welcome.findViewById(R.id.terms_and_conditions_check_box).performClick();
        welcome.findViewById(R.id.sign_up_button).performClick();
        // Sign-up finishes off the test thread, so the test polls until a user is stored as logged
        // in before looking for the next activity.
        waitUntil("the sign-up", () -> UserManager.isUserLoggedIn(context()));

        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        JSONObject user = server.data().user("sam@example.com");
        // Several fields are joined into one string so a single assertion reports them all;
        // country id 2 is New Zealand, which the provider test's single-row query for id 2 also
        // returns.
        assertEquals("Sam Smith 2 secret1 6", user.getString("first_name") + " " + user.getString("last_name") + " "
                + user.getLong("country_id") + " " + user.getString("password") + " " + user.getInt("client_version"));
        // The local session's uid must be the server's new numeric id in text form.
        assertEquals(String.valueOf(user.getLong("id")), UserManager.getUid(context()));
    }

    /** A sign-up answered while Welcome is in the background reaches Main when the user returns. */
    @Test
    public void signUpAnsweredInTheBackgroundReachesMainOnReturn() {
        openSignUp();
        pickCountry("New Zealand");
        fill("Sam", "Smith", "sam@example.com", "sam@example.com", "secret1", "secret1");
        welcome.findViewById(R.id.terms_and_conditions_check_box).performClick();
        welcome.findViewById(R.id.sign_up_button).performClick();
        // Stopping before the reply arrives puts the answer in the background; the null check
        // below shows no activity is started while stopped.
        controller.pause().stop();
        waitUntil("the sign-up", () -> UserManager.isUserLoggedIn(context()));
        assertNull(nextStartedActivity());

        // Main is started only once the activity is restarted and resumed.
        controller.restart().resume();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /** The checks in their order, then the server's 422 and no connection. */
    @Test
    public void checksRunInOrderThenServerAndConnectionErrorsShow() {
        openSignUp();
        // Every field is wrong at once and no country is picked, so each submit shows only the
        // first failing check; the fills that follow correct one thing per step.
        fill("Sam", "Smith", "sam@", "other@example.com", "secret1", "secret2");
        assertEquals("Validation error / Please ensure all required fields are filled in before registering", submit());
        pickCountry("Australia");
        assertEquals("Validation error / Email address is invalid", submit());
        fill("Sam", "Smith", "sam@example.com", "other@example.com", "secret1", "secret2");
        assertEquals("Validation error / Email addresses do not match", submit());
        fill("Sam", "Smith", "sam@example.com", "sam@example.com", "secret1", "secret2");
        assertEquals("Validation error / Passwords do not match", submit());
        // An address the server already holds, with everything else valid, so once the terms box
        // is ticked the request reaches the server and fails there.
        fill("Sam", "Smith", "demo@example.com", "demo@example.com", "secret1", "secret1");
        assertEquals("Terms & Conditions / Please accept the terms & conditions before continuing", submit());

        welcome.findViewById(R.id.terms_and_conditions_check_box).performClick();
        // An empty title with the server's 422 message, because the address is already taken on
        // the fake server.
        assertEquals(" / The email has already been taken.", submit());
        // Removing the active network makes the next submit fail the connection check instead of
        // calling the server.
        Shadows.shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("Not connected / You must be connected to the internet to sign up", submit());
        // None of the failure paths started an activity.
        assertNull(nextStartedActivity());
    }

    /** A country list that can't be loaded (here the server's 503) sends the user back to the login tab. */
    @Test
    public void countriesThatFailToLoadReturnToLogin() {
        // The maintenance switch makes the fake server answer 503, so loading the country list
        // fails.
        server.setMaintenance(true);
        // Launched without keeping a controller, since this test needs no lifecycle steps.
        welcome = launch(WelcomeActivity.class, WelcomeActivity.newIntent(context()));
        waitUntil("the login form", () -> welcome.findViewById(R.id.login_button) != null);
        welcome.findViewById(R.id.welcome_sign_up_button).performClick();
        // A progress dialog shows while the countries load, so waiting for any dialog at all would
        // stop too early.
        waitUntil("the alert", () -> latestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals(" / You must be connected to the internet to sign up", latestDialog());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The sign-up button being gone means the sign-up tab closed after the alert was
        // confirmed.
        waitUntil("the login tab", () -> welcome.findViewById(R.id.sign_up_button) == null);
        assertNotNull(welcome.findViewById(R.id.login_button));
    }

    /**
     * Builds and fully sets up the activity, waits for the login tab, switches to sign-up and
     * returns only once the spinner has an adapter, so pickCountry has items to search.
     */
    private void openSignUp() {
        controller = Robolectric.buildActivity(WelcomeActivity.class, WelcomeActivity.newIntent(context())).setup();
        welcome = controller.get();
        waitUntil("the login form", () -> welcome.findViewById(R.id.login_button) != null);
        welcome.findViewById(R.id.welcome_sign_up_button).performClick();
        waitUntil("the countries", () -> {
            Spinner spinner = welcome.findViewById(R.id.country_spinner);
            return spinner != null && spinner.getAdapter() != null;
        });
    }

    /**
     * Selects the first spinner item equal to the name, then waits for the country button to show
     * it, since the button's text follows the selection; a name with no matching item leaves the
     * selection as it was.
     */
    private void pickCountry(String name) {
        Spinner spinner = welcome.findViewById(R.id.country_spinner);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (name.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                break;
            }
        }
        Button country = welcome.findViewById(R.id.country_button);
        waitUntil("the country", () -> country.getText().toString().equals(name));
    }

    /**
     * Sets the six fields in the order first name, last name, email, confirm email, password,
     * confirm password; fewer than six values throws ArrayIndexOutOfBoundsException, and any extra
     * values are ignored.
     */
    private void fill(String... values) {
        int[] ids = {R.id.first_name_edit_text, R.id.last_name_edit_text, R.id.email_edit_text,
                R.id.confirm_email_edit_text, R.id.password_edit_text, R.id.confirm_password_edit_text};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) welcome.findViewById(ids[i])).setText(values[i]);
        }
    }

    /** The confirm-password field's Done, which submits whether or not the button is enabled. */
    private String submit() {
        // The dialog shown beforehand is kept so the wait needs a new one, which tells two submits
        // with the same text apart.
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) welcome.findViewById(R.id.confirm_password_edit_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitUntil("an alert", () -> ShadowDialog.getLatestDialog() != before);
        return latestDialog();
    }
}
