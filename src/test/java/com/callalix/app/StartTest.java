/*
 * Robolectric tests that launch MainActivity and check what it does at start. They cover the
 * consent dialog and the flag it stores, redirects to login or profile screens based on the stored
 * user, badges and dialogs fed by server polls, the push service start, deep links and push
 * clicks, and tab switching. Each test sets up its state through TestApp and TestServer, then
 * drives the UI and waits for background results with Waits.until or Waits.idle. A real sleep is
 * used only where a test must show that something does not happen.
 */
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

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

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
        // Called before each test. The login test calls it again mid-test so that its second
        // launch starts from the same point.
        TestApp.newProcess();
    }

    @Test
    public void firstLaunchAsksForConsentAndAgreeingShowsTheMainScreen() {
        TestApp.signedInUser("女");
        ActivityController<MainActivity> controller = TestApp.launchMain();
        // Before consent there is no bottom navigation. That absence is how the test tells the
        // consent gate apart from the main screen.
        assertNull("no main screen before consent", controller.get().findViewById(R.id.nav_view));

        Dialog privacy = ShadowDialog.getLatestDialog();
        ScreenPrinter.show("first launch: consent", privacy.getWindow().getDecorView());
        // More than 100 characters shows that the policy text was filled in, not just that the
        // dialog opened.
        assertTrue(((TextView) privacy.findViewById(R.id.privacy_policy_text)).getText().length() > 100);
        // Clearing the recorded dialog means the next getLatestDialog can only find one shown by
        // the recreated activity.
        ShadowDialog.reset();
        controller.recreate();
        privacy = ShadowDialog.getLatestDialog();
        assertNotNull("a rotation asks again", privacy);
        privacy.findViewById(R.id.btn_agree).performClick();
        // A second recreate after agreeing. The main screen now has to come from the stored flag,
        // since the dialog's own state is gone.
        controller.recreate();
        Waits.idle();

        assertTrue(TestApp.prefs("app_settings").getBoolean("privacy_agreed", false));
        ScreenPrinter.show("after consent: main screen", controller.get().getWindow().getDecorView());
        BottomNavigationView nav = controller.get().findViewById(R.id.nav_view);
        // After consent the first tab selected is the feed tab.
        assertEquals(R.id.navigation_callalix, nav.getSelectedItemId());
        assertNotNull(controller.get().findViewById(R.id.tab_recommend));
    }

    @Test
    public void refusingConsentClosesTheAppAndTheNextLaunchAsksAgain() {
        MainActivity first = TestApp.launchMain().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        assertTrue(first.isFinishing());
        // Refusing stores nothing, so the app is closed and the flag stays false.
        assertFalse(TestApp.prefs("app_settings").getBoolean("privacy_agreed", false));

        ShadowDialog.reset();
        // No newProcess call here, so this shows that the refusal is not remembered in memory
        // either.
        TestApp.launchMain();
        assertNotNull("asked again in the same process", ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutATokenTheLoginScreenOpensAndWithoutSexTheProfileSteps() {
        TestApp.agreePrivacy();
        MainActivity loggedOut = TestApp.launchMain().get();
        // No signedInUser call in this first part, so the launch goes straight to the login
        // screen.
        assertEquals(LoginDialogActivity.class.getName(),
                shadowOf(loggedOut).getNextStartedActivity().getComponent().getClassName());

        TestApp.newProcess();
        TestApp.agreePrivacy();
        // An empty sex value stands for an incomplete profile, which leads to the first profile
        // step instead of the main screen.
        TestApp.signedInUser("");
        MainActivity noSex = TestApp.launchMain().get();
        assertEquals(ProfileStep1Activity.class.getName(),
                shadowOf(noSex).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadNoticesFromThePollBadgeTheFeedTab() throws Exception {
        TestApp.agreePrivacy();
        JSONObject me = TestApp.signedInUser("男");
        // The signed-in user posts and a second new account likes the post, which gives exactly
        // one unread notice for the poll to find.
        String aid = TestServer.call("dynamic", java.util.Map.of("act", "save", "aid", "0", "content", "早安",
                "access_token", me.getString("access_token"))).getJSONObject("data").getString("aid");
        TestServer.call("dynamic", java.util.Map.of("act", "like", "aid", aid,
                "access_token", TestServer.signUp().getString("access_token")));
        MainActivity activity = TestApp.launchMain().get();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);

        // The badge appears only after the poll answers, so the test waits for it instead of
        // asserting right away.
        Waits.until("the feed badge", () -> nav.getBadge(R.id.navigation_callalix) != null
                && nav.getBadge(R.id.navigation_callalix).isVisible());
        assertEquals(1, nav.getBadge(R.id.navigation_callalix).getNumber());
        BadgeDrawable messages = nav.getBadge(R.id.navigation_message);
        // Either no badge or a hidden badge counts as no unread messages.
        assertTrue("no unread messages", messages == null || !messages.isVisible());
    }

    @Test
    public void signedInStartReportsTheGetuiClientId() throws Exception {
        TestApp.agreePrivacy();
        JSONObject user = TestApp.signedInUser("男");
        MainActivity activity = TestApp.launchMain().get();

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DemoIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records started services but does not run them, so the test runs
        // DemoIntentService itself with the recorded intent.
        Robolectric.buildService(DemoIntentService.class, started).create().startCommand(0, 1);
        String line = "push id of " + user.getString("nid") + " (getui): ";
        // The report is checked through the test server's log, by the line prefix built from the
        // user's nid.
        Waits.until("the client id report", () -> TestServer.get().log().stream().anyMatch(l -> l.startsWith(line)));
    }

    @Test
    public void postLinkOpensThePostOverTheMainScreen() {
        TestApp.agreePrivacy();
        TestApp.signedInUser("男");
        // A deep link with the post id 42 in its query.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("callalix://aid?id=42"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Waits.idle();

        // Counts fragments with the dialog tag, so a post opened twice fails the test.
        long opened = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> "CommentsDialog".equals(f.getTag())).count();
        assertEquals("the post opens once", 1, opened);
        androidx.fragment.app.Fragment post = activity.getSupportFragmentManager().findFragmentByTag("CommentsDialog");
        assertEquals("42", post.getArguments().getString("aid"));
    }

    @Test
    public void theTabsSwitchBetweenTheirPages() {
        TestApp.agreePrivacy();
        TestApp.signedInUser("男");
        MainActivity activity = TestApp.launchMain().get();
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
        // Each row pairs a tab with a view that only its page has. The feed tab comes last, so the
        // test also covers returning to the starting tab.
        int[][] tabs = {
                {R.id.navigation_xiangyuan, R.id.viewpager_members},
                {R.id.navigation_message, R.id.swipeRefreshLayout},
                {R.id.navigation_profile, R.id.rv_menu},
                {R.id.navigation_callalix, R.id.tab_recommend},
        };
        for (int[] tab : tabs) {
            activity.findViewById(tab[0]).performClick();
            Waits.idle();
            assertEquals(tab[0], nav.getCurrentDestination().getId());
            assertNotNull(activity.findViewById(tab[1]));
        }
    }

    @Test
    public void aTokenTheServerRefusesOpensTheLoginScreenOnce() throws Exception {
        TestApp.agreePrivacy();
        TestApp.signedInUser("男");
        // Replacing the stored token with one the server does not know makes the first
        // authenticated request get refused.
        TestApp.prefs("user_info").edit().putString("access_token", "expired").commit();
        MainActivity activity = TestApp.launchMain().get();
        android.app.Application app = activity.getApplication();

        Waits.until("the login screen", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            // The login screen must clear the task, so the back button cannot return to the main
            // screen.
            return next != null && LoginDialogActivity.class.getName().equals(next.getComponent().getClassName())
                    && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        });
        // Consumes the first login start, so that any later one would show up in the check below.
        shadowOf(app).getNextStartedActivity();
        // A real sleep, since this checks that later polls start nothing. A condition wait cannot
        // prove that something is absent.
        Thread.sleep(6000);
        Waits.idle();
        assertNull("once, not at every poll", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPushClickThatStartsTheAppOpensTheChat() throws Exception {
        TestApp.agreePrivacy();
        TestApp.signedInUser("男");
        JSONObject writer = TestServer.signUp();
        // The same extras a push click carries. An empty aid selects the chat rather than a post.
        Intent click = new Intent(TestApp.context(), MainActivity.class)
                .putExtra("nid", writer.getString("nid")).putExtra("nickname", "他").putExtra("aid", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, click).setup().get();

        Waits.until("the chat", () -> activity.getSupportFragmentManager().findFragmentByTag("ChatDialog") != null);
        assertEquals(writer.getString("nid"), activity.getSupportFragmentManager().findFragmentByTag("ChatDialog")
                .requireArguments().getString("to_nid"));
    }
}
