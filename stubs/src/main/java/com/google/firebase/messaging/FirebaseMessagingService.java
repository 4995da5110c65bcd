// Stand-in for Firebase Cloud Messaging's service: push messages need Google's servers and the Play
// services app, neither of which runs here. The app's subclass is called with a RemoteMessage or a
// token by whatever plays the push service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called with each message that arrives; nothing happens unless a subclass overrides it.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Called with a new registration token; nothing happens unless a subclass overrides it.
     */
    public void onNewToken(String token) {
    }
}
