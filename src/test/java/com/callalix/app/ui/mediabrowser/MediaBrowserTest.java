/*
 * Robolectric tests of the media viewer dialog. It is opened either by a picture tap in the main
 * feed or directly with a single chat video. signIn starts a fresh process, signs in the viewer,
 * creates a second user as the post author, and launches MainActivity with its feed fragment;
 * close tears the activity down after each test. Posts, uploads and comments are created through
 * TestServer with the author's token. Server state is read back with the viewer's token to check
 * likes, favourites, follows and comments. The class runs with AudioTrackStandIn as the AudioTrack
 * shadow, so played audio advances by the looper clock and the players can actually play.
 */
package com.callalix.app.ui.mediabrowser;

import static com.callalix.app.ui.post.MediaFixtures.feedItem;
import static com.callalix.app.ui.post.MediaFixtures.navFragment;
import static com.callalix.app.ui.post.MediaFixtures.upload;
import static com.callalix.app.ui.post.MediaFixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.boycy815.pinchimageview.PinchImageView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.callalix.CallalixFragment;
import com.callalix.app.ui.member.SpaceFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

/** The media viewer, opened from a post's pictures in the feed, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTrackStandIn.class)
public class MediaBrowserTest {

    /**
     * The signed-in viewer. Its token is used to read posts and comments as the viewer sees them.
     */
    private JSONObject me;
    /**
     * A second account that owns every post and upload, so follow and space checks aim at someone
     * other than the viewer.
     */
    private JSONObject author;
    /**
     * Kept so close() can take the activity down through pause, stop and destroy.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    /**
     * The feed that opens the viewer as a child fragment tagged MediaBrowserDialog. Feed-opened
     * viewers are looked up there, not on the activity.
     */
    private CallalixFragment feed;

    @Before
    public void signIn() {
        TestApp.newProcess();
        TestApp.agreePrivacy();
        me = TestApp.signedInUser("1");
        author = TestServer.signUp();
        main = TestApp.launchMain();
        activity = main.get();
        feed = (CallalixFragment) navFragment(activity);
    }

    /** Closes the app, so that no player keeps playing into the next test. */
    @After
    public void close() {
        main.pause().stop().destroy();
    }

    @Test
    public void opensOnTheTappedPictureSwipesZoomsAndCloses() throws Exception {
        // Opened on picture 1 of a two-picture post, the pager starts at index 1 and the index
        // text reads 2/2, counting from one. The follow button shows 关注 because the viewer does
        // not follow the author yet.
        MediaBrowserDialogFragment viewer = openFromFeed(picturePost("两张图"), 1);
        View root = viewer.requireView();
        ViewPager2 pager = root.findViewById(R.id.mediaViewPager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/2", text(root, R.id.imageIndexText));
        assertEquals(author.getString("nickname"), text(root, R.id.topUsernameText));
        assertEquals("关注", text(root, R.id.followButton));

        // The switch is made without a smooth scroll, then the looper is idled so the page change
        // has updated the index text to 1/2.
        pager.setCurrentItem(0, false);
        Waits.idle();
        assertEquals("1/2", text(root, R.id.imageIndexText));

        // Spreading two fingers from 200 to 600 pixels apart zooms the picture past 1.1. While it
        // is zoomed, the pager's user input is switched off.
        PinchImageView picture = page(pager, 0).findViewById(R.id.pinchImageView);
        pinch(picture, 200, 600);
        assertTrue(scale(picture) > 1.1f);
        assertFalse(pager.isUserInputEnabled());

        // A single tap on the picture closes the viewer, so the tag is gone from the feed's child
        // fragments.
        picture.performClick();
        Waits.idle();
        assertNull(feed.getChildFragmentManager().findFragmentByTag("MediaBrowserDialog"));
    }

    @Test
    public void likesKeepsFollowsAndOpensTheAuthor() throws Exception {
        JSONObject post = picturePost("点赞这张");
        String aid = post.getString("aid");
        MediaBrowserDialogFragment viewer = openFromFeed(post, 0);
        View root = viewer.requireView();

        // On a fresh post, each click shows a count of 1 below. The follow button changes to 已关注
        // only after its server call returns, so that one is awaited.
        root.findViewById(R.id.likeButton_collapsed).performClick();
        Waits.idle();
        assertEquals("1", text(root, R.id.bottomLikeCountText));
        root.findViewById(R.id.favoriteButton).performClick();
        Waits.idle();
        assertEquals("1", text(root, R.id.bottomFavoriteCountText));
        root.findViewById(R.id.followButton).performClick();
        Waits.until("the follow", () -> "已关注".equals(text(root, R.id.followButton)));
        // The server must then show all three of the viewer's marks on this post, polled through
        // mine().
        Waits.until("the marks", () -> "1".equals(mine(aid, "isLike")) && "1".equals(mine(aid, "isFav"))
                && "1".equals(mine(aid, "isGz")));

        // Tapping the author's name opens SpaceFragment inside the viewer's own child fragments,
        // with the author's nid as user_nid. The nickname appears only once the space has loaded.
        root.findViewById(R.id.topUsernameText).performClick();
        Waits.idle();
        SpaceFragment space = (SpaceFragment) viewer.getChildFragmentManager().findFragmentByTag("SpaceFragment");
        assertEquals(author.getString("nid"), space.requireArguments().getString("user_nid"));
        Waits.until("the author's space", () -> text(space.requireView(), R.id.tv_nickname).equals(author.optString("nickname")));
    }

    @Test
    public void commentPanelListsLikesSendsAndReplies() throws Exception {
        String aid = picturePost("来评论").getString("aid");
        // The author comments before the viewer opens, and the post is read again so the item
        // handed to the feed is current.
        TestServer.call("dynamic_pl", Map.of("act", "save", "aid", aid, "content", "第一",
                "access_token", author.getString("access_token")));
        View root = openFromFeed(viewed(aid), 0).requireView();
        root.findViewById(R.id.commentButton_collapsed).performClick();
        RecyclerView list = root.findViewById(R.id.commentsRecyclerView);
        // The panel loads its list after opening: this waits for the one comment, then idles the
        // looper before the visibility check.
        Waits.until("the comments", () -> list.getAdapter().getItemCount() == 1);
        Waits.idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.commentListPanel).getVisibility());
        assertEquals("第一", text(row(list, 0), R.id.content));

        // Liking a comment shows 1 in its likes text, and the server then reports is_like 1 for
        // the viewer.
        row(list, 0).findViewById(R.id.likes).performClick();
        Waits.until("the comment like", () -> "1".equals(text(row(list, 0), R.id.likes)));
        assertEquals("1", comments(aid).getJSONObject(0).getString("is_like"));

        // Tapping the collapsed input shows the expanded input row, where text is typed and sent.
        root.findViewById(R.id.et_comment_collapsed).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_input_expanded).getVisibility());
        ((TextView) root.findViewById(R.id.et_comment_expanded)).setText("我也来");
        root.findViewById(R.id.btn_send).performClick();
        // After sending, the list has two rows and the bottom count shows 2. The server lists the
        // new comment at index 0, ahead of the author's.
        Waits.until("the new comment", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("评论发送成功", ShadowToast.getTextOfLatestToast());
        assertEquals("2", text(root, R.id.bottomCommentCountText));
        assertEquals("我也来", comments(aid).getJSONObject(0).getString("content"));

        Waits.idle();
        // Row 1 is replied to, and the hint names the author, so that row holds the author's
        // comment. The sent reply appears as a third row.
        row(list, 1).findViewById(R.id.btn_reply).performClick();
        TextView input = root.findViewById(R.id.et_comment_expanded);
        assertEquals("回复 @" + author.getString("nickname") + ": ", input.getHint().toString());
        input.setText("回你");
        root.findViewById(R.id.btn_send).performClick();
        Waits.until("the reply", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("回复发送成功", ShadowToast.getTextOfLatestToast());
        // On the server the reply is stored in the replys array of the comment at index 1 and is
        // addressed to the author's nid.
        JSONObject reply = comments(aid).getJSONObject(1).getJSONArray("replys").getJSONObject(0);
        assertEquals("回你", reply.getString("content"));
        assertEquals(author.getString("nid"), reply.getJSONObject("to").getString("nid"));
    }

    @Test
    public void aChatVideoPlaysPausesOnTapAndClosesFromItsController() throws Exception {
        // The clip is uploaded under the author's token, and its URL becomes the viewer's only
        // media item.
        String url = upload(author.getString("access_token"), write("clip.wav"));
        MediaBrowserDialogFragment viewer = openAsChat(url);
        View root = viewer.requireView();
        // In this mode the viewer hides the author bar, the comment input and the picture view,
        // and shows the player instead.
        assertEquals(View.GONE, root.findViewById(R.id.topUserInfoLayout).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.input_container).getVisibility());
        View page = page(root.findViewById(R.id.mediaViewPager), 0);
        assertEquals(View.GONE, page.findViewById(R.id.pinchImageView).getVisibility());
        StyledPlayerView video = page.findViewById(R.id.playerView);
        Player player = video.getPlayer();
        assertEquals(url, player.getCurrentMediaItem().localConfiguration.uri.toString());
        // The player starts on its own once shown, and the play button stays hidden while it
        // plays.
        Waits.until("the video plays", player::isPlaying);
        View play = video.findViewById(R.id.exo_play);
        assertEquals(View.GONE, play.getVisibility());

        // A tap on the player view pauses playback and shows the play button. Clicking that button
        // sets play-when-ready again.
        video.performClick();
        Waits.idle();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        Waits.until("the video is played again", player::getPlayWhenReady);

        // The controller's back button closes the viewer, which openAsChat showed on the
        // activity's fragment manager.
        video.findViewById(R.id.btnBackInController).performClick();
        Waits.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MediaBrowserDialog"));
    }

    @Test
    public void fullScreenButtonOfAWideVideoOpensTheFullScreenPlayer() throws Exception {
        String url = upload(author.getString("access_token"), write("wide.wav"));
        // Registers a width of 1280 and a height of 720 for the URL in Robolectric's metadata
        // retriever shadow, so the video reads as wider than tall.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        MediaBrowserDialogFragment viewer = openAsChat(url);
        MediaBrowserHelper.switchAdapterType(viewer, false);
        Waits.idle();
        View button = page(viewer.requireView().findViewById(R.id.mediaViewPager), 0).findViewById(R.id.btnFullscreen);
        // The test waits for the full-screen button to become visible. Its click starts
        // FullscreenVideoActivity with the URL as the video_url extra.
        Waits.until("the full-screen button", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("video_url"));

        // The activity is only created at first, so the player exists and takes the listener below
        // before start and resume run.
        ActivityController<FullscreenVideoActivity> started = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).create();
        FullscreenVideoActivity fullScreen = started.get();
        // The full-screen activity asks for landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, fullScreen.getRequestedOrientation());
        StyledPlayerView video = fullScreen.findViewById(R.id.fullscreen_player_view);
        Player player = video.getPlayer();
        assertEquals(url, player.getCurrentMediaItem().localConfiguration.uri.toString());
        // The silence is short and this player doesn't loop: the tap comes while it plays.
        boolean[] tapped = {false};
        // The listener taps the view on the first change to playing, at most once. It uses a
        // one-element array because the anonymous class can only capture effectively final locals.
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean playing) {
                if (playing && !tapped[0]) {
                    tapped[0] = true;
                    video.performClick();
                }
            }
        });
        started.start().postCreate(null).resume().visible();
        Waits.until("a tap while it plays", () -> tapped[0]);
        // The tap paused the player, so play-when-ready is now false.
        assertFalse(player.getPlayWhenReady());
        // The back button finishes the activity, and the rest of its lifecycle is then run down.
        fullScreen.findViewById(R.id.btn_back_fullscreen).performClick();
        assertTrue(fullScreen.isFinishing());
        started.pause().stop().destroy();

        // Without a video_url extra, the activity shows the invalid-address toast and finishes
        // itself during setup.
        FullscreenVideoActivity noVideo = Robolectric.buildActivity(FullscreenVideoActivity.class).setup().get();
        assertEquals("视频地址无效", ShadowToast.getTextOfLatestToast());
        assertTrue(noVideo.isFinishing());
    }

    /** The viewer as a chat message's video opens it: one item with no author or post. */
    private MediaBrowserDialogFragment openAsChat(String url) {
        // Builds the arguments a chat passes: a mediaItems list with one video MediaItem and
        // initialPosition 0. The viewer is shown on the activity's fragment manager, not the
        // feed's.
        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(new MediaItem(url, "video"));
        Bundle args = new Bundle();
        args.putParcelableArrayList("mediaItems", items);
        args.putInt("initialPosition", 0);
        MediaBrowserDialogFragment viewer = new MediaBrowserDialogFragment();
        viewer.setArguments(args);
        viewer.show(activity.getSupportFragmentManager(), "MediaBrowserDialog");
        Waits.idle();
        return viewer;
    }

    /**
     * Lists the post's comments as the viewer sees them. In these tests index 0 holds the most
     * recent comment.
     */
    private JSONArray comments(String aid) throws Exception {
        return TestServer.call("dynamic_pl", Map.of("act", "list", "aid", aid, "access_token", me.getString("access_token")))
                .getJSONArray("data");
    }

    /**
     * Works only for rows that have a bound view holder. For any other row the holder is null and
     * reading itemView throws NullPointerException.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A post by the author with two uploaded pictures, as the viewer's feed reads it. */
    private JSONObject picturePost(String content) throws Exception {
        String token = author.getString("access_token");
        // The two uploaded URLs are joined by a bar into the photos field. The new post's aid is
        // then read back through viewed.
        String photos = upload(token, write("p1.png")) + "|" + upload(token, write("p2.png"));
        return viewed(TestServer.call("dynamic", Map.of("act", "save", "aid", "0", "content", content, "photos", photos,
                "access_token", token)).getJSONObject("data").getString("aid"));
    }

    /**
     * The post's info object as the viewer sees it, which is also what feedItem turns into a feed
     * item.
     */
    private JSONObject viewed(String aid) throws Exception {
        return TestServer.call("dynamic", Map.of("act", "show", "aid", aid, "access_token", me.getString("access_token")))
                .getJSONObject("data").getJSONObject("info");
    }

    /** The feed's tap on one of a post's pictures. */
    private MediaBrowserDialogFragment openFromFeed(JSONObject post, int picture) throws Exception {
        // Calls the feed's image-tap handler directly with a feed item built from the post JSON.
        // It then idles so the dialog is shown and can be found by its tag.
        feed.onImageClick(feedItem(post), picture);
        Waits.idle();
        return (MediaBrowserDialogFragment) feed.getChildFragmentManager().findFragmentByTag("MediaBrowserDialog");
    }

    /** The viewer's own mark on the post: isLike, isFav or isGz. */
    private String mine(String aid, String mark) {
        // Checked exceptions are wrapped in AssertionError so this can be called inside the
        // Waits.until lambdas.
        try {
            return TestServer.call("dynamic", Map.of("act", "show", "aid", aid, "access_token", me.getString("access_token")))
                    .getJSONObject("data").getJSONObject("info").getString(mark);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Two fingers that start `from` apart and spread to `to` apart, across the view's middle. */
    private static void pinch(View view, float from, float to) {
        // With 200 to 600, each of ten moves adds 40, so the spread goes 240, 280 and so on up to
        // 600, with moves 10 ms apart. The fingers lift at 120 and 130 ms.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, 1, x, y, from));
        // Pointer index 1 is packed into the action's index bits, so the second finger is the one
        // going down here and up below.
        view.dispatchTouchEvent(event(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, from));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(event(t + step * 10, MotionEvent.ACTION_MOVE, 2, x, y, from + (to - from) * step / 10));
        }
        view.dispatchTouchEvent(event(t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, to));
        view.dispatchTouchEvent(event(t + 130, MotionEvent.ACTION_UP, 1, x, y, to));
    }

    /**
     * Places finger 0 half the spread left of (x, y) and finger 1 half the spread right. For
     * example, a spread of 200 at x 500 gives 400 and 600, both with pressure and size 1.
     */
    private static MotionEvent event(long time, int action, int fingers, float x, float y, float apart) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -apart / 2 : apart / 2);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down time equals event time. Meta and button state are 0, both precisions are 1, and
        // device, edge flags, source and flags are 0.
        return MotionEvent.obtain(time, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Reads the x scale from the outer matrix's nine values. An unzoomed view has scale 1, the
     * identity.
     */
    private static float scale(PinchImageView view) {
        float[] values = new float[9];
        view.getOuterMatrix(null).getValues(values);
        return values[android.graphics.Matrix.MSCALE_X];
    }

    /**
     * ViewPager2 keeps its pages in an inner RecyclerView, its first child. The page must already
     * be bound, or the holder is null.
     */
    static View page(ViewPager2 pager, int position) {
        return ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
