/*
 * Tests what the application does when its process starts, under AppTestBase's reset static state
 * and seeded API server. One test checks the notification channel, a database table and the
 * screen-view log. The other logs in, changes the default time zone and runs onCreate again, then
 * looks for the zone on both the app's user info and the server.
 */
package com.au.talrevio.tiqbiz;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.au.talrevio.tiqbiz.activities.welcome.ForgotPasswordActivity;
import com.au.talrevio.tiqbiz.helpers.NotificationHelper;
import com.au.talrevio.tiqbiz.model.dao.Country;
import com.au.talrevio.tiqbiz.model.managers.UserManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TBApplicationTest extends AppTestBase {

    /** Process start makes the notification channel and the database; screens log their names. */
    @Test
    public void processStartSetsUpChannelDatabaseAndAnalytics() throws Exception {
        NotificationChannel channel = context().getSystemService(NotificationManager.class)
                .getNotificationChannel(NotificationHelper.NOTIFICATION_CHANNEL_GENERAL_ID);
        assertEquals("com.au.talrevio.tiqbiz.notification.group.general", channel.getGroup());
        assertTrue(Country.getDao().isTableExists());
        // Clearing the log first means the match below can only come from the launch that follows.
        ShadowLog.clear();
        launch(ForgotPasswordActivity.class, ForgotPasswordActivity.newIntent(context()));
        assertTrue(ShadowLog.getLogs().toString(), ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("screen view: Forgot Password Screen")));
    }

    /** At process start a logged-in user's changed time zone goes to the server. */
    @Test
    public void processStartSendsAChangedTimeZone() throws Exception {
        logInDemoUser();
        TimeZone before = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
            ((TBApplication) context()).onCreate();
            waitUntil("the zone", () -> "Pacific/Auckland".equals(UserManager.getUserInfo(context()).getTimeZone()));
            assertEquals("Pacific/Auckland", server.data().users.get(1L).getString("timezone"));
        } finally {
            // TimeZone.setDefault is process-wide, so restoring it in finally keeps Auckland out
            // of later tests even when an assertion fails.
            TimeZone.setDefault(before);
        }
    }
}
