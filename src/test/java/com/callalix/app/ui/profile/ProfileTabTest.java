/*
 * Drives the profile tab inside MainActivity against the test server. It checks that the header
 * figures come from myinfo (fans, follows, views, completion rate) and that the nid can be copied.
 * It covers the logged-out state and its refresh after signing in, an avatar upload that waits for
 * review, and a nickname edit with the server's refusal. It also checks which screens the counters
 * and menu rows open. Most tests start with signedIn and then profileTab. Each call to opened
 * consumes one started intent, so clicks and opened calls must pair one to one.
 */
package com.callalix.app.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.follow.FollowListActivity;
import com.callalix.app.ui.follow.FollowerListActivity;
import com.callalix.app.ui.login.LoginDialogActivity;
import com.callalix.app.ui.xiangyuan.EditProfileDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The profile tab: its header from xq myinfo, the avatar and nickname edits, and what it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {

    /**
     * Clicks the profile item in the bottom navigation and idles, so the tab's views exist before
     * the test looks them up.
     */
    private static MainActivity profileTab(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.navigation_profile).performClick();
        Waits.idle();
        return main.get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Pops the next started intent and resolves its class name, so tests can compare class
     * objects.
     */
    private static Class<?> opened(MainActivity activity) throws ClassNotFoundException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Class.forName(intent.getComponent().getClassName());
    }

    /**
     * Resets the process first, so the privacy agreement and the session are both made in the new
     * process.
     */
    private static JSONObject signedIn() throws Exception {
        TestApp.newProcess();
        TestApp.agreePrivacy();
        return TestApp.signedInUser("男");
    }

    @Test
    public void theHeaderShowsMyInfoAndTheIdCanBeCopied() throws Exception {
        JSONObject me = signedIn();
        JSONObject fan = TestServer.signUp();
        // A second account follows this user and views the profile, so myinfo should report one
        // fan, zero follows and one view.
        EditProfileTest.server("dynamic", "guanzhu", "access_token", fan.getString("access_token"), "to_nid", me.getString("nid"));
        EditProfileTest.server("xq", "show", "access_token", fan.getString("access_token"), "nid", me.getString("nid"));
        // The nickname is changed on the server before launch, so the header can only show "阿杰" if
        // it reads myinfo.
        EditProfileTest.server("xq", "save", "access_token", me.getString("access_token"), "nickname", "阿杰", "tall", "180");

        MainActivity activity = profileTab(TestApp.launchMain());
        // The header fills asynchronously, so the test waits on the fan count before asserting the
        // other fields.
        Waits.until("myinfo", () -> text(activity, R.id.tv_fans_count).equals("1"));
        assertEquals("阿杰", text(activity, R.id.tv_username));
        assertEquals(me.getString("nid"), text(activity, R.id.tv_username_nid));
        assertEquals("0", text(activity, R.id.tv_follow_count));
        assertEquals("1", text(activity, R.id.tv_view_count));
        assertEquals(View.GONE, activity.findViewById(R.id.iv_verify).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_quick_login).getVisibility());
        RecyclerView menu = activity.findViewById(R.id.rv_menu);
        // The expected rate comes from the server's own myinfo, so no percentage is fixed in the
        // test. The first menu row must show it as "完成度: N%".
        String completion = EditProfileTest.myInfo(me).getString("completion_rate");
        Waits.until("the completion " + completion, () -> ((TextView) menu.getChildAt(0).findViewById(R.id.tv_completion))
                .getText().toString().equals("完成度: " + completion + "%"));

        // The copy icon must put the nid on the clipboard as the first item of the primary clip.
        activity.findViewById(R.id.iv_copy_username_id).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(me.getString("nid"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void loggedOutTheTabOffersLoginAndShowsTheUserAfterIt() throws Exception {
        TestApp.newProcess();
        TestApp.agreePrivacy();
        ActivityController<MainActivity> main = TestApp.launchMain();
        // Discards the activity started at launch while logged out, so the later opened call sees
        // only the login screen.
        shadowOf(main.get()).getNextStartedActivity();
        MainActivity activity = profileTab(main);
        assertEquals("未登录", text(activity, R.id.tv_username));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_quick_login).getVisibility());
        activity.findViewById(R.id.btn_quick_login).performClick();
        assertEquals(LoginDialogActivity.class, opened(activity));

        // Signs in while MainActivity is stopped and then restarts it. The tab must then show the
        // stored nickname and nid and hide the quick-login button.
        main.pause().stop();
        JSONObject me = TestApp.signedInUser("男");
        main.restart().start().resume();
        Waits.idle();
        assertEquals(TestApp.prefs("user_info").getString("nickname", ""), text(activity, R.id.tv_username));
        assertEquals(me.getString("nid"), text(activity, R.id.tv_username_nid));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_quick_login).getVisibility());
    }

    @Test
    public void aNewAvatarShowsAsUnderReview() throws Exception {
        JSONObject me = signedIn();
        MainActivity activity = profileTab(TestApp.launchMain());
        activity.findViewById(R.id.iv_avatar).performClick();
        Waits.idle();
        // The avatar click opens a chooser, and chooseFromAlbum picks a picture. The upload is
        // pending rather than live: the server's avatar_sh holds an /uploads/ path, the same value
        // is stored in the avatar_sh preference, and the review mark is shown.
        EditProfileTest.chooseFromAlbum((FragmentActivity) activity);
        Waits.until("the review mark", () -> activity.findViewById(R.id.tv_avatar_review_status).getVisibility() == View.VISIBLE);
        String pending = EditProfileTest.myInfo(me).getString("avatar_sh");
        assertTrue(pending, pending.contains("/uploads/"));
        assertEquals(pending, TestApp.prefs("user_info").getString("avatar_sh", ""));
    }

    @Test
    public void theNicknameDialogRenamesAndShowsTheServersRefusal() throws Exception {
        JSONObject me = signedIn();
        MainActivity activity = profileTab(TestApp.launchMain());
        activity.findViewById(R.id.iv_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_nickname)).setText("新昵称");
        dialog.findViewById(R.id.btn_confirm).performClick();
        Waits.until("the new name", () -> text(activity, R.id.tv_username).equals("新昵称"));
        assertEquals("新昵称", EditProfileTest.myInfo(me).getString("nickname"));

        // Replacing the stored token with "expired" makes the server refuse the next rename. The
        // toast must read "请先登录" and the header must keep the earlier name.
        TestApp.prefs("user_info").edit().putString("access_token", "expired").commit();
        activity.findViewById(R.id.iv_edit).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.et_nickname)).setText("再改");
        again.findViewById(R.id.btn_confirm).performClick();
        Waits.until("the refusal", () -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("新昵称", text(activity, R.id.tv_username));
    }

    @Test
    public void countersAndMenuOpenTheirScreens() throws Exception {
        signedIn();
        MainActivity activity = profileTab(TestApp.launchMain());
        activity.findViewById(R.id.ll_guanzhu).performClick();
        assertEquals(FollowListActivity.class, opened(activity));
        activity.findViewById(R.id.ll_fans).performClick();
        assertEquals(FollowerListActivity.class, opened(activity));
        activity.findViewById(R.id.ll_view_count).performClick();
        assertEquals(VisitorListActivity.class, opened(activity));

        RecyclerView menu = activity.findViewById(R.id.rv_menu);
        // Adapter positions are paired with the screens they open: 0 opens the profile detail
        // editor, 5 the follow list and 6 the favourites.
        int[] rows = {0, 5, 6};
        Class<?>[] screens = {EditProfileDetailActivity.class, FollowListActivity.class, FavoriteListActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
            // each row is scrolled to and idled before the click.
            menu.scrollToPosition(rows[i]);
            Waits.idle();
            menu.findViewHolderForAdapterPosition(rows[i]).itemView.performClick();
            assertEquals(screens[i], opened(activity));
        }
    }
}
