package com.callalix.app.testing;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.FileProvider;

import com.callalix.app.MainActivity;
import com.callalix.app.service.InternalPushService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Starts the app as Android does, for tests: a fresh process state (the app's singletons are
 * process-wide, and Robolectric keeps one class loader for all tests), the stub server, a user.
 */
public final class TestApp {

    /** Static fields the app keeps for the whole process, with the value a new process has. */
    private static final Object[][] PROCESS_STATE = {
            {"com.callalix.app.manager.PermissionManager", "instance", null},
            {"com.callalix.app.manager.PermissionManager", "privacyDialogShown", false},
            {"com.callalix.app.manager.NavigationHandler", "instance", null},
            {"com.callalix.app.manager.UIManager", "instance", null},
            {"com.callalix.app.service.PushServiceManager", "instance", null},
            {"com.callalix.app.service.InternalPushService", "instance", null},
            {"com.callalix.app.service.InternalPushService", "isLoginRedirected", false},
            {"com.callalix.app.utils.LocationUtils", "instance", null},
            {"com.callalix.app.utils.MemoryMonitor", "instance", null},
            {"com.callalix.app.ui.callalix.CallalixFragment", "isDataCached", false},
    };

    private TestApp() {
    }

    /** Forgets what an earlier test left in the app's static state, as a new process would. */
    public static void newProcess() {
        TestServer.get();
        try {
            Field field = InternalPushService.class.getDeclaredField("instance");
            field.setAccessible(true);
            InternalPushService push = (InternalPushService) field.get(null);
            if (push != null) {
                push.stopService();
            }
            for (Object[] state : PROCESS_STATE) {
                Field f = Class.forName((String) state[0]).getDeclaredField((String) state[1]);
                f.setAccessible(true);
                f.set(null, state[2]);
            }
            // FileProvider keeps each authority's roots, and each test has its own cache dir.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            roots.set(null, new HashMap<>());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void agreePrivacy() {
        prefs("app_settings").edit().putBoolean("privacy_agreed", true).commit();
    }

    /** Signs a new user up on the server and stores the session as the login screen does. */
    public static JSONObject signedInUser(String sex) {
        JSONObject session = TestServer.signUp();
        try {
            prefs("user_info").edit()
                    .putString("nid", session.getString("nid"))
                    .putString("access_token", session.getString("access_token"))
                    .putString("nickname", session.getString("nickname"))
                    .putString("avatar_url", session.getString("avatar"))
                    .putString("sex", sex)
                    .commit();
            if (!sex.isEmpty()) {
                TestServer.call("xq", java.util.Map.of("act", "save", "sex", sex,
                        "access_token", session.getString("access_token")));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return session;
    }

    /** MainActivity started from the launcher, with its posted start-up work run. */
    public static ActivityController<MainActivity> launchMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Waits.idle();
        return controller;
    }
}
