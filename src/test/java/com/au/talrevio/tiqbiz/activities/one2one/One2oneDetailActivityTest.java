/*
 * Tests One2oneDetailActivity, both an existing conversation thread and the new-conversation form,
 * against the test server and the local One2oneConversation table. open and openNewConversation
 * launch the screen for the logged-in demo user. thread and recipients wait for the lists, which
 * fill asynchronously, before any row is read. Messages, attachments and files are seeded or
 * inspected on the server through server.data(). Camera, gallery and viewer results are delivered
 * through the activity's shadow rather than by other apps. In the seeded data conversation 501
 * accepts replies and 502 is closed, which the reply tests depend on.
 */
package com.au.talrevio.tiqbiz.activities.one2one;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.common.ImagePreviewActivity;
import com.au.talrevio.tiqbiz.activities.one2one.cells.One2oneDetailCellData;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;
import com.au.talrevio.tiqbiz.model.managers.One2oneManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.ZoneId;

import javax.imageio.ImageIO;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class One2oneDetailActivityTest extends One2oneTestBase {

    /**
     * Conversations are synced to the device before launch; one missing locally gives the
     * invalid-data alert the 599 test shows.
     */
    private One2oneDetailActivity open(long conversationId) {
        logInDemoUser();
        syncConversations();
        return launch(One2oneDetailActivity.class, One2oneDetailActivity.newIntent(context(), conversationId));
    }

    /**
     * Waits for this exact message count, so a count the thread never reaches makes the wait fail.
     */
    private static StickyListHeadersListView thread(Activity activity, int messages) {
        StickyListHeadersListView list = activity.findViewById(R.id.one2one_list_view);
        waitUntil(messages + " messages", () -> list.getAdapter() != null && list.getAdapter().getCount() == messages);
        return list;
    }

    private static View row(StickyListHeadersListView list, int position) {
        // The sticky-header list wraps a plain list, which is passed as the parent; a null convert
        // view builds a fresh row from current data.
        return list.getAdapter().getView(position, null, list.getWrappedList());
    }

    private JSONArray serverMessages(long conversationId) throws Exception {
        return server.data().conversations.get(conversationId).getJSONArray("messages");
    }

    /** A message on the server, as another participant's app would have sent it. */
    private JSONObject addServerMessage(long conversationId, long userId, String text, long created) throws Exception {
        // Takes a fresh id from the test server and moves the conversation's updated time to this
        // message's.
        JSONObject message = new JSONObject().put("id", server.data().newId()).put("user_id", userId).put("message", text).put("created", created);
        serverMessages(conversationId).put(message);
        server.data().conversations.get(conversationId).put("updated", created);
        return message;
    }

    private static EditText input(Activity activity) {
        // The reply box sits inside the toolbar fragment, and the new-conversation fragment has
        // its own input with the same id, so the lookup starts from the parent.
        return activity.findViewById(R.id.toolbar_fragment).findViewById(R.id.input_edit_text);
    }

    private static void send(Activity activity, String text) {
        input(activity).setText(text);
        activity.findViewById(R.id.send_button).performClick();
    }

    private static void chooseImageOption(Activity activity, int index) {
        activity.findViewById(R.id.attach_image_button).performClick();
        // Indices depend on the options shown: with a camera set up, item 0 is the camera, and
        // without one it is the gallery pick.
        chooseDialogItem(index);
    }

    /** A JPEG 40 wide and 20 high whose EXIF asks for a quarter turn clockwise, as a camera writes one held upright. */
    private static void writeUprightPhoto(Uri uri, File file) throws Exception {
        // The pixels are written through the uri and the EXIF tag through the file path, so the
        // uri and the file must name the same file.
        try (OutputStream out = context().getContentResolver().openOutputStream(uri)) {
            ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // A quarter turn means the uploaded image should come out 20 wide and 40 high, as the
        // camera test asserts.
        exif.saveAttributes();
    }

    private One2oneDetailActivity openNewConversation() {
        logInDemoUser();
        // newIntent with true opens the new-conversation form instead of a thread.
        return launch(One2oneDetailActivity.class, One2oneDetailActivity.newIntent(context(), true));
    }

    private static ListView recipients(Activity activity, int count) {
        ListView list = activity.findViewById(R.id.create_conversation_list_view);
        // The progress view going away marks the recipients as loaded; the count must match too,
        // since filtering changes it.
        waitUntil(count + " recipients", () -> activity.findViewById(R.id.create_conversation_progress).getVisibility() == View.GONE
                && list.getAdapter().getCount() == count);
        return list;
    }

    private static void chooseRecipient(Activity activity, String filter, String subject) {
        ((EditText) activity.findViewById(R.id.new_conversation_fragment).findViewById(R.id.input_edit_text)).setText(filter);
        // The filter must leave exactly one recipient, which is chosen before the subject is
        // typed.
        recipients(activity, 1).performItemClick(null, 0, 0);
        ((EditText) activity.findViewById(R.id.subject_edit_text)).setText(subject);
    }

    private JSONObject newestServerConversation() {
        JSONObject newest = null;
        // Keeps the last conversation the map's values yield; null if the map is empty.
        for (JSONObject conversation : server.data().conversations.values()) {
            newest = conversation;
        }
        return newest;
    }

    private static int layoutOf(StickyListHeadersAdapter adapter, int position) {
        // The adapter's view type is used as an index into CellViewType, whose resId names the row
        // layout.
        return One2oneDetailCellData.CellViewType.values()[adapter.getItemViewType(position)].resId;
    }

    @Test
    public void opensTheThreadWithItsAttachmentAndClosedState() throws Exception {
        // Marks participant 1, the demo user, unread on the server, so opening can be seen to
        // clear it.
        server.data().conversations.get(502L).getJSONObject("participants").getJSONObject("1").put("unread", true);
        One2oneDetailActivity activity = open(502);
        StickyListHeadersListView list = thread(activity, 2);

        assertEquals("LOCKER KEY", ((TextView) activity.findViewById(R.id.tb_toolbar_title)).getText().toString());
        assertEquals("No response required", ((TextView) activity.findViewById(R.id.conversation_closed_text_view)).getText().toString());
        // Opening the thread clears unread both on the server and in the local table.
        assertFalse(server.data().conversations.get(502L).getJSONObject("participants").getJSONObject("1").getBoolean("unread"));
        assertFalse(One2oneConversation.getDao().queryForId(502L).getUnread());
        // The info menu item reveals the conversation info panel.
        Shadows.shadowOf(activity).clickMenuItem(R.id.conversation_info_item);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.conversation_info_fragment).getVisibility());
        assertEquals("Harbour Swim Club", ((TextView) activity.findViewById(R.id.conversation_info_account_text_view)).getText().toString());
        // Row 0 holds the image attachment; tapping its bubble opens the preview with that
        // attachment's endpoint.
        row(list, 0).findViewById(R.id.bubble_button).performClick();
        Intent preview = nextStartedActivity();
        assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("[one2one/502/attachments/701]", preview.getStringArrayListExtra("image_end_points").toString());
    }

    @Test
    public void copiesTextAndOpensPdfAttachments() throws Exception {
        // Sent by user 2, so it shows as a received message after the two seeded ones.
        JSONObject message = addServerMessage(501, 2, "The menu", System.currentTimeMillis());
        long pdfId = server.data().newId();
        server.data().attachments.put(pdfId, new JSONObject().put("id", pdfId).put("name", "menu.pdf").put("mime", "application/pdf").put("conversation_id", 501));
        // The stored bytes begin with '%', which the viewer check reads back.
        server.data().files.put(pdfId, "%PDF-1.4 menu".getBytes("UTF-8"));
        // Messages list their attachments by id; the attachment record and the file bytes are kept
        // separately on the server.
        message.put("attachments", new JSONArray().put(pdfId));
        StickyListHeadersListView list = thread(open(501), 3);

        // Row 1 is the second seeded message, and item 0 of its long-press dialog copies its text.
        row(list, 1).findViewById(R.id.message_text_view).performLongClick();
        chooseDialogItem(0);
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Of course. Reply with the new order by Thursday.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        View pdf = row(list, 2);
        assertEquals("menu.pdf", ((TextView) pdf.findViewById(R.id.message_text_view)).getText().toString());
        pdf.findViewById(R.id.bubble_button).performClick();
        // The progress view hides once the file has been downloaded, after which the viewer intent
        // has been started.
        waitUntil("the PDF viewer", () -> pdf.findViewById(R.id.attachment_progress).getVisibility() == View.GONE);
        Intent viewer = nextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        // The viewer's uri is readable through the content resolver and starts with the stored
        // bytes.
        try (java.io.InputStream in = context().getContentResolver().openInputStream(viewer.getData())) {
            assertEquals('%', in.read());
        }
    }

    @Test
    public void groupsMessagesByDayAndJoinsBubblesOfOneSenderWithinFiveMinutes() throws Exception {
        // 8:00 today in the device's zone, so all four new messages fall on today and share one
        // header.
        long eight = LocalDate.now().atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        addServerMessage(501, 2, "One", eight);
        // Gaps: One to Two is 5 minutes and joins the bubbles; Two to Three is 6 minutes and
        // splits them; Four comes from user 1, the demo user.
        addServerMessage(501, 2, "Two", eight + 5 * 60000);
        addServerMessage(501, 2, "Three", eight + 11 * 60000);
        addServerMessage(501, 1, "Four", eight + 12 * 60000);
        StickyListHeadersListView list = thread(open(501), 6);
        StickyListHeadersAdapter adapter = list.getAdapter();

        // Rows 0 and 1 are the seeded messages under one header. Row 2 starts the header shared by
        // rows 2 to 5, labelled TODAY.
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
        assertTrue(adapter.getHeaderId(1) != adapter.getHeaderId(2));
        assertEquals(adapter.getHeaderId(2), adapter.getHeaderId(5));
        assertEquals("TODAY", ((TextView) adapter.getHeaderView(2, null, list.getWrappedList()).findViewById(R.id.header_text_view)).getText().toString());
        // Row 2, One, is joined to Two, so it hides both its timestamp and logo. Row 3, Two, ends
        // that group and shows the logo and a timestamp starting with the sender's name.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.timestamp_text_view).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.logo_image_view).getVisibility());
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.logo_image_view).getVisibility());
        TextView ofTwo = row(list, 3).findViewById(R.id.timestamp_text_view);
        assertEquals(View.VISIBLE, ofTwo.getVisibility());
        assertTrue(ofTwo.getText().toString().startsWith("Olive Office, "));
        // Row 4, Three, stands alone and shows its timestamp; row 5, Four, uses the sent-text
        // layout.
        assertEquals(View.VISIBLE, row(list, 4).findViewById(R.id.timestamp_text_view).getVisibility());
        assertEquals(R.layout.cell_one2one_detail_sent_text, layoutOf(adapter, 5));
    }

    @Test
    public void aConversationGoneFromTheDeviceIsInvalidDataAndIgnoresChatBroadcasts() {
        // 599 isn't among the synced conversations, so the screen shows the invalid-data alert.
        One2oneDetailActivity activity = open(599);
        assertEquals(" / Invalid data", latestDialog());
        Intent sent = new Intent(One2oneManager.ONE2ONE_CONVERSATION_MESSAGE_SENT).putExtra(One2oneManager.ONE2ONE_CONVERSATION_MESSAGE_SENT_CONVERSATION_ID, 599L);
        // A message-sent broadcast naming 599 must not disturb the alert: its positive button
        // still finishes the screen.
        LocalBroadcastManager.getInstance(context()).sendBroadcast(sent);
        waitUntil("the broadcast", () -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the screen to close", activity::isFinishing);
    }

    @Test
    public void sendsATextReply() throws Exception {
        One2oneDetailActivity activity = open(501);
        StickyListHeadersListView list = thread(activity, 2);
        send(activity, "Pasta, please");

        // The reply adds a third row once the server has it.
        thread(activity, 3);
        assertEquals("Pasta, please", serverMessages(501).getJSONObject(2).getString("message"));
        // A sent reply clears the input and becomes the conversation's latest message in the local
        // table.
        assertEquals("", input(activity).getText().toString());
        assertEquals("Pasta, please", ((TextView) row(list, 2).findViewById(R.id.message_text_view)).getText().toString());
        assertEquals("Pasta, please", One2oneConversation.getDao().queryForId(501L).getLatestMessageString(context()));
    }

    @Test
    public void refusesEmptyOfflineAndClosedRepliesAndKeepsTextOnServerError() throws Exception {
        One2oneDetailActivity activity = open(501);
        thread(activity, 2);
        // Empty text sends nothing and shows no alert; no dialog has been shown yet in this test.
        send(activity, "");
        assertNull(ShadowDialog.getLatestDialog());

        setOnline(false);
        send(activity, "Offline");
        assertEquals(" / Can only send messages when connected to the internet", latestDialog());
        setOnline(true);

        server.setMaintenance(true);
        send(activity, "Later");
        // When the server fails, the typed text stays in the input.
        waitUntil("the error", () -> latestDialog().endsWith("please try again later"));
        assertEquals("Later", input(activity).getText().toString());
        server.setMaintenance(false);

        // The demo user is already logged in and synced from open(501), so 502 is launched
        // directly.
        One2oneDetailActivity closed = launch(One2oneDetailActivity.class, One2oneDetailActivity.newIntent(context(), 502));
        send(closed, "Thanks again");
        assertEquals(" / Can't reply to closed conversation", latestDialog());
        // None of the refused or failed sends reached the server.
        assertEquals(2, serverMessages(501).length());
        assertEquals(2, serverMessages(502).length());
    }

    @Test
    public void sendsACameraPhotoTurnedByItsExifAngleAndSavesItToTheGallery() throws Exception {
        One2oneDetailActivity activity = open(501);
        thread(activity, 2);
        PackageManager packageManager = context().getPackageManager();
        // The camera feature, an activity that answers image capture and the storage permission
        // together make item 0 the camera.
        Shadows.shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        Shadows.shadowOf(packageManager).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseImageOption(activity, 0);
        ShadowActivity.IntentForResult capture = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The app has created the output file in its pictures directory; the first file listed
        // there is taken as the one behind the capture uri.
        File[] taken = context().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).listFiles();
        writeUprightPhoto(output, taken[0]);
        // The capture result carries no data; the photo is read from the output uri.
        Shadows.shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        StickyListHeadersListView list = thread(activity, 3);
        JSONObject sent = serverMessages(501).getJSONObject(2);
        JSONObject attachment = server.data().attachments.get(sent.getJSONArray("attachments").getLong(0));
        assertEquals("photo.jpg", attachment.getString("name"));
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(server.data().files.get(attachment.getLong("id"))));
        // The 40 by 20 picture is turned a quarter by its EXIF tag, so it uploads 20 wide and 40
        // high.
        assertEquals(20, uploaded.getWidth());
        assertEquals(40, uploaded.getHeight());
        assertEquals(R.layout.cell_one2one_detail_sent_image, layoutOf(list.getAdapter(), 2));
        // One content-resolver insert: the camera photo is saved to the gallery, while the
        // gallery-pick test expects none.
        assertEquals(1, Shadows.shadowOf(context().getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void startsANewConversationWithTheChosenBox() throws Exception {
        One2oneDetailActivity activity = openNewConversation();
        recipients(activity, 2);
        // The filter leaves one of the two recipients.
        chooseRecipient(activity, "swim", "Training");
        assertEquals("Harbour Swim Club", ((TextView) activity.findViewById(R.id.selected_account_name_text_view)).getText().toString());
        send(activity, "When is training?");

        // Creating the conversation finishes the form and starts the new thread with its id, which
        // is checked at the end.
        waitUntil("the new conversation", activity::isFinishing);
        JSONObject created = newestServerConversation();
        assertEquals("Training", created.getString("subject"));
        // 21 is the chosen recipient's box in the test data.
        assertEquals(21, created.getLong("box_id"));
        assertEquals("When is training?", created.getJSONArray("messages").getJSONObject(0).getString("message"));
        assertEquals(created.getLong("id"), nextStartedActivity().getLongExtra("conversation_id", -1));
    }

    @Test
    public void aRecipientFilterTypedBeforeTheBoxesArriveStillFindsThem() {
        logInDemoUser();
        // Started, so its boxes are asked for, but not yet resumed: their answer runs on the main thread after the typing
        ActivityController<One2oneDetailActivity> controller = Robolectric.buildActivity(One2oneDetailActivity.class, One2oneDetailActivity.newIntent(context(), true)).create().start();
        One2oneDetailActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.new_conversation_fragment).findViewById(R.id.input_edit_text)).setText("swim");
        // Resuming now delivers the boxes, and the filter typed earlier must still narrow them to
        // one.
        controller.postCreate(null).resume().visible();
        recipients(activity, 1).performItemClick(null, 0, 0);
        assertEquals("Harbour Swim Club", ((TextView) activity.findViewById(R.id.selected_account_name_text_view)).getText().toString());
    }

    @Test
    public void newConversationNeedsARecipientASubjectBoxesToWriteToAndTheServer() throws Exception {
        One2oneDetailActivity activity = openNewConversation();
        recipients(activity, 2);
        // With an empty subject, the attach button is refused with the subject alert.
        chooseRecipient(activity, "school", "");
        send(activity, "Hello");
        activity.findViewById(R.id.attach_image_button).performClick();
        assertEquals(" / A subject is required before you can create a new conversation", latestDialog());
        ((EditText) activity.findViewById(R.id.subject_edit_text)).setText("Lunch");
        // The clear button drops the chosen recipient, so the next send reports that none is
        // selected.
        activity.findViewById(R.id.clear_selected_image_button).performClick();
        send(activity, "Hello");
        assertEquals(" / Please select a recipient", latestDialog());

        chooseRecipient(activity, "school", "Lunch");
        server.setMaintenance(true);
        send(activity, "Hello");
        // When the server fails, the form stays open and no conversation is added: the server
        // still holds its two.
        waitUntil("the error", () -> latestDialog().endsWith("please try again later"));
        assertFalse(activity.isFinishing());
        server.setMaintenance(false);
        assertEquals(2, server.data().conversations.size());

        // With no subscriptions, the list holds a single row and the no-boxes text shows.
        server.data().subscriptions(1).clear();
        One2oneDetailActivity none = launch(One2oneDetailActivity.class, One2oneDetailActivity.newIntent(context(), true));
        recipients(none, 1);
        assertEquals(View.VISIBLE, none.findViewById(R.id.no_boxes_text_view).getVisibility());
    }

    @Test
    public void startsANewConversationWithAGalleryPhotoScaledDownToFit() throws Exception {
        One2oneDetailActivity activity = openNewConversation();
        recipients(activity, 2);
        chooseRecipient(activity, "school", "Sports day");

        // No camera is set up here, so item 0 starts the gallery pick.
        chooseImageOption(activity, 0);
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Shadows.shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(galleryPhoto(2600, 2400)));

        waitUntil("the new conversation", activity::isFinishing);
        JSONObject created = newestServerConversation();
        assertEquals("Sports day", created.getString("subject"));
        long attachmentId = created.getJSONArray("messages").getJSONObject(0).getJSONArray("attachments").getLong(0);
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(server.data().files.get(attachmentId)));
        // 2600 by 2400 is halved to 1300 by 1200, which keeps the ratio.
        assertEquals(1300, uploaded.getWidth());
        assertEquals(1200, uploaded.getHeight());
        assertEquals(created.getLong("id"), nextStartedActivity().getLongExtra("conversation_id", -1));
        // Picked photos aren't saved back to the gallery.
        assertEquals(0, Shadows.shadowOf(context().getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void reportsFailedPicksAndNoConnection() throws Exception {
        One2oneDetailActivity activity = open(501);
        thread(activity, 2);

        chooseImageOption(activity, 0);
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick shows the Select image alert with no message.
        Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals("Select image / ", latestDialog());
        // Another result code with no data is reported as an unreadable image.
        Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_FIRST_USER, null);
        assertEquals(" / Could not read image", latestDialog());

        setOnline(false);
        // Offline, the attach button is refused before any picker opens, and nothing is sent.
        activity.findViewById(R.id.attach_image_button).performClick();
        assertEquals("Not connected / You must have an internet connection to send files", latestDialog());
        assertEquals(2, serverMessages(501).length());
    }
}
