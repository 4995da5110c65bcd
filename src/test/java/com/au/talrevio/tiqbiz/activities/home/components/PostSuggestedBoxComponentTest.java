/*
 * Tests the suggested-box part of a post card: its button subscribes and unsubscribes user 1 on
 * the server, with a badge drawable showing the state. A locked box asks for a code, rejects blank
 * and wrong codes, asks before removal, and offline only shows a message. Helpers tap the button
 * and wait for its progress to hide, read the resource a badge was made from, and answer the open
 * dialog.
 */
package com.au.talrevio.tiqbiz.activities.home.components;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.HomeTab;

import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PostSuggestedBoxComponentTest extends HomeTab {

    /** The card of a post that suggests a box, made the newest so that it comes first. */
    private View openSuggestion(long postId) throws Exception {
        server.data().posts.get(postId).put("published", System.currentTimeMillis() - 60000);
        openHome();
        return card(0).findViewById(R.id.suggested_box_view);
    }

    /** Taps the box's button, and waits while its request runs. */
    private static void tap(View box) {
        box.findViewById(R.id.add_remove_box_button).performClick();
        // The progress view hides once the request ends, so the helper returns only after the
        // server has answered.
        waitUntil("the box", () -> box.findViewById(R.id.add_remove_box_progress).getVisibility() == View.GONE);
    }

    private static int badge(View box) {
        ImageView badge = (ImageView) box.findViewById(R.id.add_remove_status_badge_image_view);
        // Robolectric's shadow reports the resource id the drawable was created from, so badges
        // are compared with R.drawable ids.
        return Shadows.shadowOf(badge.getDrawable()).getCreatedFromResId();
    }

    private static void answer(String code) {
        ((EditText) dialog().findViewById(R.id.value_edit_text)).setText(code);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        waitUntil("the answer", () -> true);
    }

    @Test
    public void aSuggestedBoxIsAddedAndRemovedOnTheServer() throws Exception {
        View box = openSuggestion(106);
        assertEquals("New box: Choir", text(box, R.id.box_name_text_view));
        // Before any tap, the badge offers to add the box.
        assertEquals(R.drawable.post_component_add, badge(box));

        tap(box);
        // The badge is polled because the subscription request finishes asynchronously; the
        // server's list for user 1 is then checked for box 14.
        waitUntil("the subscription", () -> badge(box) == R.drawable.post_component_remove);
        assertTrue(server.data().subscriptions(1).contains(14L));

        tap(box);
        waitUntil("the unsubscription", () -> badge(box) == R.drawable.post_component_add);
        assertFalse(server.data().subscriptions(1).contains(14L));
    }

    @Test
    public void aLockedBoxAsksForItsCode() throws Exception {
        View box = openSuggestion(112);
        tap(box);
        assertEquals("RESTRICTED BOX, ENTER CODE", text(dialog().getWindow().getDecorView(), R.id.title_text_view));
        assertEquals("Don't have a code? Contact Harbour Swim Club", text(dialog().getWindow().getDecorView(), R.id.body_text_view));
        // A blank code is rejected with a validation message.
        answer("");
        assertEquals("Validation error / Cannot be blank", latestDialog());
        // The validation message's positive button is pressed before the next code is entered.
        press(DialogInterface.BUTTON_POSITIVE);
        answer("WRONG");
        // A wrong code is rejected by the server, so the test waits for its reply, and box 22
        // stays unsubscribed.
        waitUntil("the answer", () -> latestDialog().startsWith("Incorrect Password"));
        assertFalse(server.data().subscriptions(1).contains(22L));

        tap(box);
        answer("SWIM22");
        waitUntil("the subscription", () -> badge(box) == R.drawable.post_component_remove);
        assertTrue(server.data().subscriptions(1).contains(22L));

        tap(box);
        // Removing a locked box asks for confirmation before any request is sent.
        assertEquals("Remove box / This box has a lock code associated with it, are you sure you want to remove it?", latestDialog());
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the unsubscription", () -> badge(box) == R.drawable.post_component_add);
        assertFalse(server.data().subscriptions(1).contains(22L));

        // Offline, a tap shows only the not-connected message.
        goOffline();
        tap(box);
        assertEquals("Not connected / Can only view post details when connected to the internet", latestDialog());
    }
}
