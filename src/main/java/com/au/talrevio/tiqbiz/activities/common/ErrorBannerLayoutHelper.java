/*
 * Shows or hides one error banner to match network and server state, using the banner text as the
 * record of which error is shown. Broadcasts for connect, disconnect and server maintenance drive
 * it. The receivers are only registered between onResume and onPause, so the owner must call both.
 * The constructor and each onResume also recheck the connection directly. A maintenance message
 * outranks the no-connection one: disconnect and reconnect broadcasts leave a visible maintenance
 * banner in place.
 */
package com.au.talrevio.tiqbiz.activities.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;

public class ErrorBannerLayoutHelper {

    private static final String NO_INTERNET_CONNECTION_ERROR_STRING = "No internet connection";
    private static final String SERVER_MAINTENANCE_ERROR_STRING = "Server down for maintenance";

    private final Context context;
    private final View errorBannerLayout;
    private final TextView textView;
    /**
     * Created in the constructor but not registered there. onResume registers them and onPause
     * removes them, so no broadcasts are handled while paused.
     */
    private final BroadcastReceiver networkConnectedReceiver;
    private final BroadcastReceiver networkDisconnectedReceiver;
    private final BroadcastReceiver serverMaintenanceReceiver;

    public ErrorBannerLayoutHelper(Context context, final View errorBannerLayout) {
        this.context = context;
        this.errorBannerLayout = errorBannerLayout;

        this.textView = this.errorBannerLayout.findViewById(R.id.error_banner_text_view);

        View closeImageView = this.errorBannerLayout.findViewById(R.id.error_banner_close_image_button);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorBannerLayout.setVisibility(View.GONE);
            }
        });

        // The banner starts in the current connection state before any broadcast arrives.
        showNetworkConnectionMonitorIfRequired();

        this.networkConnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // hide the banner
                hideNetworkDisconnectedAction();
            }
        };

        this.networkDisconnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showNetworkDisconnectedAction();
            }
        };

        this.serverMaintenanceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showServerMaintenanceAction();

            }
        };
    }

    public void onPause() {
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.networkConnectedReceiver);
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.networkDisconnectedReceiver);
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.serverMaintenanceReceiver);
    }

    public void onResume() {
        showNetworkConnectionMonitorIfRequired();
        // Rechecking first catches connection changes missed while the receivers were
        // unregistered.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.networkConnectedReceiver, new IntentFilter("ConnectionChangedReceiver.network_connected"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.networkDisconnectedReceiver, new IntentFilter("ConnectionChangedReceiver.network_disconnected"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.serverMaintenanceReceiver, new IntentFilter("ConnectionChangedReceiver.server_maintenance"));
    }

    /**
     * A reconnect does not clear a maintenance banner. Only the close button, a new message or a
     * direct connection check removes that banner.
     */
    private void hideNetworkDisconnectedAction() {

        // keep the banner if it is showing server maintenance
        if (this.errorBannerLayout.getVisibility() == View.VISIBLE &&
                TextUtils.equals(this.textView.getText(), SERVER_MAINTENANCE_ERROR_STRING)) {
            return;
        }

        hideBannerAction();
    }

    private void hideBannerAction() {
        this.errorBannerLayout.setVisibility(View.GONE);
    }

    private void showNetworkDisconnectedAction() {
        // if we are already showing a server maintenance show
        if (this.errorBannerLayout.getVisibility() == View.VISIBLE && TextUtils.equals(this.textView.getText(), SERVER_MAINTENANCE_ERROR_STRING)) {
            return;
        }

        // Reached only when the banner is hidden or shows something other than the maintenance
        // message.
        this.textView.setText(NO_INTERNET_CONNECTION_ERROR_STRING);
        this.errorBannerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The maintenance message always overwrites the text, whatever was showing.
     */
    private void showServerMaintenanceAction() {
        this.textView.setText(SERVER_MAINTENANCE_ERROR_STRING);
        this.errorBannerLayout.setVisibility(View.VISIBLE);

    }

    public void showNetworkConnectionMonitorIfRequired() {
        // This path calls hideBannerAction directly, so when a connection is found it hides even a
        // maintenance banner, unlike the reconnect broadcast.
        if (ConnectionManager.getInstance().hasNetworkConnection(this.context)) {
            hideBannerAction();
        } else {
            showNetworkDisconnectedAction();
        }
    }
}
