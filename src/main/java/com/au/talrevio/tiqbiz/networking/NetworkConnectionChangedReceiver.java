package com.au.talrevio.tiqbiz.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receives the system's connectivity changes and passes them on inside the app as local
 * broadcasts: network_connected when a connection is back, network_disconnected when it is lost.
 * TBApplication registers it at runtime, since a manifest receiver gets no connectivity changes
 * from Android 7 on.
 */
public class NetworkConnectionChangedReceiver extends BroadcastReceiver {

    private static final String NETWORK_CONNECTED_BROADCAST_MESSAGE = "ConnectionChangedReceiver.network_connected";
    private static final String NETWORK_DISCONNECTED_BROADCAST_MESSAGE = "ConnectionChangedReceiver.network_disconnected";

    /**
     * The state at registration arrives as a sticky broadcast. It is no change, so it is not
     * passed on.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }

        if (ConnectionManager.getInstance().hasNetworkConnection(context)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(NETWORK_CONNECTED_BROADCAST_MESSAGE));
        } else {
            sendNetworkDisconnectedBroadcastMessage(context);
        }
    }

    /**
     * Lets screens that found the connection gone show it the same way a connectivity change
     * does.
     */
    public static void sendNetworkDisconnectedBroadcastMessage(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(NETWORK_DISCONNECTED_BROADCAST_MESSAGE));
    }
}
