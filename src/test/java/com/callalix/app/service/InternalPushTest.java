/*
 * Robolectric tests for pushes inside and outside the app. Each test starts with a signed-in user
 * in a city unique to that run. The tests check that the foreground poll shows a dialog
 * recommending a member, then a message dialog that badges the messages tab, with each dialog
 * opening the right chat. They also check that dialogs survive the app going to the background,
 * that polling waits until the process is in the foreground, and that clicked pushes open the chat
 * or the post. Each dialog is found by its fragment tag, through shown().
 */
package com.callalix.app.service;

import static com.callalix.app.ui.chat.ChatFixtures.call;
import static com.callalix.app.ui.chat.ChatFixtures.row;
import static com.callalix.app.ui.chat.ChatFixtures.text;
import static com.callalix.app.ui.chat.ChatFixtures.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.chat.ChatFixtures;
import com.callalix.app.ui.chat.ChatFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.igexin.sdk.GTIntentService;
import com.mixpush.core.MixPushClient;
import com.mixpush.core.MixPushMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** The in-app push while the app is in front, and the clicks on pushes from outside. */
@RunWith(RobolectricTestRunner.class)
public class InternalPushTest {

    private JSONObject me;
    private String city;

    @Before
    public void signIn() throws Exception {
        TestApp.newProcess();
        TestApp.agreePrivacy();
        me = TestApp.signedInUser("女");
        // The nanoTime suffix makes the city unique, so the only member recommended there is the
        // one this test creates.
        city = "推送城" + System.nanoTime();
        // Stores the unique city on the signed-in user through the test server.
        call("xq", "act", "save", "access_token", token(me), "city", city);
    }

    private static DialogFragment shown(FragmentManager fm, String tag) {
        // Waits until the tagged fragment is a DialogFragment that has a view, because the poll
        // adds it asynchronously.
        Waits.until(tag, () -> fm.findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) fm.findFragmentByTag(tag)).getView() != null);
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    @Test
    public void thePollShowsARecommendedMemberThenANewMessageAndBadgesTheTab() throws Exception {
        // The member is created in the user's city, which is what makes them the recommended
        // member.
        JSONObject member = ChatFixtures.user("男", city);
        MainActivity main = TestApp.launchMain().get();
        FragmentManager fm = main.getSupportFragmentManager();

        View recommended = shown(fm, "InternalPushDialog").requireView();
        assertEquals(member.getString("nickname"), text(recommended, R.id.tv_nickname));
        assertEquals(city, text(recommended, R.id.tv_city));
        recommended.findViewById(R.id.btn_chat).performClick();
        ChatFragment chat = ChatFixtures.shownChat(fm);
        assertEquals(member.getString("nid"), chat.requireArguments().getString("to_nid"));
        // Opening a chat from the recommendation adds exactly one card to the conversation.
        Waits.until("the member's card", () -> ChatFixtures.list(chat).getAdapter().getItemCount() == 1);
        assertEquals("来自奇缘线", text(row(ChatFixtures.list(chat), 0), R.id.tv_card_desc));
        chat.dismiss();

        JSONObject writer = ChatFixtures.user("男", "");
        ChatFixtures.say(writer, me.getString("nid"), "周末有空吗");
        View message = shown(fm, "ChatPushDialog").requireView();
        assertEquals(writer.getString("nickname"), text(message, R.id.tv_chat_nickname));
        assertEquals("周末有空吗", text(message, R.id.tv_chat_message));
        BottomNavigationView tabs = main.findViewById(R.id.nav_view);
        // The single message from the writer makes the messages badge show 1.
        assertEquals(1, tabs.getBadge(R.id.navigation_message).getNumber());

        message.performClick();
        ChatFragment opened = ChatFixtures.shownChat(fm);
        assertEquals(writer.getString("nid"), opened.requireArguments().getString("to_nid"));
    }

    @Test
    public void pushesStillOpenWhenTheAppGoesToTheBackgroundCloseWithoutACrash() throws Exception {
        ChatFixtures.user("男", city);
        ActivityController<MainActivity> controller = TestApp.launchMain();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        shown(fm, "InternalPushDialog");
        // The app goes to the background with its state saved while the dialog is still open.
        // Advancing the main looper 9 seconds runs the timed work that follows while the activity
        // is stopped.
        controller.pause().stop().saveInstanceState(new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));

        controller.start().resume();
        ChatFixtures.say(ChatFixtures.user("男", ""), me.getString("nid"), "在吗");
        shown(fm, "ChatPushDialog");
        controller.pause().stop().saveInstanceState(new Bundle());
        // This test has no assertions. It passes as long as the timed dismissals in the background
        // throw nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void thereIsNoPollWhileTheAppIsNotInFront() throws Exception {
        ChatFixtures.user("男", city);
        ActivityManager manager = (ActivityManager) TestApp.context().getSystemService(Context.ACTIVITY_SERVICE);
        RunningAppProcessInfo app = new RunningAppProcessInfo(TestApp.context().getPackageName(), Process.myPid(), null);
        app.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The shadow keeps this object in its list, so changing importance below changes what the
        // app sees without setting the list again.
        shadowOf(manager).setProcesses(List.of(app));
        FragmentManager fm = TestApp.launchMain().get().getSupportFragmentManager();
        // A real second passes, so a poll would have had time to run if the app polled in the
        // background.
        Thread.sleep(1000);
        Waits.idle();
        assertNull(fm.findFragmentByTag("InternalPushDialog"));

        app.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // With the process back in the foreground, the recommendation dialog must appear without a
        // relaunch.
        shown(fm, "InternalPushDialog");
    }

    @Test
    public void clickedPushesOpenTheChatOrThePost() throws Exception {
        JSONObject writer = ChatFixtures.user("男", "");
        ActivityController<MainActivity> controller = TestApp.launchMain();
        MainActivity main = controller.get();

        // An empty aid in the payload means the chat is opened rather than a post.
        String chatPayload = new JSONObject().put("nid", writer.getString("nid")).put("nickname", "他").put("aid", "")
                .toString();
        Robolectric.buildService(DemoIntentService.class,
                new Intent().putExtra(GTIntentService.EXTRA_PAYLOAD, chatPayload)).create().startCommand(0, 1);
        // The service reacts to the click by starting MainActivity, and the test delivers that
        // intent to the running activity as a new intent.
        Intent clicked = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), clicked.getComponent().getClassName());
        controller.newIntent(clicked);
        ChatFragment chat = ChatFixtures.shownChat(main.getSupportFragmentManager());
        assertEquals(writer.getString("nid"), chat.requireArguments().getString("to_nid"));
        chat.dismiss();
        Waits.idle();

        // The same payload with aid 42, which should open that post's comments page instead of a
        // chat.
        String postPayload = new JSONObject().put("nid", writer.getString("nid")).put("nickname", "他")
                .put("aid", "42").toString();
        MixPushClient.getInstance().deliver(main, new MixPushMessage("新评论", postPayload), true);
        // The pause and resume give the activity the point at which it handles the delivered push.
        controller.pause().resume();
        NavController nav = Navigation.findNavController(main, R.id.nav_host_fragment);
        Waits.idle();
        assertEquals(R.id.navigation_comments, nav.getCurrentDestination().getId());
        // The comments destination receives the aid from the payload as its argument.
        assertEquals("42", nav.getCurrentBackStackEntry().getArguments().getString("aid"));
    }
}
