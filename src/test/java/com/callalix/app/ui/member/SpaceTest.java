/*
 * Robolectric tests of a user's space screen, run against the backend reached through
 * PeopleFixtures calls. Each test starts a fresh TestApp process with privacy agreed, seeds users
 * and posts over the API, launches MainActivity, then opens a SpaceFragment through open. open
 * blocks until the post list holds the expected count and the nickname has loaded. The first test
 * views another user's space and checks follow, message, share and report. The second views the
 * signed-in user's own space and checks delete, favourite, the self-follow refusal, adding and
 * editing. Assertions read both the views and the server's state through page and call.
 */
package com.callalix.app.ui.member;

import static com.callalix.app.ui.PeopleFixtures.call;
import static com.callalix.app.ui.PeopleFixtures.click;
import static com.callalix.app.ui.PeopleFixtures.clickUntil;
import static com.callalix.app.ui.PeopleFixtures.handedOver;
import static com.callalix.app.ui.PeopleFixtures.latestToast;
import static com.callalix.app.ui.PeopleFixtures.page;
import static com.callalix.app.ui.PeopleFixtures.post;
import static com.callalix.app.ui.PeopleFixtures.row;
import static com.callalix.app.ui.PeopleFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.chat.ChatFragment;
import com.callalix.app.ui.common.ReportActivity;
import com.callalix.app.ui.common.UserActionBottomSheetFragment;
import com.callalix.app.ui.post.PostFragment;
import com.callalix.app.utils.ShareUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A user's space: header, posts, follow, message, the action sheet; one's own posts. */
@RunWith(RobolectricTestRunner.class)
public class SpaceTest {

    /**
     * Kept so each test can hand the launched activity to open and to the clipboard and
     * started-activity checks.
     */
    private MainActivity activity;

    @Before
    public void start() {
        // Both calls run before any seeding or launchMain, so every test begins in a new process
        // with privacy already agreed.
        TestApp.newProcess();
        TestApp.agreePrivacy();
    }

    /** The space of user, opened as the feed opens it, once its posts are listed. */
    static SpaceFragment open(MainActivity activity, JSONObject user, int posts) throws Exception {
        // Only the nid goes in, so the header and list that the wait checks must come from the
        // fragment's own loading; it is shown as a dialog with the tag SpaceFragment.
        SpaceFragment space = SpaceFragment.newInstance(user.getString("nid"));
        space.show(activity.getSupportFragmentManager(), "SpaceFragment");
        // The wait needs all three conditions: a view, exactly posts rows (2 for two seeded
        // posts), and the nickname equal to the user JSON's, so checks after open see loaded data
        // rather than a first, empty layout.
        Waits.until("the space", () -> space.getView() != null
                && ((RecyclerView) space.getView().findViewById(R.id.rv_dynamics)).getAdapter().getItemCount() == posts
                && text(space.getView(), R.id.tv_nickname).equals(user.optString("nickname")));
        return space;
    }

    /**
     * Reads a TextView's text by id under root; a missing id or a view that is not a TextView
     * throws rather than answering empty.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The space's action sheet, opened with btn_more. */
    static UserActionBottomSheetFragment actionSheet(SpaceFragment space) {
        // Each call clicks btn_more anew, so the sheet is opened once per action checked;
        // Waits.idle runs pending work before the sheet is looked up by its tag.
        space.getView().findViewById(R.id.btn_more).performClick();
        Waits.idle();
        return (UserActionBottomSheetFragment) space.getChildFragmentManager().findFragmentByTag("UserActionBottomSheet");
    }

    @Test
    public void spaceShowsTheUserAndTheirPostsAndActsOnThem() throws Exception {
        JSONObject author = user("空间主人");
        // The author's sex and age are saved through the xq save call before the space opens, so
        // sex 女 and age 23 must show as ♀ 23岁 in the header.
        call("xq", "act", "save", "access_token", author.getString("access_token"), "sex", "女", "age", "23",
                "note", "喜欢旅行");
        post(author, "第一条动态");
        post(author, "第二条动态");
        // Signed in as a user other than the author; the checks below expect btnPost and each
        // row's operation_buttons to be hidden for this viewer.
        JSONObject me = TestApp.signedInUser("男");
        activity = TestApp.launchMain().get();
        SpaceFragment space = open(activity, author, 2);
        View view = space.getView();
        assertEquals("♀ 23岁", text(view, R.id.tv_gender_age));
        assertEquals("喜欢旅行", text(view, R.id.tv_note));
        assertEquals(View.GONE, view.findViewById(R.id.btnPost).getVisibility());
        RecyclerView posts = view.findViewById(R.id.rv_dynamics);
        // Row 0 holds the later post, so the list is expected newest first.
        assertEquals("第二条动态", text(row(posts, 0), R.id.tv_content));
        assertEquals(View.GONE, row(posts, 0).findViewById(R.id.operation_buttons).getVisibility());

        // clickUntil repeats the click until the button reads 已关注; the server is then checked too,
        // with isGz of the author's page as seen by me equal to 1.
        clickUntil(view.findViewById(R.id.btn_follow), "follow", () -> "已关注".equals(text(view, R.id.btn_follow)));
        assertEquals("1", page(me, author).getString("isGz"));

        view.findViewById(R.id.btn_message).performClick();
        // handedOver finds the ChatFragment the space put on its child manager; its arguments must
        // carry the author's nid and from set to space.
        ChatFragment chat = handedOver(space.getChildFragmentManager(), "ChatFragment", ChatFragment.class);
        assertEquals(author.getString("nid"), chat.getArguments().getString("to_nid"));
        assertEquals("space", chat.getArguments().getString("from"));

        // Sharing is checked through the clipboard: its first item must be the share link built
        // with ShareUtils.base64_encode of the author's nid.
        actionSheet(space).getView().findViewById(R.id.ll_share).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.callalix.net/u/?op=share&nid=" + ShareUtils.base64_encode(author.getString("nid")),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        actionSheet(space).getView().findViewById(R.id.ll_report).performClick();
        // Reporting starts an activity rather than a fragment, so it is read from Robolectric's
        // record of started intents, with the author's nid as user_nid.
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(author.getString("nid"), report.getStringExtra("user_nid"));
    }

    @Test
    public void onesOwnSpaceDeletesEditsAndAddsPosts() throws Exception {
        JSONObject me = TestApp.signedInUser("男");
        // Copies the nickname from the user's own page into the JSON so that open can wait for the
        // header to match it.
        me.put("nickname", page(me, me).getString("nickname"));
        post(me, "要删除的动态");
        String token = me.getString("access_token");
        // The second post goes straight through the dynamic save call, with aid 0 and a photo URL,
        // so it has an image to open; its answered aid is kept for the favourite and edit checks.
        String second = call("dynamic", "act", "save", "access_token", token, "aid", "0",
                "content", "要编辑的动态", "photos", "http://img/1.jpg").getJSONObject("data").getString("aid");
        activity = TestApp.launchMain().get();
        SpaceFragment space = open(activity, me, 2);
        View view = space.getView();
        // On one's own space, btnPost shows and ll_bottom_buttons is hidden, the reverse of the
        // other user's space.
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnPost).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.ll_bottom_buttons).getVisibility());
        RecyclerView posts = view.findViewById(R.id.rv_dynamics);

        // With the list newest first, row 1 is 要删除的动态; its delete asks in an AlertDialog before
        // anything is sent.
        row(posts, 1).findViewById(R.id.btn_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Once the toast reads 删除成功, a single row remains, and it is the post kept for editing.
        clickUntil(confirm.getButton(AlertDialog.BUTTON_POSITIVE), "delete", () -> "删除成功".equals(latestToast()));
        assertEquals(1, posts.getAdapter().getItemCount());
        assertEquals("要编辑的动态", text(row(posts, 0), R.id.tv_content));

        // Clicking the first image opens MediaBrowserDialog on the space's child fragment manager.
        click(row(posts, 0).findViewById(R.id.iv_media_1));
        DialogFragment viewer = (DialogFragment) space.getChildFragmentManager().findFragmentByTag("MediaBrowserDialog");
        viewer.requireView().findViewById(R.id.favoriteButton).performClick();
        // The favourite is confirmed on the server: dynamic show for the kept aid is polled until
        // it reports isFav as 1.
        Waits.until("the favourite", () -> call("dynamic", "act", "show", "aid", second, "access_token", token)
                .optJSONObject("data").optJSONObject("info").optString("isFav").equals("1"));
        // Following from the viewer targets the post's author, here the signed-in user, so the
        // expected toast is 不能关注自己.
        clickUntil(viewer.requireView().findViewById(R.id.followButton), "follow", () -> "不能关注自己".equals(latestToast()));
        viewer.dismiss();

        view.findViewById(R.id.btnPost).performClick();
        PostFragment add = handedOver(space.getChildFragmentManager(), "PostFragment", PostFragment.class);
        // Adding opens PostFragment with no aid argument, unlike the edit at the end.
        assertNull(add.getArguments().getString("aid"));
        // The post is made through the API instead of the editor, and onPostSuccess is called
        // directly so the space reloads; the new post must then be row 0.
        post(me, "新发布的动态");
        space.onPostSuccess();
        Waits.until("the new post", () -> text(row(posts, 0), R.id.tv_content).equals("新发布的动态"));

        // After the new post, row 1 is the kept post, so its edit must hand PostFragment that
        // post's aid.
        row(posts, 1).findViewById(R.id.btn_edit).performClick();
        PostFragment edit = handedOver(space.getChildFragmentManager(), "PostFragment", PostFragment.class);
        assertEquals(second, edit.getArguments().getString("aid"));
    }
}
