/*
 * Tests how MainActivity acts on the Google Play services check. When the services are available,
 * launching it starts TBRegistrationIntentService. When the shadow below reports them missing, no
 * service starts and a dialog explains which features are lost.
 */
package com.au.talrevio.tiqbiz.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.fcm.TBRegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PlayServicesCheckTest extends AppTestBase {

    /** Play services missing from the device, in place of the stand-in's answer. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowMissingPlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    private static Intent startedService() {
        // getNextStartedService removes the intent it returns from the queue, and returns null
        // when no service was started.
        return shadowOf((Application) context()).getNextStartedService();
    }

    /** With Play services available, Main starts the push registration. */
    @Test
    public void mainStartsPushRegistrationWhenPlayServicesAreAvailable() {
        launch(MainActivity.class, MainActivity.newIntent(context()));
        assertEquals(TBRegistrationIntentService.class.getName(), startedService().getComponent().getClassName());
    }

    /** Without Play services, Main says what is missing and registers nothing. */
    @Test
    @Config(shadows = ShadowMissingPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void withoutPlayServicesMainExplainsWhatIsMissing() {
        // The shadow applies only because the Config also lists com.google.android.gms.common
        // among the instrumented packages; without that, the library class would give its usual
        // answer.
        launch(MainActivity.class, MainActivity.newIntent(context()));
        // Null means MainActivity started no service, so push registration was skipped.
        assertNull(startedService());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's message view is read by the platform id android.R.id.message.
        assertEquals("Some features won't be available without Google Play services, such as push notifications and location services.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
