/*
 * Checks the hidden switch to the staging server on the welcome screen. Ten taps on the header
 * logo open the switch dialog, and its negative button selects staging. After the connection
 * singleton is cleared and the domain is reset, a logged-in Main screen still fetches from
 * staging, as the stored conversation's avatar address shows.
 */
package com.au.talrevio.tiqbiz.activities.welcome;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.sql.SQLException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class WelcomeActivityTest extends AppTestBase {

    /** Ten taps on the logo switch to staging; the choice survives a restart, and later calls go there. */
    @Test
    public void tenLogoTapsSwitchToStagingForLaterCallsAndRestarts() throws Exception {
        WelcomeActivity welcome = launch(WelcomeActivity.class, WelcomeActivity.newIntent(context()));
        // The logo is taken as the header layout's first child.
        View logo = ((ViewGroup) welcome.findViewById(R.id.header_layout)).getChildAt(0);
        // Nine taps show no dialog; the tenth opens it.
        for (int i = 0; i < 9; i++) {
            logo.performClick();
        }
        assertNull(ShadowDialog.getLatestDialog());
        logo.performClick();
        assertEquals("Switch server type / Currently using: Production", latestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The switch is applied asynchronously, so the test polls the stored choice.
        waitUntil("the switch", () -> ConnectionManager.isUsingStagingServer(context()));

        // A new process: the host starts at production, and the setting brings staging back
        Field instance = ConnectionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static singleton makes the next call build a fresh connection from the
        // stored setting.
        instance.set(null, null);
        ConnectionManager.API_DOMAIN_NAME = "api.service.example";
        TBPreferences.setLong(context(), "onboarding.version", 1);
        logInDemoUser();
        launch(MainActivity.class, MainActivity.newIntent(context()));
        // Polls until Main's load has stored at least one conversation.
        waitUntil("the conversations", () -> !conversationAvatar().isEmpty());
        // 39 is the length of the expected staging prefix up to the API version path, so only the
        // scheme, host and version are compared.
        assertEquals("https://api-staging.service.example/v6/", conversationAvatar().substring(0, 39));
    }

    /**
     * Returns the first stored conversation's avatar, or an empty string when none is stored yet;
     * SQLException is rewrapped as unchecked so the method can sit inside a wait predicate.
     */
    private static String conversationAvatar() {
        try {
            One2oneConversation conversation = One2oneConversation.getDao().queryBuilder().queryForFirst();
            return conversation == null ? "" : conversation.getAvatar();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
