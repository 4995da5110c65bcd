// Stand-in for Firebase's instance id (it needs Google's servers and the Play services app): the
// registration token is made on this device, once per install, and kept in shared preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Reaches the application through {@link FirebaseInitProvider}, which the manifest declares.
 */
public class FirebaseInstanceId {

    // Constants
    // ===========================================================

    private static final String PREFERENCES_NAME = "com.google.firebase.iid";
    private static final String TOKEN_KEY = "token";

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
        // Intentionally blank
    }

    // Methods
    // ===========================================================

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The task is already complete with the install's token.
     */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(getOrCreateToken()));
    }

    private synchronized String getOrCreateToken() {
        Context context = FirebaseInitProvider.applicationContext;
        if (context == null) {
            throw new IllegalStateException("FirebaseInitProvider has not been created in this process");
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(TOKEN_KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(TOKEN_KEY, token).commit();
        }
        return token;
    }
}
