/*
 * Checks that the registration service fetches and caches a push token while no one is logged in
 * and leaves the fake server without a device. Logging in the demo user then registers that token
 * as an android device of user 1.
 */
package com.au.talrevio.tiqbiz.fcm;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.google.firebase.iid.FirebaseInitProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TBRegistrationIntentServiceTest extends AppTestBase {

    /** The service keeps the push token on a logged-out device; logging in registers it. */
    @Test
    public void theTokenIsKeptUntilAUserLogsInAndIsThenRegistered() throws Exception {
        // Firebase's init provider is set up before the service runs so that a token can be
        // obtained.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.au.talrevio.tiqbiz.firebaseinitprovider");
        Robolectric.buildService(TBRegistrationIntentService.class).create().startCommand(0, 1);
        waitUntil("the token", () -> !FCMHelper.getCachedFcmToken(context()).isEmpty());
        // While logged out, the token is only cached locally.
        assertTrue(server.data().devices.isEmpty());

        logInDemoUser();
        // Read after logging in, once the cache already holds the token.
        String token = FCMHelper.getCachedFcmToken(context());
        waitUntil("the device", () -> server.data().devices.containsKey(token));
        JSONObject device = server.data().devices.get(token);
        assertEquals(1, device.getLong("user_id"));
        assertEquals("android", device.getString("platform"));
    }
}
