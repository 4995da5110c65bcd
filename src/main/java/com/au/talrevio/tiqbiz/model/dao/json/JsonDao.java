/*
 * Base wrapper around an API JSON object. It gives subclasses lookups that return defaults instead
 * of throwing, plus date conversion in the API's yyyy-MM-dd form.
 */
package com.au.talrevio.tiqbiz.model.dao.json;

import android.text.TextUtils;

import com.au.talrevio.tiqbiz.helpers.DateHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.threeten.bp.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDao {

    /**
     * Serialises each wrapper through getJson, so subclasses that override it contribute their
     * rebuilt objects.
     */
    public static String getJsonString(List<? extends JsonDao> daos) {
        JSONArray array = new JSONArray();
        for (JsonDao dao : daos) {
            array.put(dao.getJson());
        }
        return array.toString();
    }

    protected final JSONObject json;

    public JSONObject getJson() {
        return json;
    }

    public JsonDao(JSONObject json) {
        this.json = json;
    }

    protected String getNonNullString(String key) {
        return getNonNullString(json, key);
    }

    /**
     * A missing key and an explicit JSON null both give "", because org.json reports a null value
     * as the text "null".
     */
    public static String getNonNullString(JSONObject json, String key) {
        try {
            String value = json.getString(key);
            return TextUtils.equals(value, "null") ? "" : value;
        } catch (JSONException e) {
            // Default.
            return "";
        }
    }

    /**
     * Unlike getNonNullString, an explicit JSON null comes back as the text "null"; only a missing
     * key gives null.
     */
    public static String getNullableString(JSONObject json, String key) {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            // Default
            return null;
        }
    }

    public static Integer getNullableInteger(JSONObject json, String key) {
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Unparseable text gives null. The parsed date lands at midnight in the device's default time
     * zone.
     */
    public static Date getDateFromApiStr(String dateStr) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return formatter.parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Only the date part survives; the time of day is dropped.
     */
    public static String getApiStr(LocalDateTime date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(DateHelper.asDate(date));
    }
}
