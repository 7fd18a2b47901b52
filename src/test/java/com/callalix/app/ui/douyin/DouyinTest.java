/*
 * Tests the short-video feed reached by tapping a video post's picture in the main feed, and the
 * server endpoints it reads. Before each test a viewer signs in, an author signs up and
 * MainActivity launches. videoPost uploads a file and saves it as the author's post, and viewed
 * re-reads that post as the viewer sees it. openFromFeed hands the post to the feed's onImageClick
 * and returns the DouyinFragment that takes the feed's place. page and text read views from the
 * pager's pages, while mine and myCommentLike read the viewer's marks back from the server.
 */
package com.callalix.app.ui.douyin;

import static com.callalix.app.ui.post.MediaFixtures.feedItem;
import static com.callalix.app.ui.post.MediaFixtures.navFragment;
import static com.callalix.app.ui.post.MediaFixtures.upload;
import static com.callalix.app.ui.post.MediaFixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.callalix.CallalixFragment;
import com.callalix.app.ui.member.SpaceFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The short-video feed, opened from a video post in the feed, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DouyinTest {

    /**
     * Set in signIn: me is the signed-in viewer, author owns every post, and activity hosts both
     * feeds.
     */
    private JSONObject me;
    private JSONObject author;
    private MainActivity activity;

    @Before
    public void signIn() {
        TestApp.newProcess();
        TestApp.agreePrivacy();
        me = TestApp.signedInUser("1");
        author = TestServer.signUp();
        activity = TestApp.launchMain().get();
    }

    @Test
    public void opensOnTheFeedsVideoAndPagesThroughTheVideoList() throws Exception {
        JSONObject first = videoPost("第一段");
        // This makes twelve video posts in all; the list returns the newest first, so the last one
        // made here comes first.
        for (int i = 1; i <= 11; i++) {
            videoPost("视频" + i);
        }
        DouyinFragment douyin = openFromFeed(first);
        // The bottom navigation is hidden while the video feed shows, and comes back after
        // btnBack.
        assertEquals(View.GONE, activity.findViewById(R.id.nav_view).getVisibility());
        ViewPager2 pager = douyin.requireView().findViewById(R.id.viewPagerVertical);
        assertEquals("第一段", text(page(pager, 0), R.id.contentText));
        assertEquals("@" + author.getString("nickname"), text(page(pager, 0), R.id.usernameText));

        // 11 is the tapped post at position 0 plus a first list page of 10, the most a page holds;
        // position 1 is then the newest post.
        Waits.until("the first list page", () -> pager.getAdapter().getItemCount() == 11);
        pager.setCurrentItem(1, false);
        Waits.idle();
        assertEquals("视频11", text(page(pager, 1), R.id.contentText));

        // Moving to position 9 of 11, near the end, brings in the second list page; there,
        // position 11 is the oldest of the eleven posts made in the loop.
        pager.setCurrentItem(9, false);
        Waits.until("the second list page", () -> pager.getAdapter().getItemCount() > 11);
        pager.setCurrentItem(11, false);
        Waits.idle();
        assertEquals("视频1", text(page(pager, 11), R.id.contentText));

        douyin.requireView().findViewById(R.id.btnBack).performClick();
        Waits.idle();
        assertTrue(navFragment(activity) instanceof CallalixFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_view).getVisibility());
    }

    @Test
    public void playsPausesAndSeeksTheVideoAndOpensTheCaption() throws Exception {
        // Forty repetitions give a caption long enough to be folded.
        JSONObject post = videoPost("一段很长很长的说明文字，".repeat(40));
        View page = page(openFromFeed(post).requireView().findViewById(R.id.viewPagerVertical), 0);
        TextView caption = page.findViewById(R.id.contentText);
        TextView expand = page.findViewById(R.id.expandText);
        // Robolectric's text layout doesn't ellipsize, so "展开" stays hidden here; its tap still works.
        expand.performClick();
        // Expanding allows 6 lines; folding again goes back to 1.
        assertEquals(6, caption.getMaxLines());
        assertEquals("收缩", expand.getText().toString());
        expand.performClick();
        assertEquals(1, caption.getMaxLines());

        // Each vertical page holds a horizontal pager of the post's media, and its item 0 holds
        // the video view.
        View media = page(page.findViewById(R.id.viewPagerHorizontal), 0);
        AspectRatioVideoView video = media.findViewById(R.id.videoView);
        View play = media.findViewById(R.id.playButton);
        ShadowVideoView player = shadowOf(video);
        // The player is pointed at the post's videos field and starts playing without a tap.
        assertEquals(post.getString("videos"), player.getVideoURIString());
        assertTrue(video.isPlaying());
        // A tap on the video pauses it and shows the play button; the play button resumes playback
        // and hides itself.
        video.performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, play.getVisibility());

        // The shadow never prepares a real file, so the test sets the duration and calls the
        // prepared listener by hand; 80,000 ms is shown as 01:20.
        player.setDuration(80_000);
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals("01:20", text(media, R.id.videoDuration));
        video.performClick();
        assertFalse(video.isPlaying());
        video.performClick();
        assertTrue(video.isPlaying());

        SeekBar bar = media.findViewById(R.id.progressSeekBar);
        // The drag runs to a quarter of the width. Seconds are read as progress × 80 / 10000, so a
        // progress near 2500 gives 2500 × 80 / 10000 = 20, and the 10 to 30 window leaves room for
        // where the touch lands.
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, 1, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 4f, y);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 4f, y);
        int seconds = bar.getProgress() * 80 / 10000;
        assertTrue(seconds > 10 && seconds < 30);
        // The hint shows position and duration, and the player has been moved to the same second.
        assertEquals(String.format("00:%02d / 01:20", seconds), text(media, R.id.timeHint));
        assertEquals(seconds, video.getCurrentPosition() / 1000);
        // Tapping again and idling takes the time hint away.
        video.performClick();
        Waits.idle();
        assertEquals(View.GONE, media.findViewById(R.id.timeHint).getVisibility());
    }

    @Test
    public void likesKeepsFollowsSharesAndOpensTheAuthorsSpace() throws Exception {
        String aid = videoPost("点我").getString("aid");
        // The viewer likes the post on the server first; viewed re-reads it, so the feed opens
        // with the like already on.
        TestServer.call("dynamic", Map.of("act", "like", "aid", aid, "access_token", me.getString("access_token")));
        DouyinFragment douyin = openFromFeed(viewed(aid));
        View page = page(douyin.requireView().findViewById(R.id.viewPagerVertical), 0);
        ImageView like = page.findViewById(R.id.likeButton);
        // The like icon is set once the viewer's marks load, so the wait watches the drawable's
        // resource id.
        Waits.until("the viewer's marks", () -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.ic_like_on);
        assertEquals("1", text(page, R.id.likeCountText));

        // The counts change on screen at once; the server side is waited on below.
        like.performClick();
        assertEquals("0", text(page, R.id.likeCountText));
        page.findViewById(R.id.favoriteButton).performClick();
        assertEquals("1", text(page, R.id.favoriteCountText));
        Waits.until("the like taken back and the favourite", () -> "0".equals(mine(aid, "isLike")) && "1".equals(mine(aid, "isFav")));

        page.findViewById(R.id.followButton).performClick();
        assertEquals("关注了 " + author.getString("nickname"), ShadowToast.getTextOfLatestToast());
        // Following hides the button once it is done, and the server then reports isGz as 1.
        Waits.until("the follow", () -> page.findViewById(R.id.followButton).getVisibility() == View.GONE);
        assertEquals("1", mine(aid, "isGz"));

        // Sharing raises the count to 1 and copies a link whose aid parameter is the aid in Base64
        // without line breaks.
        page.findViewById(R.id.shareButton).performClick();
        assertEquals("1", text(page, R.id.shareCountText));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString()
                .endsWith("&aid=" + Base64.encodeToString(aid.getBytes(), Base64.NO_WRAP)));

        // The avatar opens the author's space as a child of the video feed, tagged SpaceFragment,
        // with the author's nid as user_nid.
        page.findViewById(R.id.avatarImage).performClick();
        Waits.idle();
        SpaceFragment space = (SpaceFragment) douyin.getChildFragmentManager().findFragmentByTag("SpaceFragment");
        assertEquals(author.getString("nid"), space.requireArguments().getString("user_nid"));
        Waits.until("the author's space", () -> text(space.requireView(), R.id.tv_nickname).equals(author.optString("nickname")));
    }

    @Test
    public void commentPanelListsTheCommentsAndLikesOne() throws Exception {
        JSONObject post = videoPost("有评论");
        String aid = post.getString("aid");
        // The author comments and the viewer replies to it by cid, so the list holds two entries
        // and the count reads 2.
        String cid = TestServer.call("dynamic_pl", Map.of("act", "save", "aid", aid, "content", "沙发",
                "access_token", author.getString("access_token"))).getJSONObject("data").getString("cid");
        TestServer.call("dynamic_pl", Map.of("act", "save", "aid", aid, "content", "回复你", "cid", cid,
                "access_token", me.getString("access_token")));
        View root = openFromFeed(post).requireView();
        View page = page(root.findViewById(R.id.viewPagerVertical), 0);
        page.findViewById(R.id.commentButton).performClick();
        RecyclerView list = root.findViewById(R.id.commentsRecyclerView);
        Waits.until("the comments", () -> list.getAdapter().getItemCount() == 2);
        Waits.idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.commentListPanel).getVisibility());
        assertEquals("2", text(page, R.id.commentCountText));
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("沙发", text(first, R.id.content));

        // The like toggles: a first tap sets the viewer's like on the first comment, and a second
        // tap takes it back.
        first.findViewById(R.id.likes).performClick();
        Waits.until("the comment like", () -> "1".equals(myCommentLike(aid)));
        assertEquals("1", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.likes));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.likes).performClick();
        Waits.until("the like taken back", () -> "0".equals(myCommentLike(aid)));

        // Replying opens the expanded input with a hint naming the comment's author.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_reply).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_input_expanded).getVisibility());
        assertEquals("回复 @" + author.getString("nickname") + "：",
                ((TextView) root.findViewById(R.id.et_comment_expanded)).getHint().toString());

        root.findViewById(R.id.closeCommentPanelButton).performClick();
        Waits.idle();
        assertEquals(View.GONE, root.findViewById(R.id.commentListPanel).getVisibility());
    }

    @Test
    public void serverPagesTheVideoPostsAndSetsCommentLikesAsAsked() throws Exception {
        String token = author.getString("access_token");
        List<String> mine = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            // Adding each aid at the front leaves mine newest first, the order the server lists
            // them in.
            mine.add(0, videoPost("第" + i + "段").getString("aid"));
        }
        // A post with no video must not appear in the video list.
        String text = TestServer.call("dynamic", Map.of("act", "save", "aid", "0", "content", "只有文字",
                "access_token", token)).getJSONObject("data").getString("aid");
        List<String> listed = new ArrayList<>();
        // Reads pages from 1 until an empty one comes back; every page holds at most 10 posts,
        // each with a non-empty videos field.
        for (int page = 1; ; page++) {
            JSONArray items = TestServer.call("dynamic", Map.of("act", "list_video", "page", String.valueOf(page)))
                    .getJSONArray("data");
            if (items.length() == 0) {
                break;
            }
            assertTrue(items.length() <= 10);
            for (int i = 0; i < items.length(); i++) {
                assertTrue(items.getJSONObject(i).getString("videos").length() > 0);
                listed.add(items.getJSONObject(i).getString("aid"));
            }
        }
        assertEquals(mine, listed.subList(0, 11));
        assertFalse(listed.contains(text));

        String cid = TestServer.call("dynamic_pl", Map.of("act", "save", "aid", mine.get(0), "content", "好看",
                "access_token", token)).getJSONObject("data").getString("cid");
        // Liking twice leaves likes at 1 and unliking twice leaves it at 0, so a repeated call
        // doesn't count again.
        for (String act : new String[]{"like", "like", "unlike", "unlike"}) {
            JSONObject like = TestServer.call("comment", Map.of("act", act, "cid", cid, "access_token", token))
                    .getJSONObject("data");
            assertEquals(act.equals("like") ? 1 : 0, like.getInt("likes"));
            assertEquals(act.equals("like") ? "1" : "0", like.getString("is_like"));
        }
        // An unknown cid and a missing token each come back as an error message instead of data.
        assertEquals("评论不存在", TestServer.call("comment", Map.of("act", "like", "cid", "0", "access_token", token))
                .getString("msg"));
        assertEquals("请先登录", TestServer.call("comment", Map.of("act", "like", "cid", cid)).getString("msg"));
    }

    /** The viewer's like on the post's first comment, as the comment list reports it. */
    private String myCommentLike(String aid) {
        // Checked failures become AssertionError, so this can run inside the wait lambdas above;
        // mine below does the same.
        try {
            return TestServer.call("dynamic_pl", Map.of("act", "list", "aid", aid, "access_token", me.getString("access_token")))
                    .getJSONArray("data").getJSONObject(0).getString("is_like");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The viewer's own mark on the post: isLike, isFav or isGz. */
    private String mine(String aid, String mark) {
        try {
            return TestServer.call("dynamic", Map.of("act", "show", "aid", aid, "access_token", me.getString("access_token")))
                    .getJSONObject("data").getJSONObject("info").getString(mark);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Down time and event time are both now, with meta state 0, and the event goes straight to the
     * view's dispatchTouchEvent.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A video post by the author, as the viewer's feed reads it. */
    private JSONObject videoPost(String content) throws Exception {
        String token = author.getString("access_token");
        // write makes a file named v.mp4 and upload returns the value saved as mp4; video_time 80
        // matches the 80-second duration used in the playback test.
        String video = upload(token, write("v.mp4"));
        return viewed(TestServer.call("dynamic", Map.of("act", "save", "aid", "0", "content", content, "mp4", video,
                "video_time", "80", "access_token", token)).getJSONObject("data").getString("aid"));
    }

    private JSONObject viewed(String aid) throws Exception {
        return TestServer.call("dynamic", Map.of("act", "show", "aid", aid, "access_token", me.getString("access_token")))
                .getJSONObject("data").getJSONObject("info");
    }

    /** The feed's tap on a video post's picture. */
    private DouyinFragment openFromFeed(JSONObject post) throws Exception {
        // The feed sits in the nav host; the tap swaps it for the video feed, which is found in
        // the same place after idling.
        CallalixFragment feed = (CallalixFragment) navFragment(activity);
        feed.onImageClick(feedItem(post), 0);
        Waits.idle();
        return (DouyinFragment) navFragment(activity);
    }

    /** The page the pager (vertical or horizontal) shows at that position. */
    static View page(ViewPager2 pager, int position) {
        // ViewPager2 keeps its pages in a RecyclerView as its first child. The holder is null for
        // a position not yet laid out, so the tests set the item and idle before reading it.
        RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position);
        return holder.itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
