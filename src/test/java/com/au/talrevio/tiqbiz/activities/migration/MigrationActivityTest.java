/*
 * Drives the migration screen through Robolectric against the test server. The screen is reached
 * either from the old app's stored credentials or from a login that the server sends to migration.
 * Each test first reaches MigrationActivity through MainActivity, WelcomeActivity or its own
 * intent. open stores that screen in migration, and text, pickCountry, pickAvatar and confirm all
 * read it, so open must run before them. Results are checked in both places the migration writes:
 * preferences and login state on the device, and the user, photo and client_version records on the
 * server.
 */
package com.au.talrevio.tiqbiz.activities.migration;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.activities.welcome.WelcomeActivity;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.model.managers.MigrationManager;
import com.au.talrevio.tiqbiz.model.managers.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MigrationActivityTest extends AppTestBase {

    /**
     * The screen under test, set by open and null until then; every helper that reads views needs
     * open to have run first.
     */
    private MigrationActivity migration;

    /** Local start: the old app's credentials log in; fields, new email and avatar reach the server; Main follows. */
    @Test
    public void localMigrationSendsFieldsEmailAndAvatarThenLandsInMain() throws Exception {
        // Old-app credentials with no logged-in user make MainActivity start the migration screen,
        // which open confirms by class name.
        storeOldAppUser();
        launch(MainActivity.class, MainActivity.newIntent(context()));
        open(nextStartedActivity());
        // The form starts filled from the stored first name, last name and email.
        assertEquals("Oscar Older older@example.com", text(R.id.first_name_edit_text) + " " + text(R.id.last_name_edit_text)
                + " " + text(R.id.email_edit_text));

        ((EditText) migration.findViewById(R.id.first_name_edit_text)).setText("Ossie");
        ((EditText) migration.findViewById(R.id.email_edit_text)).setText("oscar@example.com");
        pickCountry("United Kingdom");
        pickAvatar();
        migration.findViewById(R.id.confirm_button).performClick();
        // Confirming works off the click, so the test waits for the app version preference to
        // reach 95, which marks the migration as finished, before reading any result.
        waitUntil("the migration", () -> TBPreferences.getInt(context(), "user.app_version", -1) == 95);

        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // User 4 on the test server is the migrated account. The expected string traces the edits:
        // first name changed, last name kept, country_id 3 for United Kingdom, client_version 6
        // and the new email.
        JSONObject user = server.data().users.get(4L);
        assertEquals("Ossie Older 3 6 oscar@example.com", user.getString("first_name") + " " + user.getString("last_name")
                + " " + user.getLong("country_id") + " " + user.getInt("client_version") + " " + user.getString("email_address"));
        assertTrue(server.data().photos.get(4L).length > 0);
        assertTrue(UserManager.isUserLoggedIn(context()));
        // Afterwards the migration is no longer due and the stored old password has been emptied.
        assertFalse(MigrationManager.shouldMigrateUserFromTiqbiz5ToTiqbiz6(context()));
        assertEquals("", TBPreferences.getString(context(), "user.account.password"));
    }

    /** Server start: a login whose user has client_version 5 goes to migration, which completes on the server. */
    @Test
    public void serverMigrationFromLoginCompletesOnTheServer() throws Exception {
        WelcomeActivity welcome = launch(WelcomeActivity.class, WelcomeActivity.newIntent(context()));
        // The login form appears only once the welcome screen has set up, so the button is waited
        // for rather than read at once.
        waitUntil("the login form", () -> welcome.findViewById(R.id.login_button) != null);
        ((EditText) welcome.findViewById(R.id.email_edit_text)).setText("older@example.com");
        ((EditText) welcome.findViewById(R.id.password_edit_text)).setText("older1234");
        welcome.findViewById(R.id.login_button).performClick();
        // A user with client_version 5 isn't logged in; the password is kept in
        // tempTiqbiz5Password for the migration, which the next assert checks.
        waitUntil("the login", () -> "older1234".equals(UserManager.tempTiqbiz5Password));
        assertFalse(UserManager.isUserLoggedIn(context()));

        // The login's next activity must be the migration screen, which open asserts.
        open(nextStartedActivity());
        pickCountry("New Zealand");
        migration.findViewById(R.id.confirm_button).performClick();
        // The server path ends with the user logged in, MainActivity started next and the server
        // record at client_version 6.
        waitUntil("the migration", () -> UserManager.isUserLoggedIn(context()));
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(6, server.data().users.get(4L).getInt("client_version"));
    }

    /** Confirm needs every field; no connection or a later step's error keeps the screen; a refused login ends at Welcome. */
    @Test
    public void missingFieldsNoConnectionFailedStepAndRefusedLoginAreHandled() throws Exception {
        storeOldAppUser();
        open(MigrationActivity.newIntent(context()));
        // With no country chosen, confirm is refused with a validation alert.
        assertEquals("Validation error / Please ensure all required fields are filled in before confirming", confirm());
        pickCountry("Australia");
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored after the offline check.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes confirm report that there is no connection.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("Not connected / You must be connected to the internet to migrate your FlexiBuzz account", confirm());

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        ((EditText) migration.findViewById(R.id.email_edit_text)).setText("demo@example.com");
        // A taken email fails the server step with an empty title and the server's message; no
        // user is logged in and the migration stays due.
        assertEquals(" / The email has already been taken.", confirm());
        assertFalse(UserManager.isUserLoggedIn(context()));
        assertTrue(MigrationManager.shouldMigrateUserFromTiqbiz5ToTiqbiz6(context()));

        // Changing the password on the server makes the stored old-app credentials fail to log in.
        server.data().users.get(4L).put("password", "changed");
        assertEquals("Migration failed / Please log in normally to continue", confirm());
        // A refused login clears the due migration, and the alert's positive button leads to
        // Welcome.
        assertFalse(MigrationManager.shouldMigrateUserFromTiqbiz5ToTiqbiz6(context()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Activities started earlier may still be queued, and each poll takes one, so the wait
        // reads them until Welcome's appears.
        waitUntil("Welcome", () -> {
            Intent next = nextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(WelcomeActivity.class.getName());
        });
    }

    /**
     * The preferences the old app kept. With no user logged in, these make MainActivity start the
     * migration screen and fill its form.
     */
    private static void storeOldAppUser() {
        TBPreferences.setLong(context(), "onboarding.version", 1);
        TBPreferences.setString(context(), "user.account.email", "older@example.com");
        TBPreferences.setString(context(), "user.account.password", "older1234");
        TBPreferences.setString(context(), "user.account.firstName", "Oscar");
        TBPreferences.setString(context(), "user.account.lastName", "Older");
    }

    /**
     * Countries load asynchronously, so the wait for the spinner's adapter must finish before
     * pickCountry reads it.
     */
    private void open(Intent intent) {
        assertEquals(MigrationActivity.class.getName(), intent.getComponent().getClassName());
        migration = launch(MigrationActivity.class, intent);
        waitUntil("the countries", () -> ((Spinner) migration.findViewById(R.id.country_spinner)).getAdapter() != null);
    }

    private String text(int id) {
        return ((EditText) migration.findViewById(id)).getText().toString();
    }

    /**
     * Selects by exact item text. A name missing from the adapter selects nothing, and the wait
     * for the button's text can't be met. The button follows the selection only after a delay,
     * hence the wait.
     */
    private void pickCountry(String name) {
        Spinner spinner = migration.findViewById(R.id.country_spinner);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (name.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                break;
            }
        }
        Button country = migration.findViewById(R.id.country_button);
        waitUntil("the country", () -> country.getText().toString().equals(name));
    }

    /** Choose existing, a picture from the gallery, then the crop screen's square as its result. */
    private void pickAvatar() throws Exception {
        // The gallery result points at this 80 by 80 JPEG in the cache directory.
        File picture = new File(context().getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowActivity screen = Shadows.shadowOf(migration);
        // Empties the queue of activities started for result, so the next one read after the
        // avatar tap is the picker that tap opened.
        while (screen.getNextStartedActivityForResult() != null) {
            // Starts before this screen's own
        }
        migration.findViewById(R.id.avatar_image_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));

        // A one-slot array lets the lambda keep the crop intent it finds, since a captured local
        // must be effectively final.
        ShadowActivity.IntentForResult[] crop = new ShadowActivity.IntentForResult[1];
        waitUntil("the crop screen", () -> (crop[0] = screen.getNextStartedActivityForResult()) != null);
        Uri output = crop[0].intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No crop screen runs, so its output is written here by copying the input file to the
        // EXTRA_OUTPUT path before the result is delivered.
        Files.copy(new File(crop[0].intent.getData().getPath()).toPath(), new File(output.getPath()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        MigrationAvatarImageView avatar = migration.findViewById(R.id.avatar_image_button);
        // The drawable shown before the crop result; the wait below ends once the view shows a
        // different one.
        Drawable placeholder = avatar.getDrawable();
        screen.receiveResult(crop[0].intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        waitUntil("the avatar", () -> avatar.getDrawable() != placeholder);
    }

    private String confirm() {
        // The dialog shown before the click, so only a newer one counts. The progress dialog shown
        // during the request is skipped, so the returned text is the final alert's.
        Dialog before = ShadowDialog.getLatestDialog();
        migration.findViewById(R.id.confirm_button).performClick();
        waitUntil("an alert", () -> ShadowDialog.getLatestDialog() != before
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return latestDialog();
    }
}
