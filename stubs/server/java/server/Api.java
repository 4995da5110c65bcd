/*
 * Stand-in (stubs/) for the app's API server, which can't be had here: answers each /v6 call the
 * app makes (networking/ConnectionManager and its callers in model/managers and fcm/FCMHelper)
 * from the in-memory state in Data, with the status codes the app reacts to. Written from the
 * app's callers.
 */
package server;

import static server.ApiServer.error;
import static server.ApiServer.file;
import static server.ApiServer.json;

import com.squareup.okhttp.mockwebserver.MockResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Errors use the body ErrorMessageHelper.parse reads: {"error":{"message":"text"}}, or for
 * validation (422) {"error":{"message":{"field":["text"]}}}. 401 answers a missing or unknown token,
 * and the credential checks of log-in, e-mail change, password change and box codes.
 */
class Api {

    // Constants
    // ===========================================================

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final int MIN_PASSWORD_LENGTH = 6;

    // Fields
    // ===========================================================

    private final Data data;

    Api(Data data) {
        this.data = data;
    }

    // Methods
    // ===========================================================

    MockResponse handle(ApiServer.Call c) throws Exception {
        // Calls made before log-in, and images and files, which the image loader fetches without
        // a token
        if (c.on("POST", "users/login")) {
            return logIn(c);
        } else if (c.on("POST", "users")) {
            return register(c);
        } else if (c.on("POST", "password/reset")) {
            return resetPassword(c);
        } else if (c.on("GET", "countries")) {
            return list(data.countries.values());
        } else if (c.on("GET", "languages")) {
            return list(data.languages.values());
        } else if (c.on("DELETE", "devices")) {
            // Logout sends its token after the session may have expired
            data.devices.remove(c.form("token"));
            return json(200, new JSONObject());
        } else if (c.on("GET", "businesses/*/logo/*/logo.png")) {
            JSONObject business = data.businesses.get(c.id(0));
            return business == null ? error(404, "Not found") : logo(c.arg(1), business.getString("colour"));
        } else if (c.on("GET", "businesses/*/boxes/*/logo/*/logo.png")) {
            JSONObject box = data.boxes.get(c.id(1));
            return box == null || box.getLong("business_id") != c.id(0) ? error(404, "Not found")
                    : logo(c.arg(2), box.optString("colour", data.businesses.get(c.id(0)).getString("colour")));
        } else if (c.on("GET", "categories/*/logo/*/logo.png")) {
            JSONObject category = data.categories.get(c.id(0));
            return category == null ? error(404, "Not found") : logo(c.arg(1), category.getString("colour"));
        } else if (c.on("GET", "quicklinks/icons/*/*/icon.png")) {
            // QuickLink.getIconUrlEndPoint: one icon per name, in a colour of its own
            return logo(c.arg(1), String.format("#%06X", c.arg(0).hashCode() & 0x7F7F7F));
        } else if (c.on("GET", "users/*/photo/*/photo.png")) {
            return photo(c);
        } else if (c.on("GET", "businesses/*/attachments/*") || c.on("GET", "businesses/*/attachments/*/*")) {
            return attachment(c);
        }

        JSONObject user = c.user;
        if (user == null) {
            return error(401, "Unauthenticated.");
        }
        long userId = user.getLong("id");
        // Paths under users/{id} belong to the token's user alone
        if (c.path.size() > 1 && c.path.get(0).equals("users") && !c.path.get(1).equals("auth") && number(c.path.get(1)) != userId) {
            return error(403, "Forbidden");
        }

        if (c.on("GET", "users/auth")) {
            return json(200, data.userJson(user));
        } else if (c.on("PUT", "users/*")) {
            return c.form.containsKey("email") ? changeEmail(c, user) : updateUser(c, user);
        } else if (c.on("PUT", "password")) {
            return changePassword(c, user);
        } else if (c.on("POST", "users/*/photo")) {
            if (!c.files.containsKey("photo")) {
                return invalid("photo", "The photo field is required.");
            }
            data.photos.put(userId, c.files.get("photo"));
            return json(200, new JSONObject());
        } else if (c.on("DELETE", "users/*/photo")) {
            return data.photos.remove(userId) == null ? error(404, "No photo") : json(200, new JSONObject());
        } else if (c.on("GET", "categories")) {
            return categories(c);
        } else if (c.on("GET", "businesses")) {
            return searchBusinesses(c);
        } else if (c.on("GET", "businesses/*")) {
            JSONObject business = data.businesses.get(c.id(0));
            return business == null ? error(404, "Business not found") : json(200, data.businessJson(business, user, c.base()));
        } else if (c.on("GET", "users/*/businesses")) {
            return userBusinesses(c, user);
        } else if (c.on("GET", "businesses/*/boxes")) {
            List<JSONObject> boxes = new ArrayList<>();
            for (JSONObject box : businessBoxes(c.id(0))) {
                if (c.query("group") == null || c.query("group").equals(box.optString("box_group"))) {
                    boxes.add(data.boxJson(box));
                }
            }
            return page(c, boxes, 99);
        } else if (c.on("GET", "users/*/businesses/*/boxes")) {
            List<JSONObject> boxes = new ArrayList<>();
            for (JSONObject box : businessBoxes(c.id(1))) {
                if (data.subscriptions(userId).contains(box.getLong("id"))) {
                    boxes.add(data.boxJson(box));
                }
            }
            return list(limit(c, boxes, 99));
        } else if (c.on("PUT", "businesses/*/boxes/*/users")) {
            JSONObject box = data.boxes.get(c.id(1));
            if (box == null || box.getLong("business_id") != c.id(0)) {
                return error(404, "Box not found");
            }
            if (!box.optString("password").isEmpty() && !box.optString("password").equals(c.form("password"))) {
                return error(401, "The box code is incorrect.");
            }
            data.subscriptions(userId).add(box.getLong("id"));
            return json(200, new JSONObject());
        } else if (c.on("DELETE", "businesses/*/boxes/*/users")) {
            JSONObject box = data.boxes.get(c.id(1));
            if (box == null || box.getLong("business_id") != c.id(0) || !data.subscriptions(userId).remove(box.getLong("id"))) {
                return error(404, "You are not subscribed to this box.");
            }
            return json(200, new JSONObject());
        } else if (c.on("GET", "users/*/businesses/*/posts")) {
            return posts(c, user);
        } else if (c.on("GET", "businesses/*/posts/*")) {
            // Fetching a post marks it read, and with it its notification
            JSONObject post = data.posts.get(c.id(1));
            if (post == null || post.getLong("business_id") != c.id(0) || !data.isPublished(post) || data.userBoxes(userId, post).isEmpty()) {
                return error(404, "Post not found");
            }
            data.reads.add(userId + ":" + post.getLong("id"));
            return json(200, data.postJson(post, user, c.base()));
        } else if (c.on("GET", "businesses/*/quicklinks")) {
            List<JSONObject> quickLinks = new ArrayList<>();
            for (JSONObject quickLink : data.quickLinks.values()) {
                if (quickLink.getLong("business_id") == c.id(0)) {
                    quickLinks.add(data.quickLinkJson(quickLink));
                }
            }
            return list(limit(c, quickLinks, quickLinks.size()));
        } else if (c.on("GET", "users/*/notifications/count")) {
            int count = 0;
            for (JSONObject notification : notifications(userId)) {
                count += data.isRead(userId, notification.getLong("post_id")) ? 0 : 1;
            }
            return json(200, new JSONObject().put("notifications_count", count));
        } else if (c.on("GET", "users/*/notifications")) {
            List<JSONObject> notifications = new ArrayList<>();
            for (JSONObject notification : notifications(userId)) {
                notifications.add(data.notificationJson(notification, user, c.base()));
            }
            return page(c, notifications, 15);
        } else if (c.on("DELETE", "users/*/notifications")) {
            boolean found = false;
            for (String id : c.form("notifications").split(",")) {
                JSONObject notification = data.notifications.get(number(id));
                if (notification != null && notification.getLong("user_id") == userId) {
                    notification.put("deleted", true);
                    found = true;
                }
            }
            return found ? json(200, new JSONObject()) : error(404, "Notification not found");
        } else if (c.on("GET", "one2one")) {
            List<JSONObject> conversations = new ArrayList<>();
            for (JSONObject conversation : conversations(userId)) {
                conversations.add(data.conversationJson(conversation, user, c.base()));
            }
            return page(c, conversations, 15);
        } else if (c.on("GET", "one2one/boxes")) {
            List<JSONObject> boxes = new ArrayList<>();
            for (JSONObject box : data.boxes.values()) {
                if (box.optBoolean("one2one") && data.subscriptions(userId).contains(box.getLong("id"))) {
                    boxes.add(data.boxJson(box));
                }
            }
            return list(boxes);
        } else if (c.on("GET", "one2one/*/attachments/*")) {
            // One2oneAttachment.getAttachmentEndPoint, for the conversation's participants
            JSONObject attachment = data.attachments.get(c.id(1));
            if (participant(c.id(0), userId) == null || attachment == null || attachment.optLong("conversation_id") != c.id(0)) {
                return error(404, "Attachment not found");
            }
            return file(attachment.getString("mime"), data.file(attachment));
        } else if (c.on("GET", "one2one/*")) {
            return conversation(c, user);
        } else if (c.on("POST", "businesses/*/boxes/*/one2one")) {
            return startConversation(c, user);
        } else if (c.on("PUT", "one2one/*")) {
            return reply(c, user);
        } else if (c.on("DELETE", "one2one/*/participants")) {
            JSONObject participant = participant(c.id(0), userId);
            if (participant == null) {
                return error(404, "Conversation not found");
            }
            participant.put("removed", true);
            return json(200, new JSONObject());
        } else if (c.on("POST", "devices")) {
            if (c.form("token").isEmpty()) {
                return invalid("token", "The token field is required.");
            }
            JSONObject device = new JSONObject().put("user_id", userId);
            for (String key : new String[]{"token", "platform", "device", "os_version", "app_version"}) {
                device.put(key, c.form(key));
            }
            data.devices.put(c.form("token"), device);
            return json(200, new JSONObject());
        }
        return error(404, "Not found");
    }

    // Methods: accounts
    // ===========================================================

    private MockResponse logIn(ApiServer.Call c) throws Exception {
        if (!EMAIL.matcher(c.form("email")).matches()) {
            return invalid("email", "The email must be a valid email address.");
        }
        JSONObject user = data.user(c.form("email"));
        if (user == null || !user.getString("password").equals(c.form("password"))) {
            return error(401, "Invalid credentials.");
        }
        return json(200, new JSONObject().put("token", token(user)));
    }

    private MockResponse register(ApiServer.Call c) throws Exception {
        JSONObject errors = new JSONObject();
        String email = c.form("email");
        if (!EMAIL.matcher(email).matches()) {
            errors.put("email", new JSONArray().put("The email must be a valid email address."));
        } else if (data.user(email) != null) {
            errors.put("email", new JSONArray().put("The email has already been taken."));
        } else if (!email.equals(c.form("email_confirmation"))) {
            errors.put("email", new JSONArray().put("The email confirmation does not match."));
        }
        if (c.form("password").length() < MIN_PASSWORD_LENGTH) {
            errors.put("password", new JSONArray().put("The password must be at least " + MIN_PASSWORD_LENGTH + " characters."));
        } else if (!c.form("password").equals(c.form("password_confirmation"))) {
            errors.put("password", new JSONArray().put("The password confirmation does not match."));
        }
        for (String field : new String[]{"first_name", "last_name"}) {
            if (c.form(field).trim().isEmpty()) {
                errors.put(field, new JSONArray().put("The " + field.replace('_', ' ') + " field is required."));
            }
        }
        if (!data.countries.containsKey(number(c.form("country_id")))) {
            errors.put("country_id", new JSONArray().put("The selected country is invalid."));
        }
        if (errors.length() > 0) {
            return json(422, new JSONObject().put("error", new JSONObject().put("message", errors)));
        }
        long id = data.newId();
        JSONObject user = new JSONObject().put("id", id)
                .put("email_address", email)
                .put("password", c.form("password"))
                .put("first_name", c.form("first_name"))
                .put("last_name", c.form("last_name"))
                .put("country_id", number(c.form("country_id")))
                .put("local_content_only", bool(c.form("local_content_only")))
                .put("email_notifications", true)
                .put("translation_language", "")
                .put("timezone", c.form.containsKey("timezone") ? c.form("timezone") : TimeZone.getDefault().getID())
                .put("client_version", c.form.containsKey("client_version") ? number(c.form("client_version")) : 6);
        data.users.put(id, user);
        return json(201, new JSONObject().put("token", token(user)));
    }

    private MockResponse resetPassword(ApiServer.Call c) throws Exception {
        if (!EMAIL.matcher(c.form("email")).matches()) {
            return invalid("email", "The email must be a valid email address.");
        }
        JSONObject user = data.user(c.form("email"));
        if (user == null) {
            return error(404, "We can't find a user with that e-mail address.");
        }
        data.resetEmails.add(user.getString("email_address"));
        return json(200, new JSONObject().put("message", "We have e-mailed your password reset link."));
    }

    private MockResponse updateUser(ApiServer.Call c, JSONObject user) throws Exception {
        JSONObject errors = new JSONObject();
        for (String field : new String[]{"first_name", "last_name"}) {
            if (c.form.containsKey(field) && c.form(field).trim().isEmpty()) {
                errors.put(field, new JSONArray().put("The " + field.replace('_', ' ') + " field is required."));
            }
        }
        if (c.form.containsKey("country_id") && !data.countries.containsKey(number(c.form("country_id")))) {
            errors.put("country_id", new JSONArray().put("The selected country is invalid."));
        }
        if (c.form.containsKey("translation_language") && !c.form("translation_language").isEmpty()
                && !data.languages.containsKey(c.form("translation_language"))) {
            errors.put("translation_language", new JSONArray().put("The selected translation language is invalid."));
        }
        if (errors.length() > 0) {
            return json(422, new JSONObject().put("error", new JSONObject().put("message", errors)));
        }
        for (String field : new String[]{"first_name", "last_name", "translation_language", "timezone"}) {
            if (c.form.containsKey(field)) {
                user.put(field, c.form(field));
            }
        }
        for (String field : new String[]{"country_id", "client_version"}) {
            if (c.form.containsKey(field)) {
                user.put(field, number(c.form(field)));
            }
        }
        for (String field : new String[]{"local_content_only", "email_notifications"}) {
            if (c.form.containsKey(field)) {
                user.put(field, bool(c.form(field)));
            }
        }
        return json(200, new JSONObject().put("User", data.userJson(user)));
    }

    private MockResponse changeEmail(ApiServer.Call c, JSONObject user) throws Exception {
        if (!user.getString("password").equals(c.form("password"))) {
            return error(401, "The password is incorrect.");
        }
        String email = c.form("email");
        if (!EMAIL.matcher(email).matches()) {
            return invalid("email", "The email must be a valid email address.");
        }
        JSONObject owner = data.user(email);
        if (owner != null && owner != user) {
            return invalid("email", "The email has already been taken.");
        }
        user.put("email_address", email);
        return json(200, new JSONObject().put("User", data.userJson(user)));
    }

    private MockResponse changePassword(ApiServer.Call c, JSONObject user) throws Exception {
        if (!user.getString("password").equals(c.form("current_password"))) {
            return error(401, "The current password is incorrect.");
        }
        if (c.form("new_password").length() < MIN_PASSWORD_LENGTH) {
            return invalid("new_password", "The new password must be at least " + MIN_PASSWORD_LENGTH + " characters.");
        }
        if (!c.form("new_password").equals(c.form("new_password_confirmation"))) {
            return invalid("new_password", "The new password confirmation does not match.");
        }
        user.put("password", c.form("new_password"));
        return json(200, new JSONObject());
    }

    private MockResponse photo(ApiServer.Call c) throws Exception {
        JSONObject user = data.users.get(c.id(0));
        if (user == null) {
            return error(404, "Not found");
        }
        byte[] photo = data.photos.get(user.getLong("id"));
        if (photo != null) {
            return file("image/jpeg", photo);
        }
        // No upload: a plain square in a colour of the user's own
        return logo(c.arg(1), String.format("#%06X", (int) (user.getLong("id") * 0x3D5A7F) & 0x7F7F7F));
    }

    private String token(JSONObject user) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        data.tokens.put(token, user.getLong("id"));
        return token;
    }

    // Methods: businesses, boxes and posts
    // ===========================================================

    private MockResponse categories(ApiServer.Call c) throws Exception {
        List<JSONObject> categories = new ArrayList<>();
        for (JSONObject category : data.categories.values()) {
            if (c.query("country_id") == null || countryBusinesses(category, number(c.query("country_id")))) {
                categories.add(category);
            }
        }
        if ("popularity".equals(c.query("orderBy"))) {
            Collections.sort(categories, (a, b) -> Integer.compare(b.optInt("popularity"), a.optInt("popularity")));
        } else {
            Collections.sort(categories, (a, b) -> a.optString("category_name").compareToIgnoreCase(b.optString("category_name")));
        }
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject category : categories) {
            result.add(Data.pick(category, "id", "category_name", "category_description"));
        }
        return list(result);
    }

    private boolean countryBusinesses(JSONObject category, long countryId) throws Exception {
        for (JSONObject business : data.businesses.values()) {
            if (business.optLong("country_id") == countryId && Data.ids(business.opt("categories")).contains(category.getLong("id"))) {
                return true;
            }
        }
        return false;
    }

    private MockResponse searchBusinesses(ApiServer.Call c) throws Exception {
        List<JSONObject> results = new ArrayList<>();
        String name = c.query("name") == null ? null : c.query("name").toLowerCase();
        for (JSONObject business : data.businesses.values()) {
            if ((c.query("country_id") != null && business.optLong("country_id") != number(c.query("country_id")))
                    || (c.query("category_id") != null && !Data.ids(business.opt("categories")).contains(number(c.query("category_id"))))
                    || (name != null && !business.getString("business_name").toLowerCase().contains(name))) {
                continue;
            }
            JSONObject result = Data.pick(business, "id", "business_name", "business_description", "colour", "show_nearby");
            if (c.query("latitude") != null && c.query("longitude") != null) {
                result.put("distance", Math.round(distance(Double.parseDouble(c.query("latitude")), Double.parseDouble(c.query("longitude")),
                        business.getDouble("latitude"), business.getDouble("longitude")) * 10) / 10.0);
            }
            results.add(result);
        }
        if (c.query("latitude") != null && c.query("longitude") != null) {
            Collections.sort(results, (a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        } else if ("name".equals(c.query("orderBy"))) {
            Collections.sort(results, (a, b) -> a.optString("business_name").compareToIgnoreCase(b.optString("business_name")));
        }
        return list(limit(c, results, results.size()));
    }

    private MockResponse userBusinesses(ApiServer.Call c, JSONObject user) throws Exception {
        final long userId = user.getLong("id");
        List<JSONObject> businesses = data.userBusinesses(userId);
        // The home list shows the business with the newest post first
        final List<Long> latest = new ArrayList<>();
        for (JSONObject business : businesses) {
            List<JSONObject> posts = data.visiblePosts(userId, business.getLong("id"));
            latest.add(posts.isEmpty() ? 0L : posts.get(0).getLong("published"));
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < businesses.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, (a, b) -> Long.compare(latest.get(b), latest.get(a)));
        List<JSONObject> result = new ArrayList<>();
        for (int i : order) {
            result.add(data.businessJson(businesses.get(i), user, c.base()));
        }
        return page(c, result, 99);
    }

    private List<JSONObject> businessBoxes(long businessId) throws Exception {
        List<JSONObject> boxes = new ArrayList<>();
        for (JSONObject box : data.boxes.values()) {
            if (box.getLong("business_id") == businessId) {
                boxes.add(box);
            }
        }
        Collections.sort(boxes, (a, b) -> Integer.compare(a.optInt("sort_order"), b.optInt("sort_order")));
        return boxes;
    }

    /** Filters: pinned=true|false, post_type, and start_date or end_date as a "yyyy-MM" month. */
    private MockResponse posts(ApiServer.Call c, JSONObject user) throws Exception {
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject post : data.visiblePosts(user.getLong("id"), c.id(1))) {
            if ((c.query("pinned") != null && post.optBoolean("pinned") != Boolean.parseBoolean(c.query("pinned")))
                    || (c.query("post_type") != null && !post.getString("post_type").equalsIgnoreCase(c.query("post_type")))
                    || (c.query("start_date") != null && !inMonth(post, "start", c.query("start_date"), user))
                    || (c.query("end_date") != null && !inMonth(post, "end", c.query("end_date"), user))) {
                continue;
            }
            posts.add(data.postJson(post, user, c.base()));
        }
        return page(c, posts, 30);
    }

    private static boolean inMonth(JSONObject post, String key, String month, JSONObject user) throws Exception {
        return post.has(key) && Data.date(post.getLong(key), user).startsWith(month + "-");
    }

    private List<JSONObject> notifications(long userId) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject notification : data.notifications.values()) {
            if (notification.getLong("user_id") == userId && !notification.getBoolean("deleted")
                    && data.isPublished(data.posts.get(notification.getLong("post_id")))) {
                result.add(notification);
            }
        }
        Collections.sort(result, (a, b) -> Long.compare(data.posts.get(b.optLong("post_id")).optLong("published"),
                data.posts.get(a.optLong("post_id")).optLong("published")));
        return result;
    }

    // Methods: one-to-one conversations
    // ===========================================================

    private List<JSONObject> conversations(long userId) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject conversation : data.conversations.values()) {
            if (participant(conversation.getLong("id"), userId) != null) {
                result.add(conversation);
            }
        }
        Collections.sort(result, (a, b) -> Long.compare(b.optLong("updated"), a.optLong("updated")));
        return result;
    }

    /** The user's entry in the conversation, unless the user left it or was never in it. */
    private JSONObject participant(long conversationId, long userId) throws Exception {
        JSONObject conversation = data.conversations.get(conversationId);
        JSONObject participant = conversation == null ? null : conversation.getJSONObject("participants").optJSONObject("" + userId);
        return participant == null || participant.optBoolean("removed") ? null : participant;
    }

    private MockResponse conversation(ApiServer.Call c, JSONObject user) throws Exception {
        JSONObject participant = participant(c.id(0), user.getLong("id"));
        if (participant == null) {
            return error(404, "Conversation not found");
        }
        participant.put("unread", false);
        JSONObject conversation = data.conversations.get(c.id(0));
        JSONArray participants = new JSONArray();
        for (Iterator<String> it = conversation.getJSONObject("participants").keys(); it.hasNext(); ) {
            participants.put(data.participantJson(data.users.get(Long.parseLong(it.next())), c.base()));
        }
        JSONArray messages = new JSONArray();
        JSONArray stored = conversation.getJSONArray("messages");
        for (int i = 0; i < stored.length(); i++) {
            messages.put(data.messageJson(stored.getJSONObject(i), user, c.base()));
        }
        return json(200, new JSONObject().put("participants", participants).put("messages", messages));
    }

    /** A new conversation with the box's business: the user and the business's admins take part. */
    private MockResponse startConversation(ApiServer.Call c, JSONObject user) throws Exception {
        JSONObject box = data.boxes.get(c.id(1));
        if (box == null || box.getLong("business_id") != c.id(0)) {
            return error(404, "Box not found");
        }
        if (!box.optBoolean("one2one") || !data.subscriptions(user.getLong("id")).contains(box.getLong("id"))) {
            return error(403, "You can't message this box.");
        }
        if (c.form("subject").trim().isEmpty()) {
            return invalid("subject", "The subject field is required.");
        }
        if (c.form("message").trim().isEmpty() && !c.files.containsKey("attachments[]")) {
            return invalid("message", "The message field is required.");
        }
        long id = data.newId();
        JSONObject participants = new JSONObject().put(user.getString("id"), new JSONObject().put("unread", false));
        for (JSONObject admin : data.users.values()) {
            if (admin.optLong("admin_of", -1) == c.id(0) && admin != user) {
                participants.put(admin.getString("id"), new JSONObject().put("unread", true));
            }
        }
        JSONObject conversation = new JSONObject().put("id", id).put("box_id", box.getLong("id")).put("subject", c.form("subject"))
                .put("active", true).put("can_reply", true).put("participants", participants).put("messages", new JSONArray());
        data.conversations.put(id, conversation);
        addMessage(c, conversation, user);
        JSONArray created = new JSONArray().put(data.conversationJson(conversation, user, c.base()));
        return json(201, new JSONObject().put("One2one", new JSONObject().put("data", created)));
    }

    private MockResponse reply(ApiServer.Call c, JSONObject user) throws Exception {
        if (participant(c.id(0), user.getLong("id")) == null) {
            return error(404, "Conversation not found");
        }
        JSONObject conversation = data.conversations.get(c.id(0));
        if (!conversation.getBoolean("active") || !conversation.getBoolean("can_reply")) {
            return error(403, "This conversation is closed.");
        }
        if (c.form("message").trim().isEmpty() && !c.files.containsKey("attachments[]")) {
            return invalid("message", "The message field is required.");
        }
        addMessage(c, conversation, user);
        return json(200, new JSONObject().put("One2one", data.conversationJson(conversation, user, c.base())));
    }

    /** The text or image the user sent, unread for the others, and the conversation's new time. */
    private void addMessage(ApiServer.Call c, JSONObject conversation, JSONObject user) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject message = new JSONObject().put("id", data.newId()).put("user_id", user.getLong("id"))
                .put("message", c.form("message")).put("created", now).put("attachments", new JSONArray());
        if (c.files.containsKey("attachments[]")) {
            long attachmentId = data.newId();
            String name = c.fileNames.get("attachments[]");
            data.attachments.put(attachmentId, new JSONObject().put("id", attachmentId).put("name", name)
                    .put("mime", c.fileTypes.get("attachments[]")).put("conversation_id", conversation.getLong("id")));
            data.files.put(attachmentId, c.files.get("attachments[]"));
            message.getJSONArray("attachments").put(attachmentId);
        }
        conversation.getJSONArray("messages").put(message);
        conversation.put("updated", now);
        JSONObject participants = conversation.getJSONObject("participants");
        for (Iterator<String> it = participants.keys(); it.hasNext(); ) {
            String id = it.next();
            participants.getJSONObject(id).put("unread", !id.equals(user.getString("id")));
        }
    }

    // Methods: images and files
    // ===========================================================

    /** The file, or for images a large (1024) or medium (480) copy; drawn images are drawn again at that size. */
    private MockResponse attachment(ApiServer.Call c) throws Exception {
        JSONObject attachment = data.attachments.get(c.id(1));
        if (attachment == null || attachment.optLong("business_id") != c.id(0)) {
            return error(404, "Attachment not found");
        }
        String size = c.path.size() == 5 ? c.arg(2) : "";
        if (!size.isEmpty() && !size.equals("large") && !size.equals("medium")) {
            return error(404, "Not found");
        }
        if (!size.isEmpty() && attachment.has("width") && !attachment.has("file")) {
            double scale = Math.min(1, (size.equals("large") ? 1024.0 : 480.0) / Math.max(attachment.getInt("width"), attachment.getInt("height")));
            return file("image/png", Data.png((int) Math.round(attachment.getInt("width") * scale),
                    (int) Math.round(attachment.getInt("height") * scale), attachment.optString("colour", "#9E9E9E")));
        }
        return file(attachment.getString("mime"), data.file(attachment));
    }

    /** A square logo in the owner's colour, 200 pixels large or 100 small. */
    private static MockResponse logo(String size, String colour) throws Exception {
        if (!size.equals("large") && !size.equals("small")) {
            return error(404, "Not found");
        }
        int side = size.equals("large") ? 200 : 100;
        return file("image/png", Data.png(side, side, colour));
    }

    // Methods: responses and values
    // ===========================================================

    private static MockResponse list(Collection<JSONObject> items) throws Exception {
        return json(200, new JSONObject().put("data", new JSONArray(items)));
    }

    private static List<JSONObject> limit(ApiServer.Call c, List<JSONObject> items, int defaultLimit) {
        int limit = c.query("limit") == null ? defaultLimit : (int) number(c.query("limit"));
        return items.subList(0, Math.min(Math.max(limit, 0), items.size()));
    }

    /**
     * One page of a list, 1-based, with the envelope the app follows: meta.pagination.links.next is
     * the same absolute URL on the host the app asked, with every query parameter and the next page.
     */
    private static MockResponse page(ApiServer.Call c, List<JSONObject> items, int defaultLimit) throws Exception {
        int limit = Math.max(1, c.query("limit") == null ? defaultLimit : (int) number(c.query("limit")));
        int page = Math.max(1, c.query("page") == null ? 1 : (int) number(c.query("page")));
        int from = Math.min((page - 1) * limit, items.size());
        int to = Math.min(from + limit, items.size());
        JSONObject links = new JSONObject();
        if (to < items.size()) {
            links.put("next", c.url.newBuilder().setQueryParameter("page", "" + (page + 1)).build().toString());
        }
        JSONObject pagination = new JSONObject().put("total", items.size()).put("count", to - from).put("per_page", limit)
                .put("current_page", page).put("total_pages", (items.size() + limit - 1) / limit).put("links", links);
        return json(200, new JSONObject().put("data", new JSONArray(items.subList(from, to)))
                .put("meta", new JSONObject().put("pagination", pagination)));
    }

    private static MockResponse invalid(String field, String message) throws Exception {
        return json(422, new JSONObject().put("error", new JSONObject().put("message",
                new JSONObject().put(field, new JSONArray().put(message)))));
    }

    /** A form or query number; anything else is -1, which no record has. */
    static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean bool(String text) {
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /** Great-circle distance in kilometres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
