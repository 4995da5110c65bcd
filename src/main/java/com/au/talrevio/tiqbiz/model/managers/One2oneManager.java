/*
 * Keeps the local database of one-to-one conversations, their participants, messages and
 * attachments in step with the server's one2one endpoints, and sends new messages and
 * conversations to it. Each public method starts a request through the ConnectionManager
 * singleton, and its anonymous handler parses the JSON reply. The shared private upsert helpers
 * then write rows through the entity DAOs, usually inside one callBatchTasks block. Results reach
 * the caller through the supplied response handler, and other screens learn of changes through
 * local broadcasts using the action names declared below. Conversation sync follows server
 * pagination recursively and only marks rows deleted once the last page has arrived.
 */
package com.au.talrevio.tiqbiz.model.managers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import com.au.talrevio.tiqbiz.model.dao.Box;
import com.au.talrevio.tiqbiz.model.dao.One2oneAttachment;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;
import com.au.talrevio.tiqbiz.model.dao.One2oneMessage;
import com.au.talrevio.tiqbiz.model.dao.One2oneParticipant;
import com.au.talrevio.tiqbiz.model.dao.json.BoxJsonDao;
import com.au.talrevio.tiqbiz.model.dao.json.JsonDao;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.ListResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.ObjectResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StandardConnectionResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;
import com.squareup.okhttp.HttpUrl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so callers never create an instance; every network method returns at
 * once and reports later through its handler argument.
 */
public class One2oneManager extends ServiceManager {

    private static final String TAG = One2oneManager.class.getName();

    /**
     * Local broadcast action sent whenever a conversation sync, message sync or delete finishes,
     * including the failed ones, so listeners can reload from the database.
     */
    public final static String ONE2ONE_CONVERSATIONS_UPDATED =
            "One2oneManager.conversations_updated";

    /**
     * Local broadcast action sent after a text or image reply has been stored; the intent carries
     * the conversation id under the extra key below.
     */
    public final static String ONE2ONE_CONVERSATION_MESSAGE_SENT =
            "One2oneManager.conversation_message_sent";

    /**
     * Extra key on the message-sent intent; its value is the long id of the conversation that was
     * replied to.
     */
    public final static String ONE2ONE_CONVERSATION_MESSAGE_SENT_CONVERSATION_ID =
            "One2oneManager.conversation_message_sent.conversation_id";

    /**
     * Entry point for a full conversation sync: it builds the first-page URL from the API domain
     * under the v6/one2one path and starts the recursive page walk.
     */
    public static void updateConversationsFromServer( final Context context, final StringResponseHandler responseHandler ) {

        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(ConnectionManager.API_DOMAIN_NAME)
                .addPathSegment("v6")
                .addPathSegment("one2one")
                .build();

        // The empty list is shared by every page of this sync and collects the id of each
        // conversation the server returns, for the stale check on the last page.
        updateConversationsFromServer(context, url.toString(), new ArrayList<Long>(), responseHandler);
    }

    /**
     * Fetches one page, upserts its conversations, then either recurses on the next page link or,
     * on the last page, marks the leftovers deleted and reports success.
     */
    private static void updateConversationsFromServer( final Context context, final String urlString, final List<Long> addedConversationIds, final StringResponseHandler responseHandler ) {
        ConnectionManager.getInstance().getUrlJson(context, urlString, new StandardConnectionResponseHandler(responseHandler) {
            @Override
            public void success(final JSONObject json) {
                try {
                    // All conversations on the page, with their boxes and latest messages, are
                    // written in a single ORMLite batch instead of one commit per row.
                    One2oneConversation.getDao().callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            JSONArray conversations = json.getJSONArray("data");
                            for (int i = 0; i < conversations.length(); ++i) {
                                One2oneConversation conversation = addOrUpdateConversation(conversations.getJSONObject(i));
                                if (conversation != null) {
                                    addedConversationIds.add(conversation.getId());
                                }
                            }
                            return null;
                        }
                    });
                } catch ( Exception e ){
                    Intent intent = new Intent(One2oneManager.ONE2ONE_CONVERSATIONS_UPDATED);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    responseHandler.handleResponse("Invalid response from server", false);
                    return;
                }

                try {
                    // Example: page one returns conversations 5 and 9 and has links.next, so the
                    // walk recurses with [5, 9]; page two returns 12 and has no next link, so the
                    // walk falls through to the stale check with [5, 9, 12].
                    JSONObject pagination = json.getJSONObject("meta").getJSONObject("pagination");
                    // A links value that is not an object, or an object without next, means this
                    // is the last page; a missing meta, pagination or links key throws and is
                    // reported as an invalid response.
                    if ((pagination.get("links") instanceof JSONObject)) {
                        JSONObject links = pagination.getJSONObject("links");
                        if (links.has("next")) {
                            String nextURLString = links.getString("next");
                            // Returning here means the stale marking, the final broadcast and the
                            // success callback happen once, on the last page only.
                            updateConversationsFromServer(context, nextURLString, addedConversationIds, responseHandler);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    Intent intent = new Intent(One2oneManager.ONE2ONE_CONVERSATIONS_UPDATED);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    responseHandler.handleResponse("Invalid response from server", false);
                    return;
                }

                // Conversations no longer returned by the server are marked as deleted
                try {
                    // Selects every conversation not yet flagged deleted whose id was not seen on
                    // any page, for instance a stored conversation 7 when the pages gave [5, 9,
                    // 12]; rows are flagged, not removed, so their messages stay in place.
                    final List<One2oneConversation> staleConversations = One2oneConversation.getDao().queryBuilder().where().not().in("_id", addedConversationIds).and().eq("deleted", false).query();
                    One2oneConversation.getDao().callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (One2oneConversation conversation : staleConversations) {
                                conversation.setDeleted(true);
                                One2oneConversation.getDao().update(conversation);
                            }
                            return null;
                        }
                    });
                } catch( Exception e ){

                }

                // The empty message with false is the success report used throughout this class;
                // failures pass a text message instead.
                Intent intent = new Intent(One2oneManager.ONE2ONE_CONVERSATIONS_UPDATED);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                responseHandler.handleResponse("", false);
            }
        });
    }

    /**
     * Loads one conversation's participants and full message list from its own endpoint and
     * upserts them under that conversation in one batch.
     */
    public static void updateMessagesFromServer( final Context context, final One2oneConversation conversation, final StringResponseHandler responseHandler ) {
        ConnectionManager.getInstance().getEndPointJson(context, "one2one/" + conversation.getId(), new HashMap<String, String>(), new StandardConnectionResponseHandler(responseHandler) {
            @Override
            public void success( final JSONObject json ) {

                try {
                    One2oneConversation.getDao().callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            JSONArray participants;
                            // Participants are stored before messages because addOrUpdateMessage
                            // links each message to the participant row with the same user id; on
                            // a new conversation that link would otherwise not be found.
                            participants = json.getJSONArray("participants");
                            for (int i = 0; i < participants.length(); ++i) {
                                addOrUpdateParticipant(participants.getJSONObject(i), conversation);
                            }

                            JSONArray messages = json.getJSONArray("messages");
                            for (int i = 0; i < messages.length(); ++i) {
                                addOrUpdateMessage(messages.getJSONObject(i), conversation);
                            }

                            // Success is broadcast and reported from inside the batch callable,
                            // after all rows have been written.
                            Intent intent = new Intent(One2oneManager.ONE2ONE_CONVERSATIONS_UPDATED);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            responseHandler.handleResponse("", false);
                            return null;
                        }
                    });
                } catch( Exception e ){
                    Intent intent = new Intent(One2oneManager.ONE2ONE_CONVERSATIONS_UPDATED);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    responseHandler.handleResponse("Invalid response from server", false);
                }
            }
        });
    }

    /**
     * Participants are keyed by the pair of user id and conversation id, so the same user in two
     * conversations gets two separate rows.
     */
    private static One2oneParticipant addOrUpdateParticipant( JSONObject participantJson, One2oneConversation conversation ) throws JSONException, SQLException {

        long participantId = participantJson.getInt("user_id");

        One2oneParticipant participant = One2oneParticipant.getDao().queryBuilder().where().eq("participantId", participantId).and().eq("conversation_id", conversation.getId()).queryForFirst();
        if (participant == null) {
            participant = new One2oneParticipant(participantId, conversation);
            // A new row is created holding only its keys and then filled and updated below, so
            // both new and existing participants go through the same update.
            One2oneParticipant.getDao().create(participant);
        }
        participant.setFirstName(participantJson.getString("first_name"));
        participant.setLastName(participantJson.getString("last_name"));
        participant.setAvatar(participantJson.getString("avatar"));
        One2oneParticipant.getDao().update(participant);

        return participant;
    }

    /**
     * Upserts a conversation and its box from one server conversation object, clears its deleted
     * flag, and stores its latest message; every list and reply path goes through here.
     */
    private static One2oneConversation addOrUpdateConversation( JSONObject conversationJson ) throws JSONException, SQLException {

        long boxId = conversationJson.getLong("box_id");
        Box box = Box.getDao().queryForId(boxId);
        // The box is created or renamed first so that a newly created conversation can point at a
        // stored Box row.
        if (box == null) {
            box = new Box(boxId);
            Box.getDao().create(box);
        }
        box.setName(conversationJson.getString("box_name"));
        Box.getDao().update(box);

        long conversationId = conversationJson.getInt("id");
        One2oneConversation conversation = One2oneConversation.getDao().queryForId(conversationId);
        if (conversation == null) {
            conversation = new One2oneConversation(conversationId);
            // The Box link is set only when the conversation is first created, while the copied
            // box id and name fields below are refreshed on every call.
            conversation.setBox(box);
            One2oneConversation.getDao().create(conversation);
        }
        conversation.setBoxId(conversationJson.getLong("box_id"));
        conversation.setBoxName(conversationJson.getString("box_name"));
        conversation.setBoxGroupName(JsonDao.getNonNullString( conversationJson, "box_group"));
        conversation.setAccountId(conversationJson.getLong("business_id"));
        conversation.setAccountName(conversationJson.getString("business_name"));
        conversation.setSubject(conversationJson.getString("subject"));
        conversation.setAvatar(conversationJson.getString("conversation_avatar"));
        conversation.setUpdatedAt(ServiceManager.parseApiDateTime(conversationJson.getString("updated_at")));

        conversation.setUnread(conversationJson.getBoolean("unread_messages"));
        conversation.setActive(conversationJson.getBoolean("active"));

        conversation.setCanReply(conversationJson.getBoolean("can_reply"));
        // Clearing the flag brings back a conversation that an earlier sync had marked stale once
        // the server lists it again.
        conversation.setDeleted(false);

        One2oneConversation.getDao().update(conversation);

        // Need to add the latest message now... Simplify by reusing the message json function
        JSONObject message = conversationJson.getJSONObject("latest_message");
        // The latest_message key is read with getJSONObject, so a conversation without it throws
        // and fails the whole batch that called this method.
        addOrUpdateMessage( message, conversation );

        return conversation;
    }

    /**
     * Upserts a message by its server id and, when present, its attachments; the conversation link
     * is set only when the row is first created.
     */
    private static void addOrUpdateMessage( final JSONObject message, One2oneConversation conversation ) throws JSONException, SQLException {

        long messageId = message.getInt("id");
        One2oneMessage dbMessage = One2oneMessage.getDao().queryForId(messageId);
        if (dbMessage == null) {
            dbMessage = new One2oneMessage(messageId);
            dbMessage.setConversation(conversation);
            One2oneMessage.getDao().create(dbMessage);
        }

        dbMessage.setUserId(message.getLong("user_id"));
        dbMessage.setUserName(message.getString("user_name"));
        dbMessage.setMessageText(message.getString("message"));

        // Apparently this can be null too... :(
        dbMessage.setAvatar(JsonDao.getNullableString(message, "avatar"));

        // The creation time is parsed from the created_at_local field rather than a UTC field.
        dbMessage.setCreatedAt(ServiceManager.parseApiDateTime(message.getString("created_at_local")));

        // The message is tied to the participant with the same user id in this conversation; if
        // none is stored yet the participant link is left as it was.
        One2oneParticipant participant = One2oneParticipant.getDao().queryBuilder().where().eq("participantId", dbMessage.getUserId()).and().eq("conversation_id", conversation.getId()).queryForFirst();
        if (participant != null) {
            dbMessage.setParticipant(participant);
        }
        One2oneMessage.getDao().update(dbMessage);

        // Attachments are optional; each is upserted by its own id and linked to this message only
        // when first created, and its size is kept as the server's string.
        if (message.has("attachments")) {
            JSONArray attachments = message.getJSONArray("attachments");
            for (int i = 0; i < attachments.length(); ++i) {
                JSONObject attachment = attachments.getJSONObject(i);
                Long attachmentId = attachment.getLong("id");
                One2oneAttachment dbAttachment = One2oneAttachment.getDao().queryForId(attachmentId);
                if (dbAttachment == null) {
                    dbAttachment = new One2oneAttachment(attachmentId);
                    dbAttachment.setMessage(dbMessage);
                    One2oneAttachment.getDao().create(dbAttachment);
                }
                dbAttachment.setName(attachment.getString("name"));
                dbAttachment.setSize(attachment.getString("size"));
                One2oneAttachment.getDao().update(dbAttachment);
            }
        }
    }

    /**
     * Lists the boxes a new conversation can be started in; nothing is stored, the wrapped objects
     * go straight to the handler, and a parse failure yields an empty list with an error text.
     */
    public static void getAllOne2oneBoxes(Context context, final ListResponseHandler<BoxJsonDao> responseHandler) {

        ConnectionManager.getInstance().getEndPointJson(context, "one2one/boxes", new HashMap<String, String>(), new StandardConnectionResponseHandler(responseHandler) {
            @Override
            public void success( final JSONObject json ) {
                try {
                    List<BoxJsonDao> boxes = BoxJsonDao.createWrappedArray( json.getJSONArray("data") );

                    responseHandler.handleResponse(boxes, "", false);
                } catch (Exception e) {
                    responseHandler.handleResponse(new ArrayList<BoxJsonDao>(), "Invalid response from server", false);
                }
            }
        });
    }

    /**
     * Sends a text reply with a PUT; the reply holds the updated conversation under the One2one
     * key, which is upserted so the new latest message shows before the next sync.
     */
    public static void replyToConversation(final Context context, final One2oneConversation conversation, String message, final StringResponseHandler responseHandler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("message", message);
        ConnectionManager.getInstance().putEndPointJson(context, "one2one/" + conversation.getId(), params, new StandardConnectionResponseHandler(responseHandler) {
            @Override
            public void success( final JSONObject json ) {
                try {
                    One2oneConversation.getDao().callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            addOrUpdateConversation( json.getJSONObject("One2one") );
                            return null;
                        }
                    });

                    // The message-sent broadcast goes out only after the upsert batch has finished
                    // without throwing.
                    Intent intent = new Intent(One2oneManager.ONE2ONE_CONVERSATION_MESSAGE_SENT);
                    intent.putExtra(One2oneManager.ONE2ONE_CONVERSATION_MESSAGE_SENT_CONVERSATION_ID, conversation.getId());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    responseHandler.handleResponse("", false);
                } catch (Exception e) {
                    responseHandler.handleResponse("Invalid response from server", false);
                }
            }
        });
    }

    /**
     * Sends an image reply: the bitmap is compressed to JPEG at quality 80 in memory, and if that
     * fails the handler gets "Could not update image" and no request is made.
     */
    public static void replyToConversation(final Context context, final One2oneConversation conversation, Bitmap bitmap, final StringResponseHandler responseHandler) {

        byte[] compressedBitmapBytes;
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            compressedBitmapBytes = outputStream.toByteArray();
        } catch (Exception e) {
            responseHandler.handleResponse("Could not update image", false);
            return;
        } finally {
            // Closing a ByteArrayOutputStream has no effect on its bytes, so a close failure is
            // ignored.
            try { if ( outputStream != null ) {outputStream.close();} } catch (IOException e) {}
        }

        // The JPEG is uploaded as one part named attachments[] with file name photo.jpg; the
        // returned conversation is upserted directly, without a batch block.
        ConnectionManager.getInstance().putEndPointBinary(context, "one2one/" + conversation.getId(), "attachments[]", "photo.jpg", "image/jpeg", compressedBitmapBytes, new StandardConnectionResponseHandler(responseHandler) {
            @Override
            public void success( final JSONObject json ) {
                try {
                    addOrUpdateConversation( json.getJSONObject("One2one") );

                    Intent intent = new Intent(One2oneManager.ONE2ONE_CONVERSATION_MESSAGE_SENT);
                    intent.putExtra(One2oneManager.ONE2ONE_CONVERSATION_MESSAGE_SENT_CONVERSATION_ID, conversation.getId());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    responseHandler.handleResponse("", false);
                } catch (JSONException | SQLException e ) {
                    responseHandler.handleResponse("Invalid response from server", false);
                }
            }
        });
    }

    /**
     * Starts a conversation with a text message in the given box. Example: account 3 and box 17
     * give the path businesses/3/boxes/17/one2one. The handler receives the new conversation id,
     * or -1 with an error text.
     */
    public static void createConversation(Context context, BoxJsonDao box, String subject, String message, final ObjectResponseHandler<Long> responseHandler) {

        String url = "businesses/" + box.getAccountId() + "/boxes/" + box.getId() + "/one2one";

        Map<String, String> params = new HashMap<String, String>();
        params.put("subject", subject);
        params.put("message", message);

        ConnectionManager.getInstance().postEndPointJson(context, url, params, new StandardConnectionResponseHandler(responseHandler) {
            @Override
            public void success(final JSONObject json) {
                try {
                    One2oneConversation.getDao().callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            JSONArray data = json.getJSONObject("One2one").getJSONArray("data");
                            // An empty data array means the server returned no conversation, which
                            // is reported with the -1 sentinel id.
                            if (data.length() == 0) {
                                responseHandler.handleResponse(-1L, "Invalid response from server", false);
                                return null;
                            }

                            JSONObject conversation = data.getJSONObject(0);
                            addOrUpdateConversation(conversation);
                            // The caller gets the id read from the server object, which is the
                            // same id the row was stored under just above.
                            responseHandler.handleResponse(conversation.getLong("id"), "", false);
                            return null;
                        }
                    });
                } catch (Exception e) {
                    responseHandler.handleResponse(-1L, "Invalid response from server", false);
                }
            }
        });
    }

    /**
     * Same flow as the text version, but only the subject is sent as a form field and the
     * compressed photo takes the place of the message text.
     */
    public static void createConversation(Context context, BoxJsonDao box, String subject, Bitmap bitmap, final ObjectResponseHandler<Long> responseHandler) {

        byte[] compressedBitmapBytes;
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            compressedBitmapBytes = outputStream.toByteArray();
        } catch (Exception e) {
            responseHandler.handleResponse(-1L, "Could not update image", false);
            return;
        } finally {
            try { if ( outputStream != null ) {outputStream.close();} } catch (IOException e) {}
        }

        String url = "businesses/" + box.getAccountId() + "/boxes/" + box.getId() + "/one2one";

        Map<String, String> params = new HashMap<String, String>();
        params.put("subject", subject);

        ConnectionManager.getInstance().postEndPointBinary(context, url, params, "attachments[]", "photo.jpg", "image/jpeg", compressedBitmapBytes, new StandardConnectionResponseHandler(responseHandler) {
            @Override
            public void success( final JSONObject json ) {
                try {
                    One2oneConversation.getDao().callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            JSONArray data = json.getJSONObject("One2one").getJSONArray("data");
                            if (data.length() == 0) {
                                responseHandler.handleResponse(-1L, "Invalid response from server", false);
                                return null;
                            }

                            JSONObject conversation = data.getJSONObject(0);
                            addOrUpdateConversation(conversation);
                            responseHandler.handleResponse(conversation.getLong("id"), "", false);
                            return null;
                        }
                    });
                } catch (Exception e) {
                    responseHandler.handleResponse(-1L, "Invalid response from server", false);
                }
            }
        });
    }

    /**
     * Removes the user from a conversation through its participants endpoint; no local rows are
     * changed here, and the broadcast only tells listeners to reload.
     */
    public static void deleteConversation(final Context context, One2oneConversation conversation, final StringResponseHandler responseHandler) {
        String url = "one2one/" + conversation.getId() + "/participants";

        Map<String, String> params = new HashMap<String, String>();
        ConnectionManager.getInstance().deleteEndPointJson(context, url, params, new StandardConnectionResponseHandler(responseHandler) {
            @Override
            public void success(final JSONObject json) {
                Intent intent = new Intent(One2oneManager.ONE2ONE_CONVERSATIONS_UPDATED);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                responseHandler.handleResponse("", false);
            }
        });

    }

    /**
     * Wipes every stored one-to-one row; attachments go before messages and messages before
     * conversations, so no attachment or message row remains that refers to a deleted row, and
     * participants are removed last.
     */
    public static void deleteAllLocalConversations() throws SQLException {
        for( One2oneAttachment oneToOneAttachment : One2oneAttachment.getDao().queryForAll() ) {
            One2oneAttachment.getDao().delete(oneToOneAttachment);
        }
        for( One2oneMessage oneToOneMessage : One2oneMessage.getDao().queryForAll() ) {
            One2oneMessage.getDao().delete(oneToOneMessage);
        }
        for( One2oneConversation conversation : One2oneConversation.getDao().queryForAll() ) {
            One2oneConversation.getDao().delete( conversation );
        }
        for( One2oneParticipant participant : One2oneParticipant.getDao().queryForAll() ) {
            One2oneParticipant.getDao().delete(participant);
        }
    }
}
