package com.au.talrevio.tiqbiz.model.managers;

import android.content.Context;
import android.text.TextUtils;

import com.au.talrevio.tiqbiz.helpers.TBAppInfoHelper;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.model.dao.json.UserInfo;

/**
 * Decides whether a user of the older app needs migrating, supplies their details, and cleans up
 * after a successful migration.
 */
public class MigrationManager {

    // Constants
    // ===========================================================

    private static final int TIQBIZ_6_MIN_VERSION = 95;
    /**
     * Preference keys read and cleared below; renaming one would leave existing stored values
     * unread.
     */
    private static final String USER_APP_VERSION = "user.app_version";
    private static final String USER_ACCOUNT_EMAIL = "user.account.email";
    private static final String USER_ACCOUNT_PASSWORD = "user.account.password";
    private static final String USER_ACCOUNT_FIRST_NAME = "user.account.firstName";
    private static final String USER_ACCOUNT_LAST_NAME = "user.account.lastName";
    private static final String USER_ACCOUNT_COUNTRY_FID = "user.account.country";

    // Methods
    // ===========================================================

    public static boolean shouldMigrateUserFromTiqbiz5ToTiqbiz6(final Context context) {
        boolean result = false;

        // Returns -1 when no version was ever stored, so a missing version counts as below 95 and
        // the stored credentials decide.
        final int user_tiqbiz_version = TBPreferences.getInt(context, USER_APP_VERSION, -1);

        // Only return true if the last active version is below 95
        if (user_tiqbiz_version >= TIQBIZ_6_MIN_VERSION) {
            result = false;
        } else {

            String email = TBPreferences.getString(context, USER_ACCOUNT_EMAIL);
            String password = TBPreferences.getString(context, USER_ACCOUNT_PASSWORD);

            // Or return true if we have an email and password in shared prefs, indicating a local Tiqbiz 5 log-in
            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                result = true;
            }
        }

        return result;
    }

    public static Tiqbiz5User getTiqbiz5User(final Context context) {
        return new Tiqbiz5User(context);
    }

    /**
     * Afterwards shouldMigrateUserFromTiqbiz5ToTiqbiz6 returns false, because the stored version
     * becomes the current build and the old credentials are gone. Build any Tiqbiz5User first,
     * since its password may come from tempTiqbiz5Password, which is cleared here.
     */
    public static void setSuccessfulTiqbiz6Migration(final Context context) {
        // Clear the temp password since we are now logged in
        UserManager.tempTiqbiz5Password = "";

        // Set user to 'logged in'
        TBPreferences.setBoolean(context, "user.isLoggedIn", true);

        // Upgrade user's version tracking
        TBPreferences.setInt(context, USER_APP_VERSION, TBAppInfoHelper.getTiqbizBuildNumber(context));

        // Wipe Tiqbiz 5 user details
        TBPreferences.clear(context, USER_ACCOUNT_EMAIL);
        TBPreferences.clear(context, USER_ACCOUNT_PASSWORD);
        TBPreferences.clear(context, USER_ACCOUNT_FIRST_NAME);
        TBPreferences.clear(context, USER_ACCOUNT_LAST_NAME);
        TBPreferences.clear(context, USER_ACCOUNT_COUNTRY_FID);
    }

    // Inner and Anonymous Classes
    // ===========================================================

    public static class Tiqbiz5User {
        public final String email;
        public final String password;
        public final String firstName;
        public final String lastName;

        /**
         * If true, use one of the TIQ_5 prefs for user details
         * If false, use UserInfo to retreive details
         */
        public final boolean migrateLocally;

        /**
         * A stored email decides the source. The password is read from the same preferences and
         * may still be empty. Without an email, details come from UserInfo and the password from
         * UserManager.tempTiqbiz5Password.
         */
        public Tiqbiz5User(final Context context) {
            if (!TextUtils.isEmpty(TBPreferences.getString(context, USER_ACCOUNT_EMAIL))) {
                //we have an email stored
                email = TBPreferences.getString(context, USER_ACCOUNT_EMAIL);
                password = TBPreferences.getString(context, USER_ACCOUNT_PASSWORD);
                firstName = TBPreferences.getString(context, USER_ACCOUNT_FIRST_NAME);
                lastName = TBPreferences.getString(context, USER_ACCOUNT_LAST_NAME);
                migrateLocally = true;
            } else {
                // we have no email stored, use the UserInfo instead
                UserInfo userInfo = UserManager.getUserInfo(context);
                email = userInfo.getEmail();
                password = UserManager.tempTiqbiz5Password;
                firstName = userInfo.getFirstName();
                lastName = userInfo.getLastName();
                migrateLocally = false;
            }
        }
    }
}
