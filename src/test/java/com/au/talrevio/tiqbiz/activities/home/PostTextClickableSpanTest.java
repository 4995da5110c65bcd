/*
 * Tests of the links and buttons of a post on a Home card: the "Read more" link that ends long
 * text, links inside the body, the last image tile, the PDF button, the newsfeed row's details
 * button and the boxes line's "other box" link. Each test seeds posts, attachments, files or boxes
 * on the stub server before openHome, since the cards come from the first refresh. Taps go through
 * tapLink, which waits for the span to be bound. Results are checked through the started intent,
 * the error dialog or the stored Post's unread flag.
 */
package com.au.talrevio.tiqbiz.activities.home;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.newsfeed.NewsfeedActivity;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.au.talrevio.tiqbiz.views.webview.TBWebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PostTextClickableSpanTest extends HomeTab {

    /**
     * Thirty NUL characters, each replaced by "Read this. ", give a 330-character body, long
     * enough for the card to cut it and end it with a link.
     */
    private static final String LONG_BODY = "<p>" + new String(new char[30]).replace("\0", "Read this. ") + "</p>";

    /** A long post with four images and two PDFs: "Read more", a "+1" tile and a PDF row open its page. */
    private void openPostWithDetails() throws Exception {
        JSONArray attachments = new JSONArray();
        // Ids 911 to 914 become 64 by 48 PNG images and 915 and 916 become PDFs, each backed by a
        // one-byte file.
        for (long id = 911; id <= 916; id++) {
            JSONObject attachment = new JSONObject().put("id", id).put("business_id", 1).put("name", "file" + id);
            server.data().attachments.put(id, id < 915 ? attachment.put("mime", "image/png").put("width", 64).put("height", 48)
                    : attachment.put("mime", "application/pdf"));
            server.data().files.put(id, new byte[]{1});
            attachments.put(id);
        }
        // newPost returns the object it stored, so adding the attachments here changes the post
        // the server serves.
        newPost(901, "newsfeed", "Term report", LONG_BODY, 11).put("attachments", attachments);
        // Seeding before openHome lets the first refresh bring the post in.
        openHome();
    }

    /**
     * The "+1" tile is the last image tile, and its last child is the view that is clicked.
     */
    private View lastTile() {
        ViewGroup tiles = (ViewGroup) card(0).findViewById(R.id.image_attachments_layout);
        ViewGroup tile = (ViewGroup) tiles.getChildAt(tiles.getChildCount() - 1);
        return tile.getChildAt(tile.getChildCount() - 1);
    }

    /**
     * The post page is the web view of business 1's post 901, titled with the post title in
     * capitals.
     */
    private static void assertOpensThePostPage() {
        Intent intent = nextStartedActivity();
        assertEquals(TBWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("TERM REPORT", intent.getStringExtra("title"));
        assertEquals("https://web.service.example/business/1/newsfeed/901", intent.getStringExtra("url_string"));
    }

    @Test
    public void readMoreTheCountTileAndThePdfRowOpenThePostPageAndMarkItRead() throws Exception {
        openPostWithDetails();
        // A newly fetched post starts unread; opening its page must clear the flag.
        assertTrue(Post.getDao().queryForId(901L).getUnread());

        // A null word taps the link that ends the text, which is the "Read more" link.
        tapLink(card(0), R.id.desc_text_view, null);
        assertOpensThePostPage();
        assertFalse(Post.getDao().queryForId(901L).getUnread());
        lastTile().performClick();
        assertOpensThePostPage();
        card(0).findViewById(R.id.text_download_button).performClick();
        assertOpensThePostPage();
        // The same post's row in its business's newsfeed must open the same page.
        newsfeedRow().findViewById(R.id.view_full_details_button).performClick();
        assertOpensThePostPage();
    }

    /** The post's row in its business's newsfeed. */
    private View newsfeedRow() {
        // Rows are bound after the newsfeed loads, so the search is retried until the "Term
        // report" row exists.
        RecyclerView rows = (RecyclerView) launch(NewsfeedActivity.class, NewsfeedActivity.newIntent(context(), 1)).findViewById(R.id.posts_recycler_view);
        View[] row = new View[1];
        waitUntil("the post's row", () -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.title_text_view);
                // Rows without a title view are skipped, and the last row with a matching title is
                // kept.
                row[0] = title != null && title.getText().toString().equals("Term report") ? rows.getChildAt(i) : row[0];
            }
            return row[0] != null;
        });
        return row[0];
    }

    @Test
    public void offlineThePostPageIsNotOpened() throws Exception {
        openPostWithDetails();
        // Fetched while still online, so that the newsfeed has loaded before the network goes
        // away.
        View row = newsfeedRow();
        goOffline();
        tapLink(card(0), R.id.desc_text_view, null);
        assertEquals("Not connected / Can only load when connected to the internet", latestDialog());
        lastTile().performClick();
        assertEquals("Not connected / Can only view post details when connected to the internet", latestDialog());
        row.findViewById(R.id.view_full_details_button).performClick();
        assertEquals("Not connected / Can only view post details when connected to the internet", latestDialog());
        // Offline, no activity may have started and the post must stay unread.
        assertNull(nextStartedActivity());
        assertTrue(Post.getDao().queryForId(901L).getUnread());
    }

    @Test
    public void linksInThePostTextOpenThePageThePdfOrTheSystem() throws Exception {
        // Three kinds of link: a bare web address, an anchor to a PDF and a bare e-mail address.
        newPost(902, "newsfeed", "Links", "<p>See https://web.service.example/about or the "
                + "<a href=\"https://web.service.example/files/canteen-menu.pdf\">menu</a>, or write to office@example.com</p>", 11);
        openHome();

        tapLink(card(0), R.id.desc_text_view, "web.service");
        Intent page = nextStartedActivity();
        // A bare address opens in the in-app web view, titled with its host in capitals and with
        // the standard app bar.
        assertEquals("WEB.SERVICE.EXAMPLE", page.getStringExtra("title"));
        assertEquals("https://web.service.example/about", page.getStringExtra("url_string"));
        assertTrue(page.getBooleanExtra("standard_app_bar", false));

        tapLink(card(0), R.id.desc_text_view, "menu");
        // A link to a PDF is downloaded and handed to a viewer; the bytes must match the stub
        // server's file.
        assertOpensPdf(Files.readAllBytes(Paths.get("stubs/server/files/canteen-menu.pdf")));

        tapLink(card(0), R.id.desc_text_view, "office");
        Intent mail = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // An e-mail address goes to the system as a mailto VIEW intent.
        assertEquals("mailto:office@example.com", mail.getDataString());
    }

    @Test
    public void theOtherBoxesLinkListsEveryBox() throws Exception {
        // Adds boxes 15 to 17 to business 1 and subscribes the user to them, so the post below is
        // in five subscribed boxes.
        for (long box = 15; box <= 17; box++) {
            server.data().boxes.put(box, new JSONObject().put("id", box).put("business_id", 1).put("box_name", "Team " + box));
            server.data().subscriptions(1).add(box);
        }
        newPost(903, "newsfeed", "Carnival", "<p>Everyone is welcome.</p>", 11, 12, 15, 16, 17);
        openHome();
        // Boxes 11 and 12 carry the seed's names; the line names four boxes and folds the fifth
        // into "and 1 other box".
        assertTrue(text(card(0), R.id.box_group_text_view).endsWith("Whole school, Year 3, Team 15, Team 16, and 1 other box"));

        // Tapping the folded part must expand the line to every box.
        tapLink(card(0), R.id.box_group_text_view, "other box");
        assertTrue(text(card(0), R.id.box_group_text_view).endsWith("Whole school, Year 3, Team 15, Team 16, Team 17"));
    }
}
