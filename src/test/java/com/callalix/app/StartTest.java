package com.callalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.callalix.app.service.DemoIntentService;
import com.callalix.app.testing.ScreenPrinter;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.login.LoginDialogActivity;
import com.callalix.app.ui.login.ProfileStep1Activity;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app as Android starts it: consent, the main screen, the login check, push start-up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void newProcess() {
        TestApp.newProcess();
    }

    @Test
    public void firstLaunchAsksForConsentAndAgreeingShowsTheMainScreen() {
        TestApp.signedInUser("女");
        ActivityController<MainActivity> controller = TestApp.launchMain();
        assertNull("no main screen before consent", controller.get().findViewById(R.id.nav_view));

        Dialog privacy = ShadowDialog.getLatestDialog();
        ScreenPrinter.show("first launch: consent", privacy.getWindow().getDecorView());
        assertTrue(((TextView) privacy.findViewById(R.id.privacy_policy_text)).getText().length() > 100);
        privacy.findViewById(R.id.btn_agree).performClick();
        controller.recreate();
        Waits.idle();

        assertTrue(TestApp.prefs("app_settings").getBoolean("privacy_agreed", false));
        ScreenPrinter.show("after consent: main screen", controller.get().getWindow().getDecorView());
        BottomNavigationView nav = controller.get().findViewById(R.id.nav_view);
        assertEquals(R.id.navigation_callalix, nav.getSelectedItemId());
        assertNotNull(controller.get().findViewById(R.id.tab_recommend));
    }

    @Test
    public void refusingConsentClosesTheAppAndTheNextLaunchAsksAgain() {
        MainActivity first = TestApp.launchMain().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        assertTrue(first.isFinishing());
        assertFalse(TestApp.prefs("app_settings").getBoolean("privacy_agreed", false));

        ShadowDialog.reset();
        TestApp.launchMain();
        assertNotNull("asked again in the same process", ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutATokenTheLoginScreenOpensAndWithoutSexTheProfileSteps() {
        TestApp.agreePrivacy();
        MainActivity loggedOut = TestApp.launchMain().get();
        assertEquals(LoginDialogActivity.class.getName(),
                shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

        TestApp.newProcess();
        TestApp.agreePrivacy();
        TestApp.signedInUser("");
        MainActivity noSex = TestApp.launchMain().get();
        assertEquals(ProfileStep1Activity.class.getName(),
                shadowOf(noSex).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pollCountsShowAsTabBadges() {
        TestApp.agreePrivacy();
        TestApp.signedInUser("男");
        MainActivity activity = TestApp.launchMain().get();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);

        activity.updateBottomNavBadges(3, 0);
        BadgeDrawable messages = nav.getBadge(R.id.navigation_message);
        assertTrue(messages.isVisible());
        assertEquals(3, messages.getNumber());
        BadgeDrawable feed = nav.getBadge(R.id.navigation_callalix);
        assertTrue(feed == null || !feed.isVisible());
    }

    @Test
    public void signedInStartReportsTheGetuiClientId() throws Exception {
        TestApp.agreePrivacy();
        JSONObject user = TestApp.signedInUser("男");
        MainActivity activity = TestApp.launchMain().get();

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DemoIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DemoIntentService.class, started).create().startCommand(0, 1);
        String line = "push id of " + user.getString("nid") + " (getui): ";
        Waits.until("the client id report", () -> TestServer.get().log().stream().anyMatch(l -> l.startsWith(line)));
    }

    @Test
    public void postLinkOpensThePostOverTheMainScreen() {
        TestApp.agreePrivacy();
        TestApp.signedInUser("男");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("callalix://aid?id=42"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Waits.idle();

        long opened = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "CommentsDialog".equals(f.getTag())).count();
        assertEquals("the post opens once", 1, opened);
        androidx.fragment.app.Fragment post = activity.getSupportFragmentManager().findFragmentByTag("CommentsDialog");
        assertEquals("42", post.getArguments().getString("aid"));
    }
}
