/*
 * Tests the PDF attachment row of a post card. A download shows a cancel button and progress, then
 * opens a viewer with the file's bytes and brings back the download icon. A download still running
 * shows on the row of a relaunched screen and can be cancelled there, and a cancelled, viewerless
 * or failing download opens nothing. openPdfRow moves post 103 to the top and checks the row's
 * file name before each test.
 */
package com.au.talrevio.tiqbiz.activities.home.components;

import android.support.v4.app.Fragment;
import android.view.View;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.activities.home.HomeFragment;
import com.au.talrevio.tiqbiz.activities.home.HomeTab;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class PostPdfComponentTest extends HomeTab {

    /** The post with the canteen menu, made the newest so that its card comes first. */
    private View openPdfRow() throws Exception {
        // Published one minute ago, so the post sorts above the others.
        server.data().posts.get(103L).put("published", System.currentTimeMillis() - 60000);
        openHome();
        View row = card(0).findViewById(R.id.pdf_attachments_view);
        assertEquals("canteen-menu.pdf", text(row, R.id.file_name_text_view));
        return row;
    }

    @Test
    public void thePostsPdfDownloadsWithProgressAndOpensInAViewer() throws Exception {
        View row = openPdfRow();
        row.findViewById(R.id.text_download_button).performClick();
        // Checked right after the tap, before any wait, while the download is still under way.
        assertEquals(View.VISIBLE, row.findViewById(R.id.cancel_button).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.progress_text_view).getVisibility());

        // The expected bytes are read from a file under stubs/server/files.
        assertOpensPdf(Files.readAllBytes(Paths.get("stubs/server/files/canteen-menu.pdf")));
        waitUntil("the row's progress to end", () -> row.findViewById(R.id.progress_text_view).getVisibility() == View.GONE);
        // Once the row's progress ends, the download icon is back for another tap.
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon_download_button).getVisibility());
    }

    /** A running download shows on the post's row when a screen made again binds it, and is cancelled there. */
    @Test
    public void aRunningDownloadShowsOnARowBoundAgain() throws Exception {
        View first = openPdfRow();
        View row;
        // While the test holds the server it answers nothing, so the download keeps running
        synchronized (server) {
            first.findViewById(R.id.icon_download_button).performClick();
            // MainActivity is launched again, and the loop points the inherited home field at the
            // new HomeFragment so card(0) reads the new screen.
            activity = launch(MainActivity.class, MainActivity.newIntent(context()));
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof HomeFragment) {
                    home = (HomeFragment) fragment;
                }
            }
            row = card(0).findViewById(R.id.pdf_attachments_view);
            // Visible progress with the icon hidden shows the newly bound row picked up the
            // download already running.
            assertEquals(View.VISIBLE, row.findViewById(R.id.progress_text_view).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.icon_download_button).getVisibility());
            // Cancelled while the server is still held, so no answer can arrive first.
            row.findViewById(R.id.cancel_button).performClick();
        }
        waitUntil("the row's progress to end", () -> row.findViewById(R.id.progress_text_view).getVisibility() == View.GONE);
        // A cancelled download must start no viewer.
        assertNull(nextStartedActivity());
    }

    /** Taps the row's download button, and waits for the row to show its end. */
    private static void download(View row) {
        row.findViewById(R.id.icon_download_button).performClick();
        // The progress hides whether the download succeeds, fails or is cancelled, so this returns
        // in every case.
        waitUntil("the row's progress to end", () -> row.findViewById(R.id.progress_text_view).getVisibility() == View.GONE);
    }

    @Test
    public void aCancelledFailedOrUnviewableDownloadOpensNothing() throws Exception {
        View row = openPdfRow();
        row.findViewById(R.id.icon_download_button).performClick();
        row.findViewById(R.id.cancel_button).performClick();
        // Two seconds of wall clock pass, so a download the cancel did not stop would have time to
        // finish and start a viewer.
        long end = System.currentTimeMillis() + 2000;
        waitUntil("a while", () -> System.currentTimeMillis() > end);
        assertNull(nextStartedActivity());
        assertEquals(View.GONE, row.findViewById(R.id.progress_text_view).getVisibility());

        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves an intent, so no PDF viewer can be found.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        download(row);
        assertEquals("No PDF viewer found / Search for PDF viewers on the Play Store", latestDialog());

        // After this change to attachment 203 in the server data, the next download is expected to
        // end without showing a dialog.
        server.data().attachments.get(203L).put("business_id", 2);
        // The viewer message is dismissed first, so the check below fails only if a new dialog is
        // shown.
        dialog().dismiss();
        download(row);
        assertFalse(dialog().isShowing());
    }
}
