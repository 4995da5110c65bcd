package com.au.talrevio.tiqbiz.activities.home;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

import okio.Okio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The Home tab of the logged-in demo user, on a screen tall enough to lay out every card, and
 * what its cards offer a tap.
 */
@Config(qualifiers = "w400dp-h3000dp")
public abstract class HomeTab extends AppTestBase {

    protected MainActivity activity;
    protected HomeFragment home;

    /** Lands on Home as the app does after log-in, once the server's businesses are shown. */
    protected void openHome() {
        TBPreferences.setLong(context(), "onboarding.version", 1);
        logInDemoUser();
        activity = launch(MainActivity.class, MainActivity.newIntent(context()));
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) {
                home = (HomeFragment) fragment;
            }
        }
        waitUntil("the businesses", () -> !swipe(R.id.swipe_refresh_layout).isRefreshing() && !swipe(R.id.empty_swipe_refresh_layout).isRefreshing());
    }

    /** A post of the first business, published a minute ago, so that it is the first card's. */
    protected JSONObject newPost(long id, String type, String title, String body, long... boxes) throws Exception {
        JSONObject post = new JSONObject().put("id", id).put("business_id", 1).put("post_type", type).put("pinned", false)
                .put("published", System.currentTimeMillis() - 60000).put("title", title).put("body_html", body)
                .put("boxes", new JSONArray(boxes));
        server.data().posts.put(id, post);
        return post;
    }

    protected RecyclerView list() {
        return (RecyclerView) home.getView().findViewById(R.id.posts_recycler_view);
    }

    protected SwipeRefreshLayout swipe(int id) {
        return (SwipeRefreshLayout) home.getView().findViewById(id);
    }

    protected View card(int index) {
        return list().getChildAt(index);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Taps the link that ends the text or, with a word, the link over that word, once the card
     * shows it (a refresh the app started may still be binding the card).
     */
    protected static void tapLink(View card, int id, String word) {
        TextView textView = (TextView) card.findViewById(id);
        ClickableSpan[][] spans = new ClickableSpan[1][];
        waitUntil("the link", () -> {
            Spanned text = (Spanned) textView.getText();
            int at = word == null ? text.length() - 1 : text.toString().indexOf(word);
            return at >= 0 && (spans[0] = text.getSpans(at, at + 1, ClickableSpan.class)).length > 0;
        });
        spans[0][0].onClick(textView);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(manager).setActiveNetworkInfo(null);
    }

    protected static Intent nextStartedActivity(String what) {
        Intent[] started = new Intent[1];
        waitUntil(what, () -> (started[0] = nextStartedActivity()) != null);
        return started[0];
    }

    /** A PDF viewer is asked to show the downloaded file, which holds these bytes. */
    protected static void assertOpensPdf(byte[] bytes) throws Exception {
        Intent view = nextStartedActivity("the PDF viewer");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        try (InputStream in = context().getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(bytes, Okio.buffer(Okio.source(in)).readByteArray());
        }
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
