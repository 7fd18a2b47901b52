/*
 * Drives the post dialog through Robolectric against the test server, opening it from the feed's
 * post button or from the edit button of the newest post in the user's space. Each test answers
 * the picker with file URIs, clicks send, waits for the dialog's tag to leave its fragment manager
 * and reads the stored post back through show. pickFrom clicks upload and captures the pick
 * intent, and answer delivers a result to it and idles. nextAid has to run right before the save
 * whose aid it predicts. signIn starts a fresh process, accepts privacy, signs user "1" in and
 * launches MainActivity, whose shadow the picker helpers read.
 */
package com.callalix.app.ui.post;

import static com.callalix.app.ui.post.MediaFixtures.file;
import static com.callalix.app.ui.post.MediaFixtures.navFragment;
import static com.callalix.app.ui.post.MediaFixtures.upload;
import static com.callalix.app.ui.post.MediaFixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.callalix.CallalixAdapter;
import com.callalix.app.ui.callalix.CallalixFragment;
import com.callalix.app.ui.member.SpaceFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Writing a post from the feed and editing one's own from the space, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageUriStandIn.class)
public class PostTest {

    /**
     * The signed-in user's record; its nid and access_token are compared with the saved posts and
     * sent with direct server calls.
     */
    private JSONObject me;
    /**
     * The launched main activity; pick intents are read from its shadow and results are delivered
     * back through it.
     */
    private MainActivity activity;

    @Before
    public void signIn() {
        TestApp.newProcess();
        TestApp.agreePrivacy();
        me = TestApp.signedInUser("1");
        // Launching comes after sign-in, so the feed starts with a signed-in user.
        activity = TestApp.launchMain().get();
    }

    @Test
    public void newPostFromTheFeedUploadsTheChosenImagesAndSaves() throws Exception {
        CallalixFragment feed = (CallalixFragment) navFragment(activity);
        // The post dialog is added as a child of the feed fragment, so shown below searches the
        // feed's child manager and not the activity's.
        feed.requireView().findViewById(R.id.btnPost).performClick();
        // The fragment transaction runs only after the main looper idles; without this, shown
        // would return null.
        Waits.idle();
        View form = shown(feed.getChildFragmentManager()).requireView();
        assertEquals("发布动态", ((TextView) form.findViewById(R.id.tv_toolbar_title)).getText().toString());
        // Sending with no text and no picture is refused with a toast, and the dialog stays open.
        form.findViewById(R.id.btn_post).performClick();
        assertEquals("请输入内容或上传图片", ShadowToast.getTextOfLatestToast());

        // pickFrom also asserts that the request uses ACTION_PICK.
        Intent pick = pickFrom(form);
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Several picks come back as ClipData items and not as the intent's data URI; the empty
        // label carries no meaning.
        ClipData two = ClipData.newRawUri("", file("a.png"));
        two.addItem(new ClipData.Item(file("b.png")));
        Intent picked = new Intent();
        picked.setClipData(two);
        // RESULT_OK with two image URIs adds one preview per image, which is what the count of 2
        // checks.
        answer(pick, picked);
        GridLayout previews = form.findViewById(R.id.gl_preview_container);
        assertEquals(2, previews.getChildCount());
        // The delete icon on the first preview removes it, leaving one picture to upload.
        previews.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        assertEquals(1, previews.getChildCount());

        ((EditText) form.findViewById(R.id.et_content)).setText("  今天的晚霞 ");
        // Predicted before the click, because the probe inside nextAid is itself a saved post.
        int aid = nextAid();
        form.findViewById(R.id.btn_post).performClick();
        // The dialog removes its own tag only after uploading the picture and saving, so the tag
        // vanishing marks a finished save.
        Waits.until("the post is saved", () -> feed.getChildFragmentManager().findFragmentByTag("PostFragment") == null);

        JSONObject post = show(aid);
        assertEquals(me.getString("nid"), post.getString("nid"));
        // The text was typed with spaces around it; the stored content is trimmed.
        assertEquals("今天的晚霞", post.getString("content"));
        assertEquals(1, post.getJSONArray("pics_big").length());
        // The one picture left was uploaded first, and its stored URL lies under the server's
        // uploads path.
        assertTrue(post.getJSONArray("pics_big").getString(0).startsWith(TestServer.get().baseUrl() + "uploads/"));
        // A picture-only post stores an empty videos field.
        assertEquals("", post.getString("videos"));
        // The feed reloads and the author's space opens on the new post.
        CallalixAdapter listed = (CallalixAdapter) ((RecyclerView) feed.requireView().findViewById(R.id.recyclerView)).getAdapter();
        // Matches the predicted aid against the feed adapter's items, so the reload has to include
        // the new post.
        Waits.until("the feed reloads", () -> listed.getFeedItems().stream().anyMatch(item -> item.getAid().equals(String.valueOf(aid))));
        // After saving, the feed opens the author's space under the tag SpaceFragment, passing the
        // author's nid as user_nid.
        SpaceFragment space = (SpaceFragment) feed.getChildFragmentManager().findFragmentByTag("SpaceFragment");
        assertEquals(me.getString("nid"), space.requireArguments().getString("user_nid"));
        Waits.until("the space shows the post", () -> "今天的晚霞".equals(firstPost(space)));
    }

    @Test
    public void aVideoPostTakesOneVideoAloneAndSavesItsUrl() throws Exception {
        CallalixFragment feed = (CallalixFragment) navFragment(activity);
        feed.requireView().findViewById(R.id.btnPost).performClick();
        Waits.idle();
        View form = shown(feed.getChildFragmentManager()).requireView();
        GridLayout previews = form.findViewById(R.id.gl_preview_container);
        // An image and a video in one pick are refused together: a toast, and no preview.
        ClipData mixed = ClipData.newRawUri("", file("c.png"));
        mixed.addItem(new ClipData.Item(file("clip.mp4")));
        Intent picked = new Intent();
        picked.setClipData(mixed);
        answer(pickFrom(form), picked);
        assertEquals("不能同时选择视频和图片", ShadowToast.getTextOfLatestToast());
        assertEquals(0, previews.getChildCount());
        // Two videos are refused as well; the same result intent is reused with new ClipData.
        ClipData twoVideos = ClipData.newRawUri("", file("clip.mp4"));
        twoVideos.addItem(new ClipData.Item(file("other.mp4")));
        picked.setClipData(twoVideos);
        answer(pickFrom(form), picked);
        assertEquals("只能选择一个视频", ShadowToast.getTextOfLatestToast());
        assertEquals(0, previews.getChildCount());

        // A single pick arrives as the intent's data and not as ClipData; one video is accepted.
        answer(pickFrom(form), new Intent().setData(file("clip.mp4")));
        assertEquals(1, previews.getChildCount());
        // With a video chosen, upload shows a toast, and the null check below proves that no
        // picker was started.
        form.findViewById(R.id.btn_upload).performClick();
        assertEquals("已选择视频，不能继续上传", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        int aid = nextAid();
        form.findViewById(R.id.btn_post).performClick();
        Waits.until("the post is saved", () -> feed.getChildFragmentManager().findFragmentByTag("PostFragment") == null);
        JSONObject post = show(aid);
        // A video post may have empty content.
        assertEquals("", post.getString("content"));
        assertEquals(0, post.getJSONArray("pics_big").length());
        // The stored video URL ends in a hex-named .mp4 under uploads, which shows that the clip
        // was uploaded before the save.
        assertTrue(post.getString("videos").matches(".*/uploads/[0-9a-f]+\\.mp4"));
    }

    @Test
    public void editingOwnPostFromTheSpaceLoadsItAndSavesItBack() throws Exception {
        String token = me.getString("access_token");
        // The post is made directly on the server, so the test starts from a stored post with one
        // picture and no UI.
        String picture = upload(token, write("d.png"));
        // aid "0" asks the server to create a new post; its reply carries the assigned aid.
        int aid = TestServer.call("dynamic", Map.of("act", "save", "aid", "0", "content", "旧的文字",
                "photos", picture, "access_token", token)).getJSONObject("data").getInt("aid");
        SpaceFragment space = openSpace();
        // edit needs a laid-out first row; openSpace has already waited for one.
        View form = edit(space);
        EditText text = form.findViewById(R.id.et_content);
        GridLayout previews = form.findViewById(R.id.gl_preview_container);
        // Edit mode loads the stored post asynchronously; one preview means its picture has
        // arrived.
        Waits.until("the post is loaded", () -> previews.getChildCount() == 1);
        assertEquals("旧的文字", text.getText().toString());

        text.setText("新的文字");
        form.findViewById(R.id.btn_post).performClick();
        Waits.until("the post is saved", () -> space.getChildFragmentManager().findFragmentByTag("PostFragment") == null);
        JSONObject post = show(aid);
        assertEquals("新的文字", post.getString("content"));
        assertEquals(1, post.getJSONArray("pics_big").length());
        // The picture already stored is sent back unchanged, so its uploads URL survives the edit.
        assertTrue(post.getJSONArray("pics_big").getString(0).contains("/uploads/"));
        Waits.until("the space reloads", () -> "新的文字".equals(firstPost(space)));
    }

    @Test
    public void editingAVideoPostKeepsItsVideo() throws Exception {
        String token = me.getString("access_token");
        String video = upload(token, write("e.mp4"));
        String cover = upload(token, write("e.png"));
        // Video fields go in as mp4, mp4_pic and video_time, but show returns them as videos,
        // video_pic and video_time.
        int aid = TestServer.call("dynamic", Map.of("act", "save", "aid", "0", "content", "视频", "mp4", video,
                "mp4_pic", cover, "video_time", "15", "access_token", token)).getJSONObject("data").getInt("aid");
        SpaceFragment space = openSpace();
        View form = edit(space);
        // The stored video appears as one preview in edit mode.
        Waits.until("the post is loaded", () -> ((GridLayout) form.findViewById(R.id.gl_preview_container)).getChildCount() == 1);

        ((EditText) form.findViewById(R.id.et_content)).setText("视频（改）");
        form.findViewById(R.id.btn_post).performClick();
        Waits.until("the post is saved", () -> space.getChildFragmentManager().findFragmentByTag("PostFragment") == null);
        JSONObject post = show(aid);
        assertEquals("视频（改）", post.getString("content"));
        // Editing only the text sends back the same video URL, cover and duration.
        assertEquals(video, post.getString("videos"));
        assertEquals(cover, post.getString("video_pic"));
        assertEquals("15", post.getString("video_time"));

        Waits.until("the space reloads", () -> "视频（改）".equals(firstPost(space)));
        // A second edit on the reloaded post checks the other branch: removing the video.
        View again = edit(space);
        GridLayout previews = again.findViewById(R.id.gl_preview_container);
        Waits.until("the post is loaded again", () -> previews.getChildCount() == 1);
        // Deleting the video's preview and saving clears both the video and its cover on the
        // server.
        previews.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        again.findViewById(R.id.btn_post).performClick();
        Waits.until("the post is saved again", () -> space.getChildFragmentManager().findFragmentByTag("PostFragment") == null);
        assertEquals("", show(aid).getString("videos"));
        assertEquals("", show(aid).getString("video_pic"));
    }

    @Test
    public void aFailedUploadLetsThePostBeSentAgain() throws Exception {
        CallalixFragment feed = (CallalixFragment) navFragment(activity);
        feed.requireView().findViewById(R.id.btnPost).performClick();
        Waits.idle();
        View form = shown(feed.getChildFragmentManager()).requireView();
        // The picture is chosen while the token is still valid; the token is replaced only
        // afterwards, so only the upload at send time fails.
        answer(pickFrom(form), new Intent().setData(file("f.png")));
        TestApp.prefs("user_info").edit().putString("access_token", "expired").commit();
        Button post = form.findViewById(R.id.btn_post);
        post.performClick();
        // The failure is reported through a toast, so the test waits for its text.
        Waits.until("the upload fails", () -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
        Waits.idle();
        // After a failure the button is enabled again and shows its default label, which is what
        // lets the user send again.
        assertTrue(post.isEnabled());
        assertEquals("发布", post.getText().toString());

        // Restoring the real token lets the same dialog retry with the picture it still holds.
        TestApp.prefs("user_info").edit().putString("access_token", me.getString("access_token")).commit();
        int aid = nextAid();
        post.performClick();
        Waits.until("the post is saved", () -> feed.getChildFragmentManager().findFragmentByTag("PostFragment") == null);
        // The retry uploads the picture and saves a post that holds it.
        assertEquals(1, show(aid).getJSONArray("pics_big").length());
    }

    /**
     * Shows the user's own space as a dialog on the activity and returns once its list has a first
     * row to read or edit.
     */
    private SpaceFragment openSpace() throws Exception {
        SpaceFragment space = SpaceFragment.newInstance(me.getString("nid"));
        space.show(activity.getSupportFragmentManager(), "SpaceFragment");
        // Waiting for a row also makes the edit helper's first-row lookup non-null.
        Waits.until("the space", () -> firstPost(space) != null);
        return space;
    }

    /** The text of the newest post the space lists, once it lists one. */
    private static String firstPost(SpaceFragment space) {
        // Returns null while the view is not built or row 0 is not laid out, so the function can
        // serve as a polling condition for Waits.until.
        RecyclerView.ViewHolder row = space.getView() == null ? null
                : ((RecyclerView) space.requireView().findViewById(R.id.rv_dynamics)).findViewHolderForAdapterPosition(0);
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.tv_content)).getText().toString();
    }

    /** The edit button of the space's newest post: the post dialog in edit mode. */
    private static View edit(SpaceFragment space) {
        ((RecyclerView) space.requireView().findViewById(R.id.rv_dynamics)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.btn_edit).performClick();
        // Lets the edit click's transaction run before the child manager is searched.
        Waits.idle();
        View form = shown(space.getChildFragmentManager()).requireView();
        // The title tells edit mode from the new-post mode checked in the feed test.
        assertEquals("编辑动态", ((TextView) form.findViewById(R.id.tv_toolbar_title)).getText().toString());
        return form;
    }

    /**
     * Finds the post dialog by its tag; returns null when none is attached to this manager.
     */
    private static PostFragment shown(FragmentManager fragments) {
        return (PostFragment) fragments.findFragmentByTag("PostFragment");
    }

    private Intent pickFrom(View form) {
        form.findViewById(R.id.btn_upload).performClick();
        // The upload button starts the picker for a result; taking it from the shadow also removes
        // it, so the next call sees only later requests.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        return pick;
    }

    private void answer(Intent pick, Intent picked) {
        // Robolectric routes the result to the component that started the request; idling runs the
        // handling and the preview updates.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        Waits.idle();
    }

    /** The aid the server gives the next post (it counts them). */
    private int nextAid() throws Exception {
        // The probe is a real post; its aid plus one is the aid of the next save, which holds only
        // if the server numbers posts in order and nothing else saves between the probe and that
        // save.
        JSONObject probe = TestServer.call("dynamic", Map.of("act", "save", "aid", "0", "content", "probe",
                "access_token", me.getString("access_token")));
        return probe.getJSONObject("data").getInt("aid") + 1;
    }

    /**
     * Reads a stored post by aid without a token and returns its info object.
     */
    static JSONObject show(int aid) throws Exception {
        return TestServer.call("dynamic", Map.of("act", "show", "aid", String.valueOf(aid)))
                .getJSONObject("data").getJSONObject("info");
    }
}
