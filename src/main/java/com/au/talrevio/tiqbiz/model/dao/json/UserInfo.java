/*
 * Reads the signed-in user's profile and settings from the API JSON, turning missing or null
 * fields into defaults: "", -1, false or null depending on the getter. The country and translation
 * language are resolved by looking up the stored values in the local database.
 */
package com.au.talrevio.tiqbiz.model.dao.json;

import android.text.TextUtils;

import com.au.talrevio.tiqbiz.helpers.DateHelper;
import com.au.talrevio.tiqbiz.model.dao.Country;
import com.au.talrevio.tiqbiz.model.dao.Language;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.threeten.bp.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores JSON meta data.
 */
public class UserInfo extends JsonDao {

    public UserInfo(JSONObject json) {
        super(json);
    }

    public String getUserId() {
        return getNonNullString("id");
    }

    public String getEmail() {
        return getNonNullString("email_address");
    }

    public String getFirstName() {
        return getNonNullString("first_name");
    }

    public String getLastName() {
        return getNonNullString("last_name");
    }

    /**
     * Returns -1 when country_id is missing or not numeric, and getCountry treats -1 as no
     * country.
     */
    public int getCountryId() {
        try {
            return json.getInt("country_id");
        } catch (JSONException e) {
            return -1;
        }
    }

    /**
     * Returns null when no country id is set, when the query fails, or when no stored row has that
     * id.
     */
    public Country getCountry() {
        long countryId = getCountryId();
        if (countryId == -1) {
            return null;
        }

        try {
            return Country.getDao().queryForId(countryId);
        } catch (SQLException e) {
            return null;
        }
    }

    public boolean onlyResultsFromMyCountry() {
        try {
            return json.getBoolean("local_content_only");
        } catch (JSONException e) {
            // Default to false.
            return false;
        }
    }

    public String getTranslationLanguageCode() {
        return getNonNullString("translation_language");
    }

    /**
     * Matches the translation code against the languageCode column and returns the first matching
     * row, or null.
     */
    public Language getTranslatedLanguage() {
        String langCode = getTranslationLanguageCode();
        if (TextUtils.isEmpty(langCode)) {
            return null;
        }

        try {
            return Language.getDao()
                    .queryBuilder()
                    .where()
                    .eq("languageCode", langCode)
                    .queryForFirst();
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * "M" maps to "Male" and every other non-empty value maps to "Female"; a missing or null
     * gender gives "".
     */
    public String getGender() {
        String genderStr = getNonNullString("gender");
        if (TextUtils.isEmpty(genderStr) || TextUtils.equals(genderStr, "null")) {
            return "";
        } else {
            return TextUtils.equals(genderStr, "M") ? "Male" : "Female";
        }
    }

    /**
     * The value is parsed as yyyy-MM-dd, and a missing, null or unparseable dob gives null.
     */
    public LocalDate getDob() {
        String dobStr = getNonNullString("dob");
        if (TextUtils.isEmpty(dobStr) || TextUtils.equals(dobStr, "null")) {
            return null;
        } else {
            Date date = getDateFromApiStr(dobStr);
            if (date == null) {
                return null;
            }
            return DateHelper.asLocalDate(date);
        }
    }

    /**
     * Uses the same parsing as getDob and formats the date as day, abbreviated month and
     * four-digit year. A missing dob gives "", while an unparseable one gives null.
     */
    public String getDobForDisplay() {
        String dobStr = getNonNullString("dob");
        if (TextUtils.isEmpty(dobStr)) {
            return "";
        } else {
            Date date = getDateFromApiStr(dobStr);
            if (date == null) {
                return null;
            }
            SimpleDateFormat formatter = new SimpleDateFormat("d MMM yyyy");
            return formatter.format(date);
        }
    }

    /**
     * Any admin_of value that is present and not null counts, whatever its content.
     */
    public boolean isAdmin() {
        return json.has("admin_of") && !json.isNull("admin_of");
    }

    /**
     * Returns -1 when client_version is missing or not numeric.
     */
    public int getClientVersion() {
        try {
            return json.getInt("client_version");
        } catch (JSONException e) {
            return -1;
        }
    }

    /**
     * A relative endpoint built from the user id; a missing id leaves that path segment empty.
     */
    public String getAvatarImageUrl() {
        return "users/" + getUserId() + "/photo/large/photo.png";
    }

    public String getTimeZone() {
        return getNonNullString("timezone");
    }

    public boolean receiveNotificationsAsEmails() {
        try {
            return json.getBoolean("email_notifications");
        } catch (JSONException e) {
            // Default to false.
            return false;
        }
    }
}
