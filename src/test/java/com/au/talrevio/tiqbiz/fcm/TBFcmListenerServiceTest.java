/*
 * Feeds push payloads straight into the messaging service and checks the notifications it posts:
 * their id, texts, icon, action and the activity stack they open, plus the broadcast and stored
 * data a conversation push produces. push builds the message's data map and hands it to a freshly
 * created service on the test thread. waitForNotification polls the shadow notification manager
 * for an id. The ids seen here follow the pushed kind and id: post 102 gives 100102, post 100501
 * gives 200501, and conversation 501 gives -200501.
 */
package com.au.talrevio.tiqbiz.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.activities.home.newsfeed.NewsfeedActivity;
import com.au.talrevio.tiqbiz.activities.one2one.One2oneDetailActivity;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;
import com.au.talrevio.tiqbiz.model.managers.TBNotificationManager;
import com.au.talrevio.tiqbiz.views.webview.TBWebViewActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class TBFcmListenerServiceTest extends AppTestBase {

    /**
     * Puts the title, message and custom JSON text under their keys; each call creates a new
     * service instance before passing the message to onMessageReceived.
     */
    private static void push(JSONObject custom, String title, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("message", message);
        data.put("custom", custom.toString());
        Robolectric.buildService(TBFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage("push", data));
    }

    /**
     * Notifications may be posted off the test thread, so this waits for the id before reading the
     * notification.
     */
    private static Notification waitForNotification(int id) {
        ShadowNotificationManager manager = shadowOf(context().getSystemService(NotificationManager.class));
        waitUntil("notification " + id, () -> manager.getNotification(id) != null);
        return manager.getNotification(id);
    }

    /** A post push posts a notification with the logo whose "View post" stack opens the post; counts refresh. */
    @Test
    public void aPostPushPostsANotificationThatOpensThePost() throws Exception {
        logInDemoUser();
        push(new JSONObject().put("action", "post").put("action_id", 102).put("business_id", 1)
                .put("sender_name", "Riverside Primary School")
                .put("logo", "https://api.service.example/v6/businesses/1/logo/large/logo.png"), "", "Sports day photos");

        Notification notification = waitForNotification(100102);
        // The title is a fixed string, not the push's title, which is empty here.
        assertEquals("FlexiBuzz", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The expanded text is the message, a newline, then the sender name.
        assertEquals("Sports day photos\nRiverside Primary School", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The logo address loads, so a large icon is set.
        assertNotNull(notification.getLargeIcon());
        assertEquals("View post", notification.actions[0].title.toString());
        // The tap opens a back stack: Main first, then the newsfeed for business 1 passed as
        // account_id, then the post itself at index 2.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(NewsfeedActivity.class.getName(), stack[1].getComponent().getClassName());
        assertEquals(1, stack[1].getLongExtra("account_id", -1));
        // Receiving a post also refreshes the unread count.
        waitUntil("the unread count", () -> TBNotificationManager.getUnreadCount(context()) > 0);

        TBWebViewActivity post = launch(TBWebViewActivity.class, stack[2]);
        // The post screen shows the message in capitals as its action-bar title.
        waitUntil("the post", () -> "SPORTS DAY PHOTOS".equals(((TextView) post.findViewById(R.id.actionbar_title_text_view)).getText().toString()));
        // Opening the post cancels its notification.
        assertNull(shadowOf(context().getSystemService(NotificationManager.class)).getNotification(100102));
    }

    /** A conversation's notification stays when a post whose id is 100000 more is pushed. */
    @Test
    public void aPostPushLeavesAConversationsNotification() throws Exception {
        logInDemoUser();
        ShadowNotificationManager manager = shadowOf(context().getSystemService(NotificationManager.class));
        push(new JSONObject().put("action", "one2one").put("action_id", 501).put("sender_name", "Olive Office"), "Friday lunch order", "Reply by Thursday");
        waitUntil("the conversation's notification", () -> manager.size() == 1);
        // Post 100501 maps to 200501, which differs from the conversation's -200501, so both
        // notifications remain.
        push(new JSONObject().put("action", "post").put("action_id", 100501).put("business_id", 1).put("sender_name", "Riverside Primary School"), "", "Sports day photos");
        assertEquals("Sports day photos\nRiverside Primary School", waitForNotification(200501).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(2, manager.size());
    }

    /** Branches: no action shows nothing; a one-to-one push opens its conversation, without a logo that fails, and only refreshes it while on screen. */
    @Test
    public void aOne2onePushOpensItsConversationUnlessItIsOnScreen() throws Exception {
        logInDemoUser();
        ShadowNotificationManager manager = shadowOf(context().getSystemService(NotificationManager.class));
        // A custom payload with no action posts nothing.
        push(new JSONObject(), "", "No action");
        assertEquals(0, manager.size());

        JSONObject custom = new JSONObject().put("action", "one2one").put("action_id", 501).put("sender_name", "Olive Office")
                .put("logo", "https://api.service.example/v6/businesses/9/logo/large/logo.png");
        push(custom, "Friday lunch order", "Reply by Thursday");
        Notification notification = waitForNotification(-200501);
        // A conversation's text is the sender, a colon, then the message.
        assertEquals("Olive Office: Reply by Thursday", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull("a logo that fails to load", notification.getLargeIcon());
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        // The last intent of the stack carries the conversation id, so a tap opens conversation
        // 501.
        assertEquals(501, stack[stack.length - 1].getLongExtra("conversation_id", -1));
        // The push also stores the conversation; a DAO failure is turned into a test failure.
        waitUntil("the conversations", () -> {
            try {
                return One2oneConversation.getDao().queryForId(501L) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Clears the first notification so the final size check counts only what the second push
        // posts.
        context().getSystemService(NotificationManager.class).cancelAll();
        launch(One2oneDetailActivity.class, One2oneDetailActivity.newIntent(context(), 501));
        final long[] updated = {-1};
        // Registered before the second push so its broadcast is not missed.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated[0] = intent.getLongExtra("conversation_id", -1);
            }
        }, new IntentFilter(TBFcmListenerService.CONVERSATION_UPDATED));
        push(custom, "Friday lunch order", "Reply by Thursday");
        waitUntil("the update", () -> updated[0] == 501);
        // With the conversation on screen, the push broadcasts its id and posts no notification.
        assertEquals(0, manager.size());
    }
}
