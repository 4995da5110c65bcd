/*
 * Drives MainActivity's error banner through Robolectric's connectivity shadow and the test
 * server. Losing the network shows a no-connection message. Restoring it hides the banner and
 * refreshes the stored business name from the server. A maintenance answer shows its own message,
 * which a later disconnect does not replace.
 */
package com.au.talrevio.tiqbiz.networking;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NetworkConnectionChangedReceiverTest extends AppTestBase {

    /**
     * Reads business 1's name from the local database, null until a refresh has stored it. Checked
     * errors become AssertionError so the method can run inside a wait condition.
     */
    private static String businessName() {
        try {
            Account account = Account.getDao().queryForId(1L);
            return account == null ? null : account.getName();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Connectivity lost and back, and a 503, drive the banner; reconnecting refreshes Home. */
    @Test
    public void theBannerFollowsConnectivityAndMaintenance() throws Exception {
        logInDemoUser();
        TBPreferences.setLong(context(), "onboarding.version", 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(context())).setup();
        MainActivity activity = main.get();
        View banner = activity.findViewById(R.id.error_banner_layout);
        TextView text = activity.findViewById(R.id.error_banner_text_view);
        ShadowConnectivityManager connectivity = shadowOf(context().getSystemService(ConnectivityManager.class));
        // The active network is kept so the same one can be restored after the simulated loss.
        NetworkInfo network = context().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        waitUntil("the first refresh", () -> businessName() != null);

        connectivity.setActiveNetworkInfo(null);
        // The broadcast is what tells the app about the change just set on the shadow.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("the banner", () -> banner.getVisibility() == View.VISIBLE);
        assertEquals("No internet connection", text.getText().toString());

        // Renamed on the server while offline, so the name seen at the next wait can only come
        // from the refresh made on reconnecting.
        server.data().businesses.get(1L).put("business_name", "Riverside Public School");
        connectivity.setActiveNetworkInfo(network);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("the refresh", () -> "Riverside Public School".equals(businessName()));
        assertEquals(View.GONE, banner.getVisibility());

        server.setMaintenance(true);
        // Pausing and resuming makes the activity call the server again, which now answers in
        // maintenance mode.
        main.pause().resume();
        waitUntil("the maintenance banner", () -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Server down for maintenance", text.getText().toString());
        connectivity.setActiveNetworkInfo(null);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // There is no change to wait for here, so the main looper is run until idle to let the
        // broadcast be handled before the text is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a disconnect keeps the maintenance message", "Server down for maintenance", text.getText().toString());
    }
}
