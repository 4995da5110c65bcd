/*
 * Presents a business account from either of two sources: a JSON object from the API or a stored
 * Account row. Every getter checks the Account first and otherwise reads the JSON key. For a
 * stored account, getJson rebuilds an object with the same keys, so both kinds serialise alike
 * through JsonDao.getJsonString. The distance, logo and colour helpers build display values on top
 * of these getters.
 */
package com.au.talrevio.tiqbiz.model.dao.json;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.networking.ImageManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountJsonDao extends JsonDao {

    /**
     * Some JSONObjects do not have show_nearby, so if showNearbyOnly is true, treat those as show_nearby true
     */
    public static List<AccountJsonDao> createWrappedArray(JSONArray array, boolean showNearbyOnly) {
        List<AccountJsonDao> accounts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject json = array.getJSONObject(i);
                // Elements that are not objects, and, with the filter on, show_nearby values that
                // cannot be read as a boolean, throw JSONException and are dropped. The returned
                // list can therefore be shorter than the array.
                if (!showNearbyOnly || !json.has("show_nearby") || json.getBoolean("show_nearby")) {
                    accounts.add(new AccountJsonDao(json));
                }
            } catch (JSONException e) {
                // Ignore.
            }
        }
        return accounts;
    }

    public static List<AccountJsonDao> createWrappedArray(JSONArray array) {
        return createWrappedArray(array, false);
    }

    /**
     * Set only by the Account constructor, which passes a null JSON object. When non-null it takes
     * precedence in every getter.
     */
    private Account account;

    public AccountJsonDao(JSONObject json) {
        super(json);
    }

    public AccountJsonDao(Account account) {
        super(null);

        this.account = account;
    }

    public String getId() {
        if (account != null) {
            return account.getId() + "";
        }

        return getNonNullString("id");
    }

    public String getName() {
        if (account != null) {
            return account.getName();
        }

        return getNonNullString("business_name");
    }

    public String getDescription() {
        if (account != null) {
            return account.getDesc();
        }

        return getNonNullString("business_description");
    }

    /**
     * Stored accounts carry no distance, so they report "" and getFormattedDistance shows "-km" or
     * "-mi" for them.
     */
    public String getDistance() {
        if (account != null) {
            return "";
        }

        return getNonNullString("distance");
    }

    /**
     * The distance is taken as kilometres, converted to miles for non-metric locales, then rounded
     * to a whole number with thousands separators. For example, "12.4" gives "12km" or "8mi",
     * "0.5" gives "<1km" and "1500" gives "1,500km". The <1 test runs after conversion.
     */
    public String getFormattedDistance(Context ctx) {
        boolean metric = useMetric(ctx);
        String units = metric ? "km" : "mi";
        String distStr = getDistance();
        if (TextUtils.isEmpty(distStr) || TextUtils.equals(distStr, "null")) {
            return "-" + units;
        } else {
            float distance = Float.parseFloat(distStr);
            if (!metric) {
                distance *= 0.6213712f;
            }
            if (distance < 1f) {
                return "<1" + units;
            }
            return new DecimalFormat("#,###").format(distance) + units;
        }
    }

    /**
     * Only the locale's country decides, so a locale with no country counts as metric.
     */
    private boolean useMetric(Context ctx) {
        Locale locale = ctx.getResources().getConfiguration().locale;
        String country = locale.getCountry();

        if ("US".equals(country)) return false; // USA
        if ("LR".equals(country)) return false; // Liberia
        if ("MM".equals(country)) return false; // Myanmar

        return true;
    }

    public String getLargeLogoEndPoint() {
        if (account != null) {
            return account.getLargeBoxLogoEndPoint();
        }

        return "businesses/" + getId() + "/logo/large/logo.png";
    }

    public String getSmallLogoEndPoint(Context ctx) {
        if (account != null) {
            return account.getSmallBoxLogoEndPoint(ctx);
        }

        String size = DeviceScreenHelper.isHdpiOrLower(ctx) ? "small" : "large";
        return "businesses/" + getId() + "/logo/" + size + "/logo.png";
    }

    /**
     * Clears both the large endpoint and the density-dependent one; on screens above hdpi these
     * are the same path.
     */
    public void clearLogoImageCache(Context ctx) {
        ImageManager.getInstance().clearImageCacheForEndPoint(ctx, getLargeLogoEndPoint());
        ImageManager.getInstance().clearImageCacheForEndPoint(ctx, getSmallLogoEndPoint(ctx));
    }

    public String getColour() {
        if (account != null) {
            return account.getColour();
        }

        return getNonNullString("colour");
    }

    @Override
    public JSONObject getJson() {
        if (account != null) {
            JSONObject json = new JSONObject();
            try {
                // The id is written as a string and distance as "", matching what the getters
                // return for a stored account.
                json.put("id", account.getId() + "");
                json.put("business_name", account.getName());
                json.put("business_description", account.getDesc());
                json.put("distance", "");
                json.put("colour", account.getColour());
            } catch (JSONException e) {
                // Ignore.
            }
            return json;
        }

        return super.getJson();
    }

    /**
     * Any colour that Color.parseColor rejects, including the "" returned for a missing key, falls
     * back to the dark grey text colour.
     */
    public int getColourObj(Context ctx) {
        int colourInt;
        try {
            colourInt = Color.parseColor(getColour());
        } catch (Exception e) {
            colourInt = ctx.getResources().getColor(R.color.text_dark_grey);
        }
        return colourInt;
    }
}
