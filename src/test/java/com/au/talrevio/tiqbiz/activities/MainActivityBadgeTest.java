package com.au.talrevio.tiqbiz.activities;

import android.view.View;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

public class MainActivityBadgeTest extends AppTestBase {

    /**
     * The Notifications and Chat tab badges show the server's unread counts, and hide at zero
     * once all is read. The app-icon badge needs a launcher that answers content://com.sec.badge,
     * which Robolectric has not, so FCMHelper leaves it alone here.
     */
    @Test
    public void tabBadgesShowServerUnreadCountsAndHideAtZero() throws Exception {
        TBPreferences.setLong(context(), "onboarding.version", 1);
        logInDemoUser();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(context())).setup();
        TextView notifications = controller.get().findViewById(R.id.notifications_unread_text_view);
        TextView chat = controller.get().findViewById(R.id.one2_one_unread_text_view);
        waitUntil("both badges", () -> notifications.getVisibility() == View.VISIBLE && chat.getVisibility() == View.VISIBLE);
        assertEquals("7", notifications.getText().toString());
        assertEquals("1", chat.getText().toString());

        for (long postId : server.data().posts.keySet()) {
            server.data().reads.add("1:" + postId);
        }
        server.data().conversations.get(501L).getJSONObject("participants").getJSONObject("1").put("unread", false);
        controller.pause().resume();
        waitUntil("no badges", () -> notifications.getVisibility() == View.GONE && chat.getVisibility() == View.GONE);
    }
}
