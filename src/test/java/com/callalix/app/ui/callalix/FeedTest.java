/*
 * Drives the whole app through MainActivity under Robolectric and checks the feed tab and the
 * screens it opens: the three feed tabs, likes, favourites and deletion, the post page and its
 * sheets, comments and replies, notifications, sharing and blocking, and push id reporting. Each
 * test first builds users, posts, comments and follows directly on the stub server through
 * TestServer, then launches the activity so the feed fetches that data at start-up. The UI is then
 * tapped, and results are awaited with settle, which turns the main looper while network threads
 * answer. Most outcomes are checked twice, in the views and again by asking the server with the
 * viewer's token.
 */
package com.callalix.app.ui.callalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.callalix.model.CommentItem;
import com.callalix.app.ui.callalix.widget.EmojiEditText;
import com.callalix.app.ui.common.HeatBottomSheetFragment;
import com.callalix.app.ui.common.ShareActionBottomSheetFragment;
import com.callalix.app.ui.search.SearchFragment;
import com.callalix.app.utils.ShareUtils;
import com.mixpush.core.GetRegisterIdCallback;
import com.mixpush.core.MixPushClient;
import com.mixpush.core.MixPushPlatform;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The feed tab and what opens from it (post page, comments, notifications, share, push id), from
 * the feed as the app opens it, with users and posts made through the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Set by launch; every test prepares its server data before calling launch, because the feed
     * fetches once during start-up.
     */
    private MainActivity activity;

    /**
     * Runs before every test: newProcess clears the app's process-wide statics and points the app
     * at the stub server, and agreePrivacy stores the consent flag so start-up is not held by the
     * privacy prompt.
     */
    @Before
    public void start() {
        TestApp.newProcess();
        TestApp.agreePrivacy();
    }

    @Test
    public void feedLoadsItsThreeTabsRefreshesAndLoadsMore() throws Exception {
        // The stub server lives for the whole sandbox, so posts from earlier tests are still
        // there; a city unique to this run keeps the local tab down to this test's author and
        // viewer.
        String city = "城" + System.nanoTime();
        JSONObject stranger = TestServer.signUp();
        // Made before the author's posts, so it is older than all of them; the test expects it
        // right after them once the second page has loaded.
        String strangersPost = post(stranger, "外地的动态");
        JSONObject author = TestServer.signUp();
        call(author, "xq", "act", "save", "city", city);
        List<String> authorsPosts = new ArrayList<>();
        // Inserting at index 0 keeps the list newest first: after i=1 it is [p1], after i=2 [p2,
        // p1], and after i=12 it runs from p12 down to p1, the order the feed is expected to show.
        for (int i = 1; i <= 12; i++) {
            authorsPosts.add(0, post(author, "同城动态" + i));
        }
        // Stored in the app's prefs as the login screen would, so the feed loads as this user; the
        // city matches the author's.
        JSONObject viewer = TestApp.signedInUser("1");
        call(viewer, "xq", "act", "save", "city", city);

        launch();
        CallalixFragment feed = (CallalixFragment) current();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Ten is the expected first page; the isLoading check makes sure the request has finished
        // and not just that the items arrived.
        settle("first page", () -> aids(list).size() == 10 && !loading(feed));
        assertEquals(authorsPosts.subList(0, 10), aids(list));

        // A large scroll reaches the bottom of the list, which is what makes the feed ask for the
        // next page.
        list.scrollBy(0, 100_000);
        settle("second page", () -> aids(list).size() > 10 && !loading(feed));
        assertEquals(authorsPosts, aids(list).subList(0, 12));
        assertEquals(strangersPost, aids(list).get(12));

        activity.findViewById(R.id.tab_follow).performClick();
        // The viewer follows nobody yet, so the follow tab should end empty and show its
        // empty-state text.
        settle("follow tab", () -> !loading(feed) && aids(list).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyStateLayout).getVisibility());
        assertEquals("关注暂无动态", text(activity.findViewById(R.id.emptyStateText)));

        // The follow is made straight on the server, so only the pull-to-refresh below can bring
        // the author's posts into the open follow tab.
        call(viewer, "dynamic", "act", "guanzhu", "to_nid", author.getString("nid"));
        pullToRefresh(activity.findViewById(R.id.swipeRefreshLayout));
        settle("followed posts", () -> !loading(feed) && !aids(list).isEmpty());
        assertEquals(authorsPosts.subList(0, 10), aids(list));
        assertEquals(View.GONE, activity.findViewById(R.id.emptyStateLayout).getVisibility());

        // The local tab holds only same-city posts, so after the second page exactly the author's
        // twelve are listed and the stranger's post is absent.
        activity.findViewById(R.id.tab_local).performClick();
        settle("local tab", () -> !loading(feed) && aids(list).size() == 10);
        list.scrollBy(0, 100_000);
        settle("local second page", () -> !loading(feed) && aids(list).size() == 12);
        assertEquals(authorsPosts, aids(list));
    }

    @Test
    public void likeFavouriteAndDeleteOwnPost() throws Exception {
        JSONObject author = TestServer.signUp();
        String othersPost = post(author, "别人的动态");
        JSONObject viewer = TestApp.signedInUser("2");
        String ownPost = post(viewer, "我的动态");

        launch();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // At least two, not exactly two, because posts left by earlier tests in the same server
        // can follow these.
        settle("feed", () -> aids(list).size() >= 2);
        assertEquals(List.of(ownPost, othersPost), aids(list).subList(0, 2));
        // Kept to check the delete button, shown on own posts only; later steps look rows up again
        // with row so they read the view bound at that moment.
        View own = row(list, 0);
        View others = row(list, 1);
        assertEquals(View.VISIBLE, own.findViewById(R.id.deleteButton).getVisibility());
        assertEquals(View.GONE, others.findViewById(R.id.deleteButton).getVisibility());

        others.findViewById(R.id.likeButton).performClick();
        // The count text changes in the row first; whether the server stored the act is checked
        // separately below.
        settle("liked", () -> "1".equals(text(row(list, 1).findViewById(R.id.likeCountText))));
        row(list, 1).findViewById(R.id.favoriteButton).performClick();
        settle("kept", () -> "1".equals(text(row(list, 1).findViewById(R.id.favoriteCountText))));
        // Waits on isFav because the favourite was sent after the like, then reads both stored
        // values from one show reply.
        settle("like and favourite stored", () -> "1".equals(show(viewer, othersPost).optString("isFav")));
        JSONObject seen = show(viewer, othersPost);
        assertEquals("1", seen.getString("isLike"));
        assertEquals(1, seen.getInt("likes"));
        assertEquals("1", seen.getString("favs"));

        row(list, 1).findViewById(R.id.likeButton).performClick();
        settle("unliked", () -> "0".equals(text(row(list, 1).findViewById(R.id.likeCountText))));
        settle("like taken back", () -> show(viewer, othersPost).optInt("likes") == 0);

        // Deleting asks for confirmation; the positive button of the latest dialog sends the
        // delete request.
        own.findViewById(R.id.deleteButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认删除", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the own post gone, the other user's post becomes the first item of the adapter.
        settle("own post removed", () -> othersPost.equals(aids(list).get(0)));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The server's reply message confirms the post is really gone, not just hidden in the
        // list.
        assertEquals("动态不存在或已删除", call(viewer, "dynamic", "act", "show", "aid", ownPost).getString("msg"));
    }

    @Test
    public void postPageShowsThePostFollowsItsAuthorAndOpensTheSheets() throws Exception {
        JSONObject author = TestServer.signUp();
        String pic = TestServer.get().baseUrl() + "uploads/none.png";
        // Two photo URLs joined by "|" in the photos field; the page is expected to show one pager
        // page for each.
        String aid = post(author, "带图的动态", "photos", pic + "|" + pic);
        JSONObject fan = TestServer.signUp();
        // One like and one comment from a third user, so the page's like and comment counts are
        // expected to read 1 and the favourite count 0.
        call(fan, "dynamic", "act", "like", "aid", aid);
        call(fan, "dynamic_pl", "act", "save", "aid", aid, "content", "沙发");
        JSONObject viewer = TestApp.signedInUser("1");

        launch();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        settle("feed", () -> aids(list).contains(aid));
        // Tapping the row navigates to the post page; openedPost waits until its author name has
        // loaded.
        row(list, aids(list).indexOf(aid)).performClick();
        CommentsFragment page = openedPost();
        View view = page.requireView();
        assertEquals(aid, page.requireArguments().getString("aid"));
        assertEquals(author.getString("nickname"), text(view.findViewById(R.id.tv_toolbar_username)));
        assertEquals("1", text(view.findViewById(R.id.likeCountText_collapsed)));
        assertEquals("1", text(view.findViewById(R.id.commentCountText_collapsed)));
        assertEquals("0", text(view.findViewById(R.id.favoriteCountText_collapsed)));
        ViewPager2 pager = view.findViewById(R.id.viewPager_images);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(2, pager.getAdapter().getItemCount());
        // The bottom navigation is hidden on the post page and expected back once the feed shows
        // again.
        assertEquals(View.GONE, activity.findViewById(R.id.nav_view).getVisibility());

        TextView follow = view.findViewById(R.id.btn_follow);
        assertEquals("关注", text(follow));
        // Follow toggles: the label changes after the server answers, and the stored isGz flag is
        // read back from the post's show reply each time.
        follow.performClick();
        settle("followed", () -> "已关注".equals(text(follow)));
        assertEquals("1", show(viewer, aid).getString("isGz"));
        follow.performClick();
        settle("unfollowed", () -> "关注".equals(text(follow)));
        assertEquals("0", show(viewer, aid).getString("isGz"));

        // The more button opens the share sheet; its arguments carry the link built from the
        // base64 of the aid, the page type and the post as JSON.
        view.findViewById(R.id.btn_more).performClick();
        Bundle share = openedSheet(page, "ShareBottomSheet", ShareActionBottomSheetFragment.class).requireArguments();
        assertEquals("https://share.app.example/u/?op=share&aid=" + ShareUtils.base64_encode(aid), share.getString("url"));
        assertEquals("tiezi", share.getString("page_type"));
        assertEquals(aid, new JSONObject(share.getString("post_info")).getString("aid"));
        // The heat area opens a second sheet, given the post id and its author's nid.
        view.findViewById(R.id.layout_hot).performClick();
        Bundle heat = openedSheet(page, "HeatBottomSheet", HeatBottomSheetFragment.class).requireArguments();
        assertEquals(aid, heat.getString("aid"));
        assertEquals(author.getString("nid"), heat.getString("postAuthorNid"));

        view.findViewById(R.id.iv_back).performClick();
        settle("back on the feed", () -> current() instanceof CallalixFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_view).getVisibility());

        // The dialog twin, as a callalix://aid link opens it.
        controller.newIntent(new Intent().setData(Uri.parse("callalix://aid?id=" + aid)));
        settle("post dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("CommentsDialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CommentsDialog");
        // The content text fills in only after the dialog has loaded the post, so it is awaited
        // before the follow label is read.
        settle("post in the dialog", () -> "带图的动态".equals(text(dialog.requireView().findViewById(R.id.tv_post_content))));
        assertEquals("关注", text(dialog.requireView().findViewById(R.id.btn_follow)));
        dialog.requireView().findViewById(R.id.iv_back).performClick();
        settle("dialog closed", () -> activity.getSupportFragmentManager().findFragmentByTag("CommentsDialog") == null);
    }

    @Test
    public void commentsShowRepliesTakeLikesCommentsRepliesAndEmoji() throws Exception {
        JSONObject author = TestServer.signUp();
        String aid = post(author, "求评论");
        JSONObject commenter = TestServer.signUp();
        // The bracketed code in the content is expected to render as an image span; the cid from
        // the reply makes the author's next comment a reply to it.
        String cid = call(commenter, "dynamic_pl", "act", "save", "aid", aid, "content", "沙发[smile]")
                .getJSONObject("data").getString("cid");
        // Passing cid makes this a reply; the list shows it as a second row, marked as the post
        // author's.
        call(author, "dynamic_pl", "act", "save", "aid", aid, "content", "谢谢", "cid", cid);
        JSONObject viewer = TestApp.signedInUser("1");

        launch();
        RecyclerView feed = activity.findViewById(R.id.recyclerView);
        settle("feed", () -> aids(feed).contains(aid));
        row(feed, aids(feed).indexOf(aid)).findViewById(R.id.commentButton).performClick();
        View view = openedPost().requireView();
        RecyclerView list = view.findViewById(R.id.recyclerView);
        // The comment and its reply show as two rows of one flat list.
        settle("comments", () -> list.getAdapter().getItemCount() == 2);
        View comment = row(list, 0);
        assertEquals(commenter.getString("nickname"), text(comment.findViewById(R.id.nickname)));
        // Counts image spans among the first ten characters, where the one emoji code of the
        // comment lies.
        assertEquals(1, ((Spanned) ((TextView) comment.findViewById(R.id.content)).getText())
                .getSpans(0, 10, ImageSpan.class).length);
        View reply = row(list, 1);
        assertEquals("▸ " + commenter.getString("nickname"), text(reply.findViewById(R.id.reply_to)));
        assertEquals(View.VISIBLE, reply.findViewById(R.id.author_tag).getVisibility());

        comment.findViewById(R.id.likes).performClick();
        settle("comment liked", () -> "1".equals(text(row(list, 0).findViewById(R.id.likes))));
        // Read with type all, the list from the server holds the viewer's like flag for each
        // comment.
        assertEquals("1", comments(viewer, aid).getJSONObject(0).getString("is_like"));
        row(list, 0).findViewById(R.id.likes).performClick();
        settle("comment like taken back", () -> "0".equals(text(row(list, 0).findViewById(R.id.likes))));

        // Tapping the collapsed input opens the expanded editor with its emoji button.
        view.findViewById(R.id.et_comment_collapsed).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_input_expanded).getVisibility());
        view.findViewById(R.id.btn_emoji_expanded).performClick();
        RecyclerView emojis = view.findViewById(R.id.recyclerView_emojis);
        assertEquals(View.VISIBLE, emojis.getVisibility());
        // The emoji panel is expected to offer eighty entries.
        assertEquals(80, emojis.getAdapter().getItemCount());
        EmojiEditText input = view.findViewById(R.id.et_comment_expanded);
        input.setText("好看");
        // The cursor at the end, after both characters, so the first emoji's code is inserted
        // there and gets one image span.
        input.setSelection(2);
        row(emojis, 0).performClick();
        assertEquals("好看[alien]", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        view.findViewById(R.id.btn_send).performClick();
        // The new comment is awaited in the adapter's data; once sent, the expanded editor is
        // expected to close.
        settle("comment listed", () -> contents(list).contains("好看[alien]"));
        assertEquals(View.GONE, view.findViewById(R.id.layout_input_expanded).getVisibility());

        // Looked up by content, since the viewer's new comment changed the row positions.
        int commenterRow = contents(list).indexOf("沙发[smile]");
        row(list, commenterRow).findViewById(R.id.btn_reply).performClick();
        // Tapping reply sets the input hint to the reply target's nickname, and the next send goes
        // to that comment.
        assertEquals("回复@" + commenter.getString("nickname") + " ", input.getHint().toString());
        input.setText("同意");
        view.findViewById(R.id.btn_send).performClick();
        settle("reply listed", () -> contents(list).contains("同意"));
        // The test expects the commenter's thread second, after the viewer's newer top-level
        // comment, and the new reply after the author's earlier one in its replys.
        JSONObject thread = comments(viewer, aid).getJSONObject(1);
        assertEquals("沙发[smile]", thread.getString("content"));
        JSONObject answer = thread.getJSONArray("replys").getJSONObject(1);
        assertEquals("同意", answer.getString("content"));
        assertEquals(commenter.getString("nid"), answer.getJSONObject("to").getString("nid"));
    }

    @Test
    public void searchAndNotificationsAskForLoginFirst() {
        // No user is stored, so both buttons only show the login toast and the destination stays
        // on the feed.
        launch();
        assertEquals(R.id.navigation_callalix, nav().getCurrentDestination().getId());
        activity.findViewById(R.id.btnMessage).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // Cleared so the second check cannot pass on the toast left by the first tap.
        ShadowToast.reset();
        activity.findViewById(R.id.btnSearch).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.navigation_callalix, nav().getCurrentDestination().getId());
    }

    @Test
    public void notificationsListOthersActsAndOpenThePost() throws Exception {
        // The viewer's own post gets a comment and then a like from another user, giving two
        // notices; the test expects the like first.
        JSONObject viewer = TestApp.signedInUser("1");
        String aid = post(viewer, "我的动态");
        JSONObject other = TestServer.signUp();
        call(other, "dynamic_pl", "act", "save", "aid", aid, "content", "写得好");
        call(other, "dynamic", "act", "like", "aid", aid);

        launch();
        activity.findViewById(R.id.btnMessage).performClick();
        settle("notifications", () -> current() instanceof com.callalix.app.ui.notification.NotificationFragment
                && ((RecyclerView) current().requireView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 2);
        RecyclerView list = current().requireView().findViewById(R.id.recyclerView);
        View like = row(list, 0);
        assertEquals(other.getString("nickname"), text(like.findViewById(R.id.tv_nickname)));
        assertEquals("赞了你的动态", text(like.findViewById(R.id.tv_content)));
        // The notice is unread, so its indicator shows.
        assertEquals(View.VISIBLE, like.findViewById(R.id.read_indicator).getVisibility());
        assertEquals("评论了你的动态：写得好", text(row(list, 1).findViewById(R.id.tv_content)));

        // Tapping the comment notice navigates to the post page; afterwards the first notice on
        // the server is expected to be marked read.
        row(list, 1).performClick();
        CommentsFragment page = openedPost();
        assertEquals(R.id.navigation_post_detail, nav().getCurrentDestination().getId());
        assertEquals("我的动态", text(page.requireView().findViewById(R.id.tv_post_content)));
        assertEquals("1", call(viewer, "notice", "act", "list").getJSONArray("data").getJSONObject(0).getString("is_read"));
    }

    @Test
    public void notificationsTurnedOffShowTheEmptyStateAndSearchOpens() {
        TestApp.signedInUser("1");
        // With notifications turned off in settings, the page shows its empty state and hides the
        // list.
        TestApp.prefs("user_settings").edit().putBoolean("notification_enabled", false).commit();
        launch();
        activity.findViewById(R.id.btnMessage).performClick();
        settle("notifications", () -> current() instanceof com.callalix.app.ui.notification.NotificationFragment);
        View view = current().requireView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.emptyStateLayout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.recyclerView).getVisibility());

        // Back returns to the feed, where search opens because a user is now signed in.
        activity.onBackPressed();
        settle("feed", () -> current() instanceof CallalixFragment);
        activity.findViewById(R.id.btnSearch).performClick();
        settle("search", () -> current() instanceof SearchFragment && current().getView() != null);
        assertEquals(R.id.navigation_search, nav().getCurrentDestination().getId());
    }

    @Test
    public void sharingAPostCopiesItsLinkAndCountsTheShare() throws Exception {
        JSONObject author = TestServer.signUp();
        String aid = post(author, "值得分享");
        JSONObject viewer = TestApp.signedInUser("1");

        launch();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        settle("feed", () -> aids(list).contains(aid));
        row(list, aids(list).indexOf(aid)).performClick();
        CommentsFragment page = openedPost();
        page.requireView().findViewById(R.id.ll_share).performClick();
        ShareActionBottomSheetFragment sheet = openedSheet(page, "ShareBottomSheet", ShareActionBottomSheetFragment.class);
        // Copying the link puts it on the clipboard, shows a toast and reports the share, which
        // the server counts.
        sheet.requireView().findViewById(R.id.ll_copyurl).performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.callalix.net/u/?op=share&aid=" + ShareUtils.base64_encode(aid),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接已复制，可分享给好友", ShadowToast.getTextOfLatestToast());
        settle("share counted", () -> show(viewer, aid).optInt("shares") == 1);

        // Blocking goes through the same sheet and a confirmation dialog; the toast names the
        // blocked user and the server's block list holds the author.
        page.requireView().findViewById(R.id.ll_share).performClick();
        openedSheet(page, "ShareBottomSheet", ShareActionBottomSheetFragment.class).requireView()
                .findViewById(R.id.ll_block).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle("blocked", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已拉黑用户: "));
        JSONArray blocked = call(viewer, "friend", "act", "list_block").getJSONArray("data");
        assertEquals(author.getString("nid"), blocked.getJSONObject(0).getString("blocked_id"));
    }

    @Test
    public void openingTheFeedRegistersForPushAndReportsTheId() throws Exception {
        JSONObject viewer = TestApp.signedInUser("1");
        launch();
        String[] regId = new String[1];
        // The id is expected in the callback before getRegisterId returns, since it is checked at
        // once without waiting.
        MixPushClient.getInstance().getRegisterId(activity, new GetRegisterIdCallback() {
            @Override
            public void callback(MixPushPlatform platform) {
                regId[0] = String.valueOf(platform);
            }
        });
        assertNotNull(regId[0]);
        String line = "push id of " + viewer.getString("nid") + " (mixpush): " + regId[0];
        // The server logs each reported push id with the user's nid, and the test waits for that
        // exact line.
        settle("push id reported", () -> TestServer.get().log().contains(line));
    }

    // ---- helpers

    private ActivityController<MainActivity> controller;

    /**
     * Kept in a field because the deep-link step sends a new intent through the same controller.
     */
    private void launch() {
        controller = TestApp.launchMain();
        activity = controller.get();
    }

    private NavController nav() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    /**
     * The fragment the NavHostFragment's child manager marks as primary, that is the current
     * destination's fragment.
     */
    private Fragment current() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The post page the last tap opened, once its post has loaded. */
    private CommentsFragment openedPost() {
        // A non-empty author name in the toolbar means the post itself has loaded, not just the
        // page.
        settle("post page", () -> current() instanceof CommentsFragment && current().getView() != null
                && !text(current().requireView().findViewById(R.id.tv_toolbar_username)).isEmpty());
        return (CommentsFragment) current();
    }

    /** The sheet a tap showed, with its view built. */
    private static <T extends Fragment> T openedSheet(Fragment host, String tag, Class<T> type) {
        // Lets the sheet's show transaction run and its view be built before its tag is looked up
        // in the host's child manager.
        Waits.idle();
        T sheet = type.cast(host.getChildFragmentManager().findFragmentByTag(tag));
        assertNotNull(tag + " has no view", sheet.getView());
        return sheet;
    }

    /**
     * Reads the feed's private isLoading flag by reflection; a renamed field fails the test with
     * an AssertionError.
     */
    private static boolean loading(CallalixFragment feed) {
        try {
            Field field = CallalixFragment.class.getDeclaredField("isLoading");
            field.setAccessible(true);
            return field.getBoolean(feed);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What a pull on the list does: the refresh listener runs with the spinner showing. */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // The layout keeps its refresh listener private; setRefreshing does not call it, so the
        // spinner is set first and then the listener is invoked as a pull would.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(layout)).onRefresh();
    }

    /**
     * Taken from the adapter's data rather than from views, so items scrolled off screen count
     * too.
     */
    private static List<String> aids(RecyclerView list) {
        List<String> aids = new ArrayList<>();
        for (FeedItem item : ((CallalixAdapter) list.getAdapter()).getFeedItems()) {
            aids.add(item.getAid());
        }
        return aids;
    }

    private static List<String> contents(RecyclerView list) {
        List<String> contents = new ArrayList<>();
        List<CommentItem> items = ((CommentsAdapter) list.getAdapter()).getComments();
        // A list not set yet counts as empty, so settle conditions can poll before the first
        // comments arrive.
        for (CommentItem item : items == null ? new ArrayList<CommentItem>() : items) {
            contents.add(item.getContent());
        }
        return contents;
    }

    /** The row at a position, scrolled into view and laid out. */
    private static View row(RecyclerView list, int position) {
        // Scrolling makes the row bound; the holder is awaited because layout happens as the
        // looper runs.
        list.scrollToPosition(position);
        settle("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String post(JSONObject user, String content, String... more) throws Exception {
        // Six fixed fields (act save, aid 0 for a new post, content) then any extra pairs;
        // post(author, c, "photos", p) gives eight entries, four pairs.
        String[] fields = new String[6 + more.length];
        System.arraycopy(new String[] {"act", "save", "aid", "0", "content", content}, 0, fields, 0, 6);
        System.arraycopy(more, 0, fields, 6, more.length);
        return call(user, "dynamic", fields).getJSONObject("data").getString("aid");
    }

    private static JSONObject show(JSONObject user, String aid) {
        try {
            // The post's stored state (isLike, likes, favs, isGz, shares) sits under data.info of
            // the show reply.
            return call(user, "dynamic", "act", "show", "aid", aid).getJSONObject("data").getJSONObject("info");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONArray comments(JSONObject user, String aid) throws Exception {
        // Type all asks for the whole comment list with each comment's replies.
        return call(user, "dynamic_pl", "act", "list", "aid", aid, "type", "all").getJSONArray("data");
    }

    /** An action posted as the user. */
    private static JSONObject call(JSONObject user, String key, String... fields) throws Exception {
        // The user's token goes first; the map keeps the pairs in order, and a repeated name keeps
        // its last value.
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        map.put("access_token", user.getString("access_token"));
        for (int i = 0; i < fields.length; i += 2) {
            map.put(fields[i], fields[i + 1]);
        }
        return TestServer.call(key, map);
    }

    /** Runs the main looper, its clock moving, until the condition holds (network threads work meanwhile). */
    private static void settle(String what, BooleanSupplier condition) {
        // Ten seconds of real time; the condition is checked before the first turn, so a condition
        // already true returns at once.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each turn moves the looper's clock 50 ms so delayed posts run, then sleeps 20 ms of
            // real time so network threads can post their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
