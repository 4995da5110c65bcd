/*
 * Stand-in (stubs/) for the app's API server, which can't be had here: the replacement server's
 * state, kept in memory and loaded from a seed file (stubs/server/seed.json), and the JSON shapes
 * the app's parsers read (model/managers, model/dao/json). Written from the app's callers.
 */
package server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records are the seed's JSON objects, keyed by id; their keys follow the wire names where the app
 * reads one. Server-side keys: users "password"; businesses "latitude", "longitude", "show_nearby",
 * "country_id", "categories"; boxes "password" (the box code), "one2one", "colour"; categories
 * "colour", "popularity"; posts "business_id", "boxes", "attachments", "forms", "suggested_box" (a
 * box id) and the times "published", "start", "end" (epoch ms); attachments "file" (under the
 * seed's folder) or a drawn image's "width", "height", "colour"; conversations "participants"
 * ({user id: {"unread", "removed"}}), "messages" and "updated"; notifications "user_id",
 * "post_id", "deleted".
 */
public class Data {

    // Constants
    // ===========================================================

    /** ConnectionManager.API_DATE_TIME_FORMAT */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // Fields
    // ===========================================================

    public final Map<Long, JSONObject> countries = new LinkedHashMap<>();
    public final Map<String, JSONObject> languages = new LinkedHashMap<>();
    public final Map<Long, JSONObject> categories = new LinkedHashMap<>();
    public final Map<Long, JSONObject> users = new LinkedHashMap<>();
    public final Map<Long, JSONObject> businesses = new LinkedHashMap<>();
    public final Map<Long, JSONObject> boxes = new LinkedHashMap<>();
    public final Map<Long, JSONObject> posts = new LinkedHashMap<>();
    public final Map<Long, JSONObject> attachments = new LinkedHashMap<>();
    public final Map<Long, JSONObject> forms = new LinkedHashMap<>();
    public final Map<Long, JSONObject> quickLinks = new LinkedHashMap<>();
    public final Map<Long, JSONObject> notifications = new LinkedHashMap<>();
    public final Map<Long, JSONObject> conversations = new LinkedHashMap<>();

    /** Box ids each user subscribes to. */
    public final Map<Long, Set<Long>> subscriptions = new HashMap<>();
    /** "userId:postId" of each post a user has read. */
    public final Set<String> reads = new HashSet<>();
    /** Session token to user id. */
    public final Map<String, Long> tokens = new HashMap<>();
    /** Push devices by their token. */
    public final Map<String, JSONObject> devices = new LinkedHashMap<>();
    /** E-mail addresses a password reset was sent to. */
    public final List<String> resetEmails = new ArrayList<>();
    /** Uploaded avatars by user id. */
    public final Map<Long, byte[]> photos = new HashMap<>();
    /** File bytes by attachment id: seed files, uploads and drawn images. */
    public final Map<Long, byte[]> files = new HashMap<>();

    /** The seed's folder; its files/ are served on the web host. */
    public final File folder;
    private long nextId;

    public Data(File seedFile) throws IOException, JSONException {
        folder = seedFile.getAbsoluteFile().getParentFile();
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        for (JSONObject country : list(seed, "countries")) {
            add(countries, country);
        }
        for (JSONObject language : list(seed, "languages")) {
            languages.put(language.getString("language"), language);
        }
        for (JSONObject category : list(seed, "categories")) {
            add(categories, category);
        }
        for (JSONObject business : list(seed, "businesses")) {
            add(businesses, business);
        }
        for (JSONObject box : list(seed, "boxes")) {
            add(boxes, box);
        }
        for (JSONObject attachment : list(seed, "attachments")) {
            add(attachments, attachment);
            if (attachment.has("file")) {
                files.put(attachment.getLong("id"), Files.readAllBytes(new File(folder, attachment.getString("file")).toPath()));
            }
        }
        for (JSONObject form : list(seed, "forms")) {
            JSONObject submitted = form.optJSONObject("submitted");
            for (Iterator<String> it = submitted == null ? Collections.<String>emptyIterator() : submitted.keys(); it.hasNext(); ) {
                String userId = it.next();
                submitted.put(userId, when(submitted.getString(userId)));
            }
            add(forms, form);
        }
        for (JSONObject user : list(seed, "users")) {
            if (!user.has("timezone")) {
                user.put("timezone", TimeZone.getDefault().getID());
            }
            subscriptions.put(user.getLong("id"), new HashSet<>(ids(user.remove("boxes"))));
            for (long postId : ids(user.remove("read_posts"))) {
                reads.add(user.getLong("id") + ":" + postId);
            }
            add(users, user);
        }
        for (JSONObject post : list(seed, "posts")) {
            for (String key : new String[]{"published", "start", "end"}) {
                if (post.has(key)) {
                    post.put(key, when(post.getString(key)));
                }
            }
            add(posts, post);
        }
        for (JSONObject quickLink : list(seed, "quick_links")) {
            add(quickLinks, quickLink);
        }
        for (JSONObject conversation : list(seed, "conversations")) {
            JSONArray messages = conversation.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                message.put("created", when(message.getString("created")));
                JSONArray messageAttachments = message.optJSONArray("attachments");
                for (int j = 0; messageAttachments != null && j < messageAttachments.length(); j++) {
                    add(attachments, messageAttachments.getJSONObject(j).put("conversation_id", conversation.getLong("id")));
                    messageAttachments.put(j, messageAttachments.getJSONObject(j).getLong("id"));
                }
                nextId = Math.max(nextId, message.getLong("id") + 1);
            }
            conversation.put("updated", messages.getJSONObject(messages.length() - 1).getLong("created"));
            add(conversations, conversation);
        }
        // Each user subscribed to a box of a post is notified of it
        for (JSONObject post : posts.values()) {
            for (long userId : users.keySet()) {
                if (!userBoxes(userId, post).isEmpty()) {
                    addNotification(userId, post);
                }
            }
        }
    }

    // Methods: state
    // ===========================================================

    public long newId() {
        return nextId++;
    }

    public JSONObject user(String email) {
        for (JSONObject user : users.values()) {
            if (user.optString("email_address").equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    public Set<Long> subscriptions(long userId) {
        Set<Long> set = subscriptions.get(userId);
        if (set == null) {
            set = new HashSet<>();
            subscriptions.put(userId, set);
        }
        return set;
    }

    public boolean isRead(long userId, long postId) {
        return reads.contains(userId + ":" + postId);
    }

    public void addNotification(long userId, JSONObject post) throws JSONException {
        long id = newId();
        notifications.put(id, new JSONObject().put("id", id).put("user_id", userId).put("post_id", post.getLong("id")).put("deleted", false));
    }

    /** The post's boxes that the user subscribes to, in the post's order. */
    public List<Long> userBoxes(long userId, JSONObject post) throws JSONException {
        List<Long> result = new ArrayList<>(ids(post.opt("boxes")));
        result.retainAll(subscriptions(userId));
        return result;
    }

    public boolean isPublished(JSONObject post) throws JSONException {
        return post.getLong("published") <= System.currentTimeMillis();
    }

    /** The business's published posts the user can see, newest first. */
    public List<JSONObject> visiblePosts(long userId, long businessId) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject post : posts.values()) {
            if (post.getLong("business_id") == businessId && isPublished(post) && !userBoxes(userId, post).isEmpty()) {
                result.add(post);
            }
        }
        Collections.sort(result, (a, b) -> Long.compare(b.optLong("published"), a.optLong("published")));
        return result;
    }

    /** The businesses with a box the user subscribes to. */
    public List<JSONObject> userBusinesses(long userId) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject business : businesses.values()) {
            for (long boxId : subscriptions(userId)) {
                if (boxes.containsKey(boxId) && boxes.get(boxId).getLong("business_id") == business.getLong("id")) {
                    result.add(business);
                    break;
                }
            }
        }
        return result;
    }

    /** The attachment's file; images without a file are drawn once at their own size. */
    public byte[] file(JSONObject attachment) throws JSONException, IOException {
        long id = attachment.getLong("id");
        if (!files.containsKey(id)) {
            files.put(id, png(attachment.getInt("width"), attachment.getInt("height"), attachment.optString("colour", "#9E9E9E")));
        }
        return files.get(id);
    }

    // Methods: JSON shapes the app reads
    // ===========================================================

    public JSONObject userJson(JSONObject user) throws JSONException {
        JSONObject json = pick(user, "id", "email_address", "first_name", "last_name", "country_id", "local_content_only",
                "email_notifications", "translation_language", "timezone", "client_version", "gender", "dob", "admin_of");
        for (String key : new String[]{"gender", "dob"}) {
            if (!json.has(key)) {
                json.put(key, JSONObject.NULL);
            }
        }
        return json;
    }

    /** A business as the home list and a single fetch give it, with the user's badge and latest post. */
    public JSONObject businessJson(JSONObject business, JSONObject user, String base) throws JSONException, IOException {
        JSONObject json = pick(business, "id", "business_name", "business_description", "address", "city", "state", "postcode", "colour", "calendar");
        List<JSONObject> visible = visiblePosts(user.getLong("id"), business.getLong("id"));
        int unread = 0;
        for (JSONObject post : visible) {
            unread += isRead(user.getLong("id"), post.getLong("id")) ? 0 : 1;
        }
        json.put("relationship", new JSONObject().put("business_badge_count", unread));
        if (!visible.isEmpty()) {
            json.put("latest_post", postJson(visible.get(0), user, base));
        }
        return json;
    }

    public JSONObject boxJson(JSONObject box) throws JSONException {
        JSONObject business = businesses.get(box.getLong("business_id"));
        return pick(box, "id", "box_name", "box_description", "business_id")
                .put("business_name", business.getString("business_name"))
                .put("box_group", box.optString("box_group"))
                .put("has_password", !box.optString("password").isEmpty());
    }

    public JSONObject postJson(JSONObject post, JSONObject user, String base) throws JSONException, IOException {
        long userId = user.getLong("id");
        JSONObject json = pick(post, "id", "post_type", "title", "body_html", "pinned", "all_day", "address", "location", "latitude", "longitude");
        json.put("title_translated", post.optString("title_translated", post.getString("title")));
        json.put("body_html_translated", post.optString("body_html_translated", post.getString("body_html")));
        json.put("logo", base + "businesses/" + post.getLong("business_id") + "/logo/large/logo.png");
        json.put("published_at_local", date(post.getLong("published"), user));
        json.put("unread", !isRead(userId, post.getLong("id")));
        if (post.has("start")) {
            json.put("start_date", date(post.getLong("start"), user));
        }
        if (post.has("end")) {
            json.put("end_date", date(post.getLong("end"), user));
        }
        if (post.has("suggested_box")) {
            JSONObject box = boxes.get(post.getLong("suggested_box"));
            json.put("suggested_box", new JSONObject().put("id", box.getLong("id")).put("name", box.getString("box_name"))
                    .put("has_password", !box.optString("password").isEmpty()));
        }
        JSONArray userBoxes = new JSONArray();
        for (long boxId : userBoxes(userId, post)) {
            userBoxes.put(new JSONObject().put("id", boxId).put("name", boxes.get(boxId).getString("box_name")));
        }
        json.put("user_boxes", userBoxes);
        JSONArray formsJson = new JSONArray();
        for (long formId : ids(post.opt("forms"))) {
            JSONObject form = forms.get(formId);
            JSONObject submitted = form.optJSONObject("submitted");
            formsJson.put(new JSONObject().put("id", formId).put("name", form.getString("name")).put("user_submitted",
                    submitted != null && submitted.has("" + userId) ? date(submitted.getLong("" + userId), user) : JSONObject.NULL));
        }
        json.put("forms", formsJson);
        JSONArray attachmentsJson = new JSONArray();
        for (long attachmentId : ids(post.opt("attachments"))) {
            JSONObject attachment = attachments.get(attachmentId);
            attachmentsJson.put(pick(attachment, "id", "name", "mime").put("size", size(file(attachment).length))
                    .put("width", attachment.has("width") ? attachment.get("width") : JSONObject.NULL)
                    .put("height", attachment.has("height") ? attachment.get("height") : JSONObject.NULL));
        }
        json.put("attachments", attachmentsJson);
        return json;
    }

    public JSONObject quickLinkJson(JSONObject quickLink) throws JSONException {
        JSONObject json = pick(quickLink, "id", "name", "icon", "type", "link");
        json.put("name_translated", quickLink.optString("name_translated", quickLink.getString("name")));
        JSONArray boxIds = new JSONArray();
        for (long boxId : ids(quickLink.opt("boxes"))) {
            boxIds.put(new JSONObject().put("id", boxId));
        }
        json.put("boxes", boxIds);
        if (quickLink.has("attachment")) {
            json.put("attachment", pick(attachments.get(quickLink.getLong("attachment")), "id", "name", "mime"));
        }
        return json;
    }

    public JSONObject notificationJson(JSONObject notification, JSONObject user, String base) throws JSONException {
        long userId = user.getLong("id");
        JSONObject post = posts.get(notification.getLong("post_id"));
        JSONObject business = businesses.get(post.getLong("business_id"));
        List<Long> boxIds = userBoxes(userId, post);
        JSONArray boxesJson = new JSONArray();
        for (long boxId : boxIds.isEmpty() ? ids(post.opt("boxes")) : boxIds) {
            boxesJson.put(boxJson(boxes.get(boxId)));
        }
        return new JSONObject().put("id", notification.getLong("id"))
                .put("title", post.getString("title"))
                .put("title_translated", post.optString("title_translated", post.getString("title")))
                .put("post_id", post.getLong("id"))
                .put("post_type", post.getString("post_type"))
                .put("logo", base + "businesses/" + business.getLong("id") + "/logo/large/logo.png")
                .put("business_id", business.getLong("id"))
                .put("business_name", business.getString("business_name"))
                .put("published_at_local", date(post.getLong("published"), user))
                .put("read", isRead(userId, post.getLong("id")))
                .put("boxes", boxesJson);
    }

    public JSONObject conversationJson(JSONObject conversation, JSONObject user, String base) throws JSONException, IOException {
        JSONObject box = boxes.get(conversation.getLong("box_id"));
        JSONArray messages = conversation.getJSONArray("messages");
        return pick(conversation, "id", "box_id", "subject", "active", "can_reply")
                .put("box_name", box.getString("box_name"))
                .put("box_group", box.optString("box_group"))
                .put("business_id", box.getLong("business_id"))
                .put("business_name", businesses.get(box.getLong("business_id")).getString("business_name"))
                .put("conversation_avatar", base + "businesses/" + box.getLong("business_id") + "/boxes/" + box.getLong("id") + "/logo/large/logo.png")
                .put("updated_at", date(conversation.getLong("updated"), user))
                .put("unread_messages", conversation.getJSONObject("participants").getJSONObject(user.getString("id")).getBoolean("unread"))
                .put("latest_message", messageJson(messages.getJSONObject(messages.length() - 1), user, base));
    }

    public JSONObject messageJson(JSONObject message, JSONObject user, String base) throws JSONException, IOException {
        JSONObject sender = users.get(message.getLong("user_id"));
        JSONArray attachmentsJson = new JSONArray();
        for (long attachmentId : ids(message.opt("attachments"))) {
            JSONObject attachment = attachments.get(attachmentId);
            attachmentsJson.put(pick(attachment, "id", "name", "mime").put("size", size(file(attachment).length)));
        }
        return pick(message, "id", "user_id", "message")
                .put("user_name", sender.getString("first_name") + " " + sender.getString("last_name"))
                .put("avatar", base + "users/" + sender.getLong("id") + "/photo/large/photo.png")
                .put("created_at_local", date(message.getLong("created"), user))
                .put("attachments", attachmentsJson);
    }

    public JSONObject participantJson(JSONObject participant, String base) throws JSONException {
        return new JSONObject().put("user_id", participant.getLong("id"))
                .put("first_name", participant.getString("first_name"))
                .put("last_name", participant.getString("last_name"))
                .put("avatar", base + "users/" + participant.getLong("id") + "/photo/large/photo.png");
    }

    // Methods: helpers
    // ===========================================================

    /** A copy of the keys that the record holds. */
    public static JSONObject pick(JSONObject record, String... keys) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : keys) {
            if (record.has(key)) {
                json.put(key, record.get(key));
            }
        }
        return json;
    }

    /** The ids in a JSON array of numbers, or none. */
    public static List<Long> ids(Object array) throws JSONException {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; array instanceof JSONArray && i < ((JSONArray) array).length(); i++) {
            ids.add(((JSONArray) array).getLong(i));
        }
        return ids;
    }

    /** A wire date-time in the user's time zone. */
    public static String date(long millis, JSONObject user) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(user.optString("timezone", TimeZone.getDefault().getID())));
        return format.format(new Date(millis));
    }

    /** The size text the app shows beside a file, e.g. "1.2 KB". */
    public static String size(int bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        return bytes < 1024 * 1024 ? String.format(Locale.US, "%.1f KB", bytes / 1024f) : String.format(Locale.US, "%.1f MB", bytes / 1048576f);
    }

    /** A PNG of one solid colour. */
    public static byte[] png(int width, int height, String colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(colour).getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A seed time relative to today, "days HH:mm" in this machine's zone: "-2 09:30" is two days
     * ago at half past nine, "+3 18:00" three days ahead.
     */
    private static long when(String text) {
        String[] parts = text.trim().split(" ");
        return LocalDate.now().plusDays(Integer.parseInt(parts[0].replace("+", ""))).atTime(LocalTime.parse(parts[1]))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static List<JSONObject> list(JSONObject seed, String key) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = seed.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private void add(Map<Long, JSONObject> table, JSONObject record) throws JSONException {
        table.put(record.getLong("id"), record);
        nextId = Math.max(nextId, record.getLong("id") + 1);
    }
}
