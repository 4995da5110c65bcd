package com.au.talrevio.tiqbiz.networking;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CookieStore that survives restarts. The platform's in-memory store answers every query, and
 * each change is also written to the app's preferences, from which the store is refilled when it
 * is created. Expiry is kept as a point in time, so a cookie does not live longer for having been
 * saved.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREFERENCES_NAME = "PersistentCookieStore";
    private static final String COOKIES_PREF_KEY = "cookies";

    private final CookieStore memoryStore = new CookieManager().getCookieStore();
    private final SharedPreferences preferences;

    /**
     * What was added and under which URI, in the order it came, as written to the preferences.
     */
    private final List<SavedCookie> savedCookies = new ArrayList<>();

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        try {
            JSONArray json = new JSONArray(preferences.getString(COOKIES_PREF_KEY, "[]"));
            for (int i = 0; i < json.length(); i++) {
                SavedCookie savedCookie = SavedCookie.fromJson(json.getJSONObject(i));
                if (!savedCookie.cookie.hasExpired()) {
                    memoryStore.add(savedCookie.uri, savedCookie.cookie);
                    savedCookies.add(savedCookie);
                }
            }
        } catch (JSONException e) {
            // Unreadable preferences start an empty store.
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        memoryStore.add(uri, cookie);
        removeSaved(cookie);
        savedCookies.add(new SavedCookie(uri, cookie));
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return memoryStore.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return memoryStore.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return memoryStore.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = memoryStore.remove(uri, cookie);
        removeSaved(cookie);
        save();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = memoryStore.removeAll();
        savedCookies.clear();
        save();
        return removed;
    }

    /**
     * HttpCookie.equals compares name, domain and path, so a cookie that replaces another drops
     * the older copy.
     */
    private void removeSaved(HttpCookie cookie) {
        Iterator<SavedCookie> iterator = savedCookies.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().cookie.equals(cookie)) {
                iterator.remove();
            }
        }
    }

    private void save() {
        JSONArray json = new JSONArray();
        for (SavedCookie savedCookie : savedCookies) {
            if (savedCookie.cookie.hasExpired()) {
                continue;
            }
            try {
                json.put(savedCookie.toJson());
            } catch (JSONException e) {
                // Only a cookie that can't be written is left out.
            }
        }
        preferences.edit().putString(COOKIES_PREF_KEY, json.toString()).apply();
    }

    private static class SavedCookie {

        final URI uri;
        final HttpCookie cookie;
        /**
         * Milliseconds since the epoch, or -1 for a cookie without a max age, which lasts until it
         * is removed.
         */
        final long expiresAt;

        SavedCookie(URI uri, HttpCookie cookie) {
            this(uri, cookie, cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
        }

        SavedCookie(URI uri, HttpCookie cookie, long expiresAt) {
            this.uri = uri;
            this.cookie = cookie;
            this.expiresAt = expiresAt;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("uri", uri == null ? null : uri.toString());
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.getSecure());
            json.put("version", cookie.getVersion());
            json.put("expiresAt", expiresAt);
            return json;
        }

        static SavedCookie fromJson(JSONObject json) throws JSONException {
            HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
            cookie.setDomain(json.optString("domain", null));
            cookie.setPath(json.optString("path", null));
            cookie.setSecure(json.getBoolean("secure"));
            cookie.setVersion(json.getInt("version"));

            long expiresAt = json.getLong("expiresAt");
            if (expiresAt >= 0) {
                // Whole seconds left, and 0 when the moment has passed, which hasExpired reports.
                cookie.setMaxAge(Math.max(0, (expiresAt - System.currentTimeMillis()) / 1000));
            }

            String uri = json.optString("uri", null);
            return new SavedCookie(uri == null ? null : URI.create(uri), cookie, expiresAt);
        }
    }
}
