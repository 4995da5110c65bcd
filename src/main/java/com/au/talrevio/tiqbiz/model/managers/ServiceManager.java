package com.au.talrevio.tiqbiz.model.managers;

import com.au.talrevio.tiqbiz.networking.ConnectionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the managers that mirror API data into the local database. It holds what they share.
 */
public abstract class ServiceManager {

    /**
     * Reads an API date and time such as "2024-05-03 14:12:00" in the device's time zone. Returns
     * null for "null", which JSONObject.getString gives for a JSON null, and for any text that is
     * not such a date.
     */
    public static Date parseApiDateTime(String dateTime) {
        try {
            return new SimpleDateFormat(ConnectionManager.API_DATE_TIME_FORMAT, Locale.US).parse(dateTime);
        } catch (ParseException e) {
            return null;
        }
    }
}
