/*
 * Checks that screens built by their newIntent factories open on the extras they carry:
 * MainActivity on a conversation id, ForgotPasswordActivity on a parent class and email, the
 * search screens on a category or breakdown type, and ImagePreviewActivity on image paths and a
 * start index. It ends by writing through a FileProvider content URI. Order matters: login, the
 * onboarding flag and the conversations must all be in place before MainActivity launches.
 */
package com.au.talrevio.tiqbiz.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.common.ImagePreviewActivity;
import com.au.talrevio.tiqbiz.activities.one2one.One2oneDetailActivity;
import com.au.talrevio.tiqbiz.activities.profile.ProfileActivity;
import com.au.talrevio.tiqbiz.activities.search.SearchAccountActivity;
import com.au.talrevio.tiqbiz.activities.search.SearchBreakdownActivity;
import com.au.talrevio.tiqbiz.activities.welcome.ForgotPasswordActivity;
import com.au.talrevio.tiqbiz.helpers.FileHelper;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.model.dao.json.AccountJsonDao;
import com.au.talrevio.tiqbiz.model.managers.One2oneManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class IntentExtrasTest extends AppTestBase {

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not in the layout.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Screens open on the data their newIntent extras give, Up goes to the parent named, and the FileProvider URI reaches the file. */
    @Test
    public void eachScreenOpensOnTheDataItsIntentCarries() throws Exception {
        logInDemoUser();
        // With onboarding version 1 saved, MainActivity does not send the launch to onboarding, as
        // MainActivityTest shows for a fresh install.
        TBPreferences.setLong(context(), "onboarding.version", 1);
        final boolean[] loaded = new boolean[1];
        One2oneManager.updateConversationsFromServer(context(), (message, error) -> loaded[0] = true);
        // Waits until the conversations are loaded from the server, before MainActivity is asked
        // to open conversation 501.
        waitUntil("the conversations", () -> loaded[0]);

        MainActivity main = launch(MainActivity.class, MainActivity.newIntent(context(), 501));
        assertEquals(3, main.getSelectedPageIndex());
        Intent chat = nextStartedActivity();
        assertEquals(One2oneDetailActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(501, chat.getLongExtra("conversation_id", -1));

        ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class,
                ForgotPasswordActivity.newIntent(context(), ProfileActivity.class.getName(), "demo@example.com"));
        assertEquals("demo@example.com", text(forgot, R.id.email_edit_text));
        // Up starts the class named in the intent, so the parent is whatever the caller passed.
        forgot.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(ProfileActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        SearchAccountActivity category = launch(SearchAccountActivity.class, SearchAccountActivity.newIntent(context(), "1", "Schools"));
        // The toolbar shows the name in upper case, so "Schools" becomes "SCHOOLS".
        assertEquals("SCHOOLS", text(category, R.id.tb_toolbar_title));
        Adapter accounts = ((ListView) category.findViewById(R.id.breakdown_list_view)).getAdapter();
        // The wait also checks the first item's type, so it ends only once an AccountJsonDao heads
        // the list, not just any row.
        waitUntil("the category's businesses", () -> accounts.getCount() > 0 && accounts.getItem(0) instanceof AccountJsonDao);
        assertEquals("Riverside Primary School", ((AccountJsonDao) accounts.getItem(0)).getName());

        assertEquals("CATEGORIES", text(launch(SearchBreakdownActivity.class, SearchBreakdownActivity.newIntent(context(),
                SearchBreakdownActivity.SearchBreakdownType.CATEGORIES, "[]", -1, -1, false)), R.id.tb_toolbar_title));

        // Start index 1 selects the second of the two attachment paths; title and subtitle are
        // upper-cased like the search toolbar.
        ImagePreviewActivity preview = launch(ImagePreviewActivity.class, ImagePreviewActivity.newIntent(context(),
                Arrays.asList("businesses/1/attachments/204", "businesses/1/attachments/205"), 1, "Sports day", "Riverside", MainActivity.class.getName()));
        assertEquals("SPORTS DAY", text(preview, R.id.tb_toolbar_title));
        assertEquals("RIVERSIDE", text(preview, R.id.tb_toolbar_subtitle));
        assertEquals(1, ((ViewPager) preview.findViewById(R.id.view_pager)).getCurrentItem());

        // The camera writes its photo through the content URI the app hands it.
        Robolectric.buildContentProvider(FileProvider.class).create();
        File photo = FileHelper.createImageFile(context());
        // getUriForFile maps only files under the provider's configured roots. Writing three bytes
        // and reading length 3 from the file shows the URI leads to this same file.
        Uri uri = FileProvider.getUriForFile(context(), "com.au.talrevio.tiqbiz.fileprovider", photo);
        try (OutputStream out = context().getContentResolver().openOutputStream(uri)) {
            out.write(new byte[]{1, 2, 3});
        }
        assertEquals(3, photo.length());
    }
}
