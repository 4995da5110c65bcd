package com.au.talrevio.tiqbiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.au.talrevio.tiqbiz.model.dao.DatabaseHelper;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.Dispatcher;
import com.squareup.okhttp.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.ApiServer;

import static org.junit.Assert.fail;

/**
 * Runs the app under Robolectric against the replacement API server (stubs/server), started with
 * the seed data before the application is created. The app keeps process-wide state in static
 * fields, which outlive a test in Robolectric's shared sandbox; they are reset before each test,
 * as a new process would start.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {

    /** Classes whose non-final static fields hold per-process state. */
    private static final String[] PROCESS_STATE = {
            "com.au.talrevio.tiqbiz.TBApplication",
            "com.au.talrevio.tiqbiz.networking.ConnectionManager",
            "com.au.talrevio.tiqbiz.networking.ImageManager",
            "com.au.talrevio.tiqbiz.model.dao.DatabaseHelper",
            "com.au.talrevio.tiqbiz.model.managers.UserManager",
            "com.au.talrevio.tiqbiz.model.managers.CountryLanguageManager",
            "com.au.talrevio.tiqbiz.model.managers.AccountManager",
            "com.au.talrevio.tiqbiz.fcm.FCMHelper",
            "com.au.talrevio.tiqbiz.helpers.AudioPlayerHelper",
            "com.au.talrevio.tiqbiz.activities.MainActivity",
            "com.au.talrevio.tiqbiz.activities.home.HomeFragment",
            "com.au.talrevio.tiqbiz.activities.home.PdfDownloadManager",
            "com.au.talrevio.tiqbiz.activities.home.quick_links.QuickLinkDownloadManager",
            "com.au.talrevio.tiqbiz.activities.notifications.NotificationsFragment",
            "com.au.talrevio.tiqbiz.activities.one2one.One2oneDetailFragment",
            "com.au.talrevio.tiqbiz.activities.welcome.LoginFragment",
            "com.au.talrevio.tiqbiz.activities.welcome.SignUpFragment",
    };

    @Rule
    public ApiServer server = new ApiServer(seed());

    /** The server's first state; a test class with its own data file overrides this. */
    protected String seed() {
        return ApiServer.SEED;
    }

    @Before
    public void resetProcessState() throws Exception {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        Field db = DatabaseHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((DatabaseHelper) db.get(null)).close();
        }
        for (String name : PROCESS_STATE) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (type == boolean.class) {
                    field.setBoolean(null, false);
                } else if (type == long.class) {
                    field.setLong(null, 0);
                } else if (Map.class.isAssignableFrom(type)) {
                    ((Map<?, ?>) field.get(null)).clear();
                } else if (type != String.class) {
                    field.set(null, null);
                }
            }
        }
        // The support library's own (Robolectric drops final from its fields, so one at a time):
        // the local broadcast receivers, such as an earlier test's MainActivity that still takes
        // session alerts, and the file provider's roots, under folders made anew for each test.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ConnectionManager.API_DOMAIN_NAME = "api.service.example";
        ConnectionManager.WEB_VIEW_DOMAIN_NAME = "web.service.example";
    }

    /**
     * Lets the app's own work end within its test, while the application still exists: Robolectric
     * keeps the main looper for the next test, which would otherwise run a late answer's views
     * before its application is created. Running network calls answer, then image loads stop.
     */
    @After
    public void finishAppWork() throws Exception {
        waitForNetworkCalls();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
    }

    /** Runs the main looper until every call the app has sent is answered. */
    protected static void waitForNetworkCalls() throws Exception {
        Field instance = ConnectionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            Field client = ConnectionManager.class.getDeclaredField("client");
            client.setAccessible(true);
            Dispatcher calls = ((OkHttpClient) client.get(instance.get(null))).getDispatcher();
            waitUntil("the app's network calls", () -> calls.getRunningCallCount() + calls.getQueuedCallCount() == 0);
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while the app's network threads work. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the app's own UserManager, as the login screen does. */
    protected static void logIn(String email, String password) {
        final String[] result = new String[1];
        UserManager.logIn(context(), email, password, new UserManager.PasswordResponseHandler() {
            @Override
            public void handleResponse(String errorMessage, boolean highlightEmail, boolean highlightPassword, boolean showSnackbarMessage) {
                result[0] = errorMessage == null ? "" : errorMessage;
            }
        });
        waitUntil("the login", () -> result[0] != null);
        if (!UserManager.isUserLoggedIn(context())) {
            fail("Login failed: " + result[0]);
        }
    }

    /** The seed's demo user, logged in. */
    protected static void logInDemoUser() {
        logIn("demo@example.com", "demo1234");
    }

    protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        return controller.setup().get();
    }

    /** The next activity the app asked the system to start, or null. */
    protected static Intent nextStartedActivity() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The title and message of the latest dialog the app showed, as "title / message", or null. */
    protected static String latestDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null) {
            return null;
        }
        android.widget.TextView title = dialog.findViewById(R.id.alertTitle);
        android.widget.TextView message = dialog.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText()) + " / " + (message == null ? "" : message.getText());
    }
}
