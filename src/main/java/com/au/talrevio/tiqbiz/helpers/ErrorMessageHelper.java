package com.au.talrevio.tiqbiz.helpers;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpful methods for dealing with error messages from the server, for example to present the error to the user
 * in a friendly way. Also deals with standard network error handling.
 *
 */
public class ErrorMessageHelper {

    /**
     * Handles most standard network errors. Currently displays an alert dialog and returns true if there is
     * no internet, or a pop-up if the error message has content.
     *
     * @param context      Android context
     * @param errMsg       the error message to display
     * @param notConnected true if the error was a connection issue
     * @param action       the type of action the user was trying to do ('create an account', 'log in' etc)
     * @return true if something was displayed to the user, false otherwise.
     */
    public static boolean handleStandardError(Context context, String errMsg, boolean notConnected, String action) {
        // The connection check comes first, so when notConnected is true errMsg is never shown.
        if (notConnected) {
            ErrorMessageHelper.showNotConnectedAlert(context, action);
            return true;
        }

        if (!TextUtils.isEmpty(errMsg)) {
            // We are still connected, but we have some error message
            new AlertDialog.Builder(context)
                    .setMessage(errMsg)
                    .setPositiveButton("OK", null)
                    .show();

            return true;
        }

        // When connected with a null or empty errMsg, nothing is shown and the caller decides what
        // to do.
        return false;
    }

    public static void showNotConnectedAlert(Context context, String action) {
        new AlertDialog.Builder(context)
                .setTitle("Not connected")
                .setMessage("You must be connected to the internet to " + action)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Returns a fixed text for a null root. Returns an empty string when 'error' or 'message' is
     * missing, or when message is neither an object nor a string.
     */
    public static String parse(JSONObject root) {
        if (root == null) {
            return "Invalid response from server";
        }

        StringBuilder sb = new StringBuilder();

        try {
            JSONObject error = root.getJSONObject("error");
            Object msgObj = error.get("message");
            if (msgObj instanceof JSONObject) {
                // This is a JSON-type error message: {"email":["message"]}
                JSONObject obj = error.getJSONObject("message");
                Iterator<String> keys = obj.keys();
                String firstMsg = "";
                int count = 0;

                // Construct an error message where invalid values are each on new lines. Note that each may not
                // relate to how many objects there are in obj (fields), since there can be 1 or more invalid
                // reasons per field.
                while (keys.hasNext()) {
                    // Each field maps to an array of one or more messages. For
                    // {"email":["taken"],"password":["short","weak"]} the result is three lines:
                    // "- taken", "- short" and "- weak".
                    JSONArray arr = obj.getJSONArray(keys.next());
                    for (int i = 0; i < arr.length(); i++) {
                        String msg = arr.getString(i);
                        if (sb.length() != 0) {
                            sb.append("\n");
                        }

                        sb.append("- " + msg);

                        if (TextUtils.isEmpty(firstMsg)) {
                            firstMsg = msg;
                        }

                        count++;
                    }
                }

                // If there is only one error message, just display that message in the pop-up
                if (count == 1) {
                    // A lone message loses its "- " prefix, e.g. just "taken".
                    sb.setLength(0);
                    sb.append(firstMsg);
                }
            } else if (msgObj instanceof String) {
                // Regular message
                sb.append(error.getString("message"));
            }
        } catch (JSONException e) {
            // Don't handle errors here
        }

        // If parsing fails partway, the lines built so far are still returned.
        return sb.toString();
    }
}
