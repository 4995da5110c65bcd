/*
 * Tests the profile screen in Robolectric against the test server, whose user records are JSON
 * objects the tests read and edit directly. Server-side changes are made by editing the object
 * held in user and then opening the screen with openProfile, which waits until the fetched last
 * name shows. Edits made on the screen are awaited with waitForServer until the object holds the
 * new value and every field's progress indicator has gone. Further tests cover failed fetches,
 * refused edits, the Notifications tab's titles after a language change, and the menu and admin
 * links, checked through the intents the screen starts.
 */
package com.au.talrevio.tiqbiz.activities.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.model.managers.CountryLanguageManager;
import com.au.talrevio.tiqbiz.views.webview.TBWebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProfileActivityTest extends AppTestBase {

    /**
     * Set by each test, mostly through openProfile, before the helpers read its views.
     */
    private ProfileActivity profile;
    /**
     * The logged-in user's record on the server; values put on it show in the server's next
     * answer, and waitForServer reads edits back from it. It must be set before openProfile, which
     * writes to it.
     */
    private JSONObject user;

    /** The profile shows the server's user, the admin section for an admin, and a pull fetches it again. */
    @Test
    public void profileShowsTheServerUserAndRefreshesOnPull() throws Exception {
        // The office user, user 2, is the one with an admin section.
        logIn("office@example.com", "office1234");
        user = server.data().users.get(2L);
        // Set on the server before opening so that the screen's display of both can be checked.
        user.put("translation_language", "vi").put("local_content_only", true);
        openProfile("Officer");
        assertEquals("Olive", text(R.id.first_name_button));
        // The stored "vi" shows by its language name.
        assertEquals("Vietnamese", text(R.id.translated_language_button));
        assertEquals("Australia", ((Spinner) profile.findViewById(R.id.country_spinner)).getSelectedItem());
        assertTrue(isChecked(R.id.only_results_from_my_country_switch));
        assertTrue(isChecked(R.id.notifs_as_emails_switch));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.admin_layout).getVisibility());
        // Opening the screen leaves the server's language as it was.
        assertEquals("vi", user.getString("translation_language"));

        // Changed on the server after the screen has shown, so only the pull below can bring it.
        user.put("first_name", "Olivia");
        pull();
        waitUntil("the refreshed name", () -> text(R.id.first_name_button).equals("Olivia"));
    }

    /** A failed fetch of the user is told; without countries and languages the screen says so and closes once told. */
    @Test
    public void failedFetchesAreToldAndWithoutPickersTheScreenCloses() {
        logInDemoUser();
        // With maintenance on, the fetch of the user fails.
        server.setMaintenance(true);
        profile = launch(ProfileActivity.class, ProfileActivity.newIntent(context()));
        waitUntil("the fetch error", () -> " / Error occurred while connecting to server, please try again later".equals(latestDialog()));
        // The fetch error alone does not close the screen.
        assertFalse(profile.isFinishing());

        // As when the app's own fetch at its start failed
        CountryLanguageManager.hasUpdatedCountriesAndLanguages = false;
        profile = launch(ProfileActivity.class, ProfileActivity.newIntent(context()));
        // Maintenance is still on; with the picker data marked as not fetched, the screen shows
        // this alert instead of the fetch error, and confirming it closes the screen.
        waitUntil("the alert", () -> " / You must be connected to the internet to view your profile".equals(latestDialog()));
        clickPositive();
        assertTrue(profile.isFinishing());
    }

    /** Each edited field reaches the server and shows after a refresh. */
    @Test
    public void editedFieldsReachTheServerAndShowAfterARefresh() throws Exception {
        logInDemoUser();
        user = server.data().users.get(1L);
        openProfile("Dunn");
        // The demo user has no admin section.
        assertEquals(View.GONE, profile.findViewById(R.id.admin_layout).getVisibility());

        profile.findViewById(R.id.first_name_button).performClick();
        // The editor dialog opens holding the current value.
        EditText value = ShadowDialog.getLatestDialog().findViewById(R.id.value_edit_text);
        assertEquals("Dana", value.getText().toString());
        value.setText("Dora");
        clickPositive();
        waitForServer("first_name", "Dora");

        ((Spinner) profile.findViewById(R.id.country_spinner)).setSelection(1);
        // Position 1 in the country list is sent as country_id 2 and shows as New Zealand after
        // reopening.
        waitForServer("country_id", 2);
        // The local-only switch goes from off to on and the email switch from on to off, as the
        // later checks show.
        profile.findViewById(R.id.only_results_from_my_country_switch).performClick();
        waitForServer("local_content_only", true);
        profile.findViewById(R.id.notifs_as_emails_switch).performClick();
        waitForServer("email_notifications", false);
        // The button reveals the language spinner, where position 1 is sent as "fr".
        profile.findViewById(R.id.translated_language_button).performClick();
        ((Spinner) profile.findViewById(R.id.translated_language_spinner)).setSelection(1);
        waitForServer("translation_language", "fr");

        // Closing and reopening with a new last name shows that the values below come from a fresh
        // fetch.
        profile.finish();
        openProfile("Dunne");
        assertEquals("Dora", text(R.id.first_name_button));
        assertEquals("New Zealand", ((Spinner) profile.findViewById(R.id.country_spinner)).getSelectedItem());
        assertTrue(isChecked(R.id.only_results_from_my_country_switch));
        assertFalse(isChecked(R.id.notifs_as_emails_switch));
        assertEquals("French", text(R.id.translated_language_button));
    }

    /** A new translation language reaches the Notifications tab, whose titles come translated on return. */
    @Test
    public void newTranslationLanguageTranslatesTheNotificationTitles() throws Exception {
        TBPreferences.setLong(context(), "onboarding.version", 1);
        logInDemoUser();
        user = server.data().users.get(1L);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(context())).setup();
        main.get().findViewById(R.id.tab_bar_notifications).performClick();
        ListView list = main.get().findViewById(R.id.notifications_list_view);
        // The untranslated title is awaited first, so the later wait shows a change rather than
        // the first load.
        waitUntil("the titles", () -> titles(list).contains("Welcome back to term 3"));
        // Paused and stopped as it would be behind the profile.
        main.pause().stop();

        openProfile("Dunn");
        profile.findViewById(R.id.translated_language_button).performClick();
        ((Spinner) profile.findViewById(R.id.translated_language_spinner)).setSelection(1);
        waitForServer("translation_language", "fr");
        // Returning to the main screen after the change is what brings the translated titles.
        main.restart().resume();
        waitUntil("the translated titles", () -> titles(list).contains("Bon retour au trimestre 3"));
    }

    private static String titles(ListView list) {
        // Builds each row's view from the adapter with no recycled view and joins the body texts
        // with newlines; a row without a body view adds an empty line, so contains() finds a title
        // in any row.
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView body = list.getAdapter().getView(i, null, list).findViewById(R.id.body_text_view);
            titles.append(body == null ? "" : body.getText()).append('\n');
        }
        return titles.toString();
    }

    /** A blank name reopens the editor, a placeholder country reverts, offline and server errors are told and the switches come back; nothing changes. */
    @Test
    public void refusedEditsLeaveTheServerAsItWas() throws Exception {
        logInDemoUser();
        user = server.data().users.get(1L);
        openProfile("Dunn");
        // A snapshot of the whole server record; every refused edit below must leave it equal.
        String before = user.toString();

        profile.findViewById(R.id.last_name_button).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.value_edit_text)).setText("");
        // Confirming a blank last name shows a validation alert instead of saving.
        clickPositive();
        assertEquals("Validation error / Cannot be blank", latestDialog());
        // Confirming that alert reopens the editor with the stored value, not the blank one.
        clickPositive();
        assertEquals("Dunn", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.value_edit_text)).getText().toString());

        Spinner country = profile.findViewById(R.id.country_spinner);
        // Position 2 is not a valid country: the screen alerts and moves the spinner back to
        // position 0.
        country.setSelection(2);
        waitUntil("the country alert", () -> " / Please pick a valid country".equals(latestDialog()));
        waitUntil("the country to revert", () -> country.getSelectedItemPosition() == 0);

        server.setMaintenance(true);
        // Remembered so that the wait ends only when a new dialog shows.
        Dialog shown = ShadowDialog.getLatestDialog();
        profile.findViewById(R.id.notifs_as_emails_switch).performClick();
        waitUntil("the server error", () -> ShadowDialog.getLatestDialog() != shown);
        assertEquals(" / Error occurred while connecting to server, please try again later", latestDialog());
        // After the failure the switch is shown again.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.notifs_as_emails_switch).getVisibility());

        Shadows.shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no network the refusal comes at once, so the alert is checked without waiting.
        profile.findViewById(R.id.only_results_from_my_country_switch).performClick();
        assertEquals("Not connected / You must be connected to the internet to update your profile", latestDialog());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.only_results_from_my_country_switch).getVisibility());
        // No refused edit reached the server record.
        assertEquals(before, user.toString());
    }

    /** About shows the version; Terms, Privacy and Help open their pages in the web view; Admin opens the web console. */
    @Test
    public void menuItemsAndAdminOpenAboutThePagesAndTheConsole() {
        logIn("office@example.com", "office1234");
        profile = launch(ProfileActivity.class, ProfileActivity.newIntent(context()));
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.about_item));
        // Launched from the intent the About item started.
        AboutAppActivity about = launch(AboutAppActivity.class, nextStartedActivity());
        assertEquals("Version 6.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());

        // Items and expected pages pair by index.
        int[] items = {R.id.terms_item, R.id.privacy_item, R.id.help_item};
        String[] pages = {"TERMS AND CONDITIONS http://app-site.example/terms", "PRIVACY http://app-site.example/privacy", "HELP http://app-site.example/support"};
        for (int i = 0; i < items.length; i++) {
            profile.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertEquals(pages[i], webPage(nextStartedActivity()));
        }
        ((ViewGroup) profile.findViewById(R.id.admin_layout)).getChildAt(0).performClick();
        // The admin section's first child, clicked just above, starts the same web view screen
        // with the console's title and address.
        assertEquals("ADMIN https://web.service.example", webPage(nextStartedActivity()));
    }

    private static String webPage(Intent intent) {
        // Every page opens in TBWebViewActivity; the result joins the "title" and "url_string"
        // extras with a space.
        assertEquals(TBWebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("title") + " " + intent.getStringExtra("url_string");
    }

    /** Opens the screen once the server's user has a last name the app has not stored, and waits until it shows. */
    private void openProfile(String lastName) throws Exception {
        user.put("last_name", lastName);
        profile = launch(ProfileActivity.class, ProfileActivity.newIntent(context()));
        // The button shows this name only once the screen has the server's answer, since the app
        // has not stored it.
        waitUntil("the server's user", () -> text(R.id.last_name_button).equals(lastName));
    }

    private void pull() throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection and calling onRefresh does what a pull gesture would, without simulating
        // touches. If the field is renamed, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(profile.findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    /** Waits until the server holds the value and the screen has handled its answer. */
    private void waitForServer(String field, Object value) {
        // All five progress views must be GONE, so the screen has finished handling the answer and
        // not just sent the request.
        int[] progress = {R.id.first_name_progress, R.id.country_progress, R.id.only_results_from_my_country_progress,
                R.id.notifs_as_emails_progress, R.id.translated_language_progress};
        waitUntil(field, () -> {
            for (int id : progress) {
                if (profile.findViewById(id).getVisibility() != View.GONE) {
                    return false;
                }
            }
            // Both sides go through String.valueOf, so 2, true and "fr" match however the server
            // stored them; a missing field reads as "null" and the wait goes on.
            return String.valueOf(value).equals(String.valueOf(user.opt(field)));
        });
    }

    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, such as the next alert or the
        // reopened editor, before the caller asserts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        // Field values show as button labels.
        return ((Button) profile.findViewById(id)).getText().toString();
    }

    private boolean isChecked(int id) {
        return ((SwitchCompat) profile.findViewById(id)).isChecked();
    }
}
