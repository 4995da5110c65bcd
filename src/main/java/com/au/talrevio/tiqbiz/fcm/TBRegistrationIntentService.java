/*
 * Fetches the current instance-ID token asynchronously and caches it when the fetch succeeds. As
 * with a token refresh in the listener service, the token is registered with the server only for a
 * logged-in user whose token has not already been sent. The empty callback ignores the result of
 * registering.
 */
package com.au.talrevio.tiqbiz.fcm;

import android.app.IntentService;
import android.content.Intent;

import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.google.firebase.iid.FirebaseInstanceId;

public class TBRegistrationIntentService extends IntentService {

    private static final String TAG = TBRegistrationIntentService.class.getCanonicalName();

    public TBRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(result -> {
            FCMHelper.setCachedFcmToken(TBRegistrationIntentService.this, result.getToken());
            if (!FCMHelper.hasSentFcmToken && UserManager.isUserLoggedIn(TBRegistrationIntentService.this)) {
                FCMHelper.registerRegistrationIdWithServer(TBRegistrationIntentService.this, (message, noConnection) -> {});
            }
        });
    }
}
