/*
 * Saves and restores the fragment's nextPageUrl and hasLoadedFirstPage in its state Bundle, under
 * keys built by HELPER, when Icepick's saveInstanceState and restoreInstanceState are called.
 * Restore does nothing on a null Bundle, leaving the fields at their defaults. The fields are
 * assigned directly, so they can't be private.
 */
package com.au.talrevio.tiqbiz.activities.notifications;

import android.os.Bundle;

import icepick.Injector;

public class NotificationsFragment$$Icepick<T extends NotificationsFragment> extends Injector.Object<T> {
    private static final Injector.Helper HELPER = new Injector.Helper("com.au.talrevio.tiqbiz.activities.notifications.NotificationsFragment$$Icepick.");

    @Override public void restore(T target, Bundle state) {
        if (state == null) {
            return;
        }
        target.nextPageUrl = HELPER.getString(state, "nextPageUrl");
        target.hasLoadedFirstPage = HELPER.getBoolean(state, "hasLoadedFirstPage");
        super.restore(target, state);
    }

    @Override public void save(T target, Bundle state) {
        super.save(target, state);
        HELPER.putString(state, "nextPageUrl", target.nextPageUrl);
        HELPER.putBoolean(state, "hasLoadedFirstPage", target.hasLoadedFirstPage);
    }
}
