/*
 * Checks the settings screen for a signed-in user. The notification switch must follow the system
 * permission and save to "user_settings", and cache clearing must delete the cached images. The
 * share row, the web-page rows and the screen rows must each start the right intent, and the about
 * page must show the version. Logout must clear the user info and start login in a new task. setUp
 * keeps the controller so tests can drive the lifecycle. The open helper pairs one click with one
 * started intent.
 */
package com.callalix.app.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.login.LoginDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The settings screen: the notification switch, cache, sharing, the pages it opens, logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Kept so a test can pause and resume SettingsActivity after changing a permission.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        TestApp.newProcess();
        TestApp.agreePrivacy();
        TestApp.signedInUser("女");
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
    }

    /** Clicks a row and answers the screen it opened. */
    private Intent open(int row) {
        // Assumes the click started exactly one activity; the intent is consumed, so the next call
        // sees only the next click's intent.
        settings.findViewById(row).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void theNotificationSwitchFollowsTheSystemAndIsStored() {
        SwitchCompat notifications = settings.findViewById(R.id.switch_notification);
        // Without POST_NOTIFICATIONS the switch must be off and saved as false. The default of
        // true makes a missing key fail the test.
        assertFalse("notifications are not allowed yet", notifications.isChecked());
        assertFalse(TestApp.prefs("user_settings").getBoolean("notification_enabled", true));

        shadowOf((Application) TestApp.context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // After the grant, a pause and resume must re-read the permission, turn the switch on and
        // save true.
        controller.pause().resume();
        Waits.idle();
        assertTrue(notifications.isChecked());
        assertTrue(TestApp.prefs("user_settings").getBoolean("notification_enabled", false));
    }

    @Test
    public void rowsDoTheirJobsAndLogoutEndsTheSession() throws Exception {
        // Creates an images directory holding one file in the external cache; clearing must remove
        // the directory itself, not only its contents.
        File images = new File(settings.getExternalCacheDir(), "images");
        assertTrue(images.mkdirs() && new File(images, "a.jpg").createNewFile());
        settings.findViewById(R.id.layout_clear_cache).performClick();
        assertFalse(images.exists());
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());

        Intent chooser = open(R.id.layout_recommend);
        // The recommend row starts a chooser, and the actual share is the chooser's EXTRA_INTENT:
        // an ACTION_SEND with the app link as EXTRA_TEXT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://www.sample-app.example/app/", share.getStringExtra(Intent.EXTRA_TEXT));

        // Both information rows open WebViewActivity, and the page is passed in the "url" extra.
        Intent page = open(R.id.layout_personal_info_collection);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.sample-app.example/about/info.html", page.getStringExtra("url"));
        assertEquals("https://www.sample-app.example/about/sdk.html",
                open(R.id.layout_third_party_info_collection).getStringExtra("url"));
        assertEquals(AccountSecurityActivity.class.getName(), open(R.id.layout_account_security).getComponent().getClassName());
        assertEquals(PrivacySettingsActivity.class.getName(), open(R.id.layout_privacy_settings).getComponent().getClassName());
        assertEquals(HelpAndFeedbackActivity.class.getName(), open(R.id.layout_feedback).getComponent().getClassName());

        Intent about = open(R.id.layout_about);
        // The intent from the about row is fed into a built AboutActivity to read the version
        // label it shows.
        AboutActivity aboutPage = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("版本 1.0.0", ((TextView) aboutPage.findViewById(R.id.tv_version)).getText().toString());

        // Logout must empty every user_info key, start login with from_settings "true" as a string
        // and FLAG_ACTIVITY_CLEAR_TASK, and finish settings.
        Intent login = open(R.id.layout_logout);
        assertTrue(TestApp.prefs("user_info").getAll().isEmpty());
        assertEquals(LoginDialogActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("true", login.getStringExtra("from_settings"));
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
    }
}
