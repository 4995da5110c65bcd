/*
 * Wraps one category object from the API JSON, exposing its id, name and description and the logo
 * endpoint for the current screen density.
 */
package com.au.talrevio.tiqbiz.model.dao.json;

import android.content.Context;

import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.networking.ImageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryJsonDao extends JsonDao {

    /**
     * Array elements that are not JSON objects are skipped, so the result can be shorter than the
     * input.
     */
    public static List<CategoryJsonDao> createWrappedArray(JSONArray array) {
        List<CategoryJsonDao> categories = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                categories.add(new CategoryJsonDao(json));
            } catch (JSONException e) {
                // Ignore.
            }
        }
        return categories;
    }

    public CategoryJsonDao(JSONObject json) {
        super(json);
    }

    public String getId() {
        return getNonNullString("id");
    }

    public String getName() {
        return getNonNullString("category_name");
    }

    public String getDescription() {
        return getNonNullString("category_description");
    }

    /**
     * For example, category 5 gives categories/5/logo/small/logo.png on hdpi-or-lower screens and
     * the large path otherwise.
     */
    public String getLogoEndPoint(Context ctx) {
        String size = DeviceScreenHelper.isHdpiOrLower(ctx) ? "small" : "large";
        return "categories/" + getId() + "/logo/" + size + "/logo.png";
    }

    public void clearLogoImageCache(Context ctx) {
        ImageManager.getInstance().clearImageCacheForEndPoint(ctx, getLogoEndPoint(ctx));
    }
}
