/*
 * Wraps one box object from the API JSON, reading its fields through JsonDao's null-safe lookup
 * and deriving image endpoints for the box logo and for its owning business's logo. The
 * subscription flag is kept beside the JSON rather than in it, so the caller sets it and equals
 * leaves it out.
 */
package com.au.talrevio.tiqbiz.model.dao.json;

import android.content.Context;
import android.text.TextUtils;

import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.networking.ImageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxJsonDao extends JsonDao {

    public static List<BoxJsonDao> createWrappedArray(JSONArray array) {
        List<BoxJsonDao> boxes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                boxes.add(new BoxJsonDao(json));
            } catch (JSONException e) {
                // Ignore.
            }
        }
        return boxes;
    }

    /**
     * Returns the distinct non-empty group names, sorted alphabetically by the TreeSet, e.g.
     * groups "B", "A", "", "B" give ["A", "B"].
     */
    public static List<String> getBoxGroups(List<BoxJsonDao> boxes) {
        SortedSet<String> groupsSet = new TreeSet<>();

        for (BoxJsonDao box : boxes) {
            String groupName = box.getBoxGroup();
            if (!TextUtils.isEmpty(groupName) && groupName.contains(groupName)) {
                groupsSet.add(groupName);
            }
        }

        return new ArrayList<>(groupsSet);
    }

    /**
     * Local only: it is never read from or written to the JSON.
     */
    private boolean isSubscribed;

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setIsSubscribed(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    public BoxJsonDao(JSONObject json) {
        super(json);
    }

    public String getId() {
        return getNonNullString("id");
    }

    public String getName() {
        return getNonNullString("box_name");
    }

    public String getDescription() {
        return getNonNullString("box_description");
    }

    public String getAccountId() {
        return getNonNullString("business_id");
    }

    public String getAccountName() {
        return getNonNullString("business_name");
    }

    public String getBoxGroup() {
        return getNonNullString("box_group");
    }

    /**
     * A missing has_password, or one that is not a boolean, counts as no password.
     */
    public boolean hasPassword() {
        try {
            return json.getBoolean("has_password");
        } catch (JSONException e) {
            // Default.
            return false;
        }
    }

    public String getLogoEndPoint(Context ctx) {
        String size = DeviceScreenHelper.isHdpiOrLower(ctx) ? "small" : "large";
        // For example, business 7 and box 3 on a high-density screen give
        // businesses/7/boxes/3/logo/large/logo.png.
        return "businesses/" + getAccountId() + "/boxes/" + getId() + "/logo/" + size + "/logo.png";
    }

    public void clearLogoImageCache(Context ctx) {
        ImageManager.getInstance().clearImageCacheForEndPoint(ctx, getLogoEndPoint(ctx));
    }

    /**
     * Gives the same path as AccountJsonDao's large logo endpoint for the same business id, so
     * both name the same image.
     */
    public String getAccountLogoUrl() {
        return "businesses/" + getAccountId() + "/logo/large/logo.png";
    }

    public void clearAccountLogoImageCache(Context ctx) {
        ImageManager.getInstance().clearImageCacheForEndPoint(ctx, getAccountLogoUrl());
    }

    /**
     * Two boxes are equal when every JSON-derived field matches. isSubscribed is ignored, so a box
     * equals its subscribed copy.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BoxJsonDao)) {
            return false;
        }

        BoxJsonDao other = (BoxJsonDao) o;

        return TextUtils.equals(other.getId(), getId())
                && TextUtils.equals(other.getName(), getName())
                && TextUtils.equals(other.getDescription(), getDescription())
                && TextUtils.equals(other.getAccountId(), getAccountId())
                && TextUtils.equals(other.getAccountName(), getAccountName())
                && TextUtils.equals(other.getBoxGroup(), getBoxGroup())
                && other.hasPassword() == hasPassword();
    }
}
