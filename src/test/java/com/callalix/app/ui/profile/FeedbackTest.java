/*
 * Checks the help screen and the feedback form for a user signed in by setUp in a new process. The
 * help screen must start FeedbackActivity from one row and show a ChatFragment from the other,
 * with a fixed to_nid and nickname. The form must refuse empty content and offer at most three
 * picked pictures. After a deletion it must bring the add tile back, and on submit it must send
 * only the pictures that remain. What arrived is read from the test server's log, using the stored
 * nid.
 */
package com.callalix.app.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.chat.ChatFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Help and feedback: written feedback with up to three pictures, and the online service's chat. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * The signed-in user's nid, used to find this user's feedback line in the server log.
     */
    private String nid;

    @Before
    public void setUp() throws Exception {
        TestApp.newProcess();
        nid = TestApp.signedInUser("男").getString("nid");
    }

    @Test
    public void helpOpensTheFeedbackFormAndTheServiceChat() {
        HelpAndFeedbackActivity help = Robolectric.buildActivity(HelpAndFeedbackActivity.class).setup().get();
        help.findViewById(R.id.layout_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(help).getNextStartedActivity().getComponent().getClassName());

        // AccountSecurityTest.shown clicks the online-service row and returns the fragment that
        // the click shows; its arguments carry the chat target.
        Fragment chat = AccountSecurityTest.shown(help, () -> help.findViewById(R.id.layout_online_service).performClick());
        assertTrue(chat instanceof ChatFragment);
        assertEquals("99999999", chat.requireArguments().getString("to_nid"));
        assertEquals("在线客服", chat.requireArguments().getString("nickname"));
    }

    @Test
    public void feedbackGoesWithAtMostThreePictures() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Submitting with no content only shows a toast; the activity stays open.
        feedback.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

        // READ_MEDIA_IMAGES is granted first, so the test expects each click on the add tile to
        // start an ACTION_PICK for result.
        shadowOf((Application) TestApp.context()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        LinearLayout images = feedback.findViewById(R.id.ll_image_container);
        // Each round answers the pick with its own small file in the cache dir, and the first byte
        // i makes the three files differ.
        for (int i = 1; i <= 3; i++) {
            images.findViewById(R.id.iv_add).performClick();
            Intent pick = shadowOf(feedback).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            File picture = new File(feedback.getCacheDir(), "picked" + i + ".jpg");
            Files.write(picture.toPath(), new byte[] {(byte) i, 1, 2, 3});
            shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        }
        // With three pictures, the container holds three thumbnails and no add tile, which caps
        // the pictures at three.
        assertEquals(3, images.getChildCount());
        assertNull("no more than three", images.findViewById(R.id.iv_add));

        // Deleting the middle picture leaves two thumbnails and puts the add tile back as the last
        // child, so the child count stays 3.
        images.getChildAt(1).findViewById(R.id.iv_delete).performClick();
        assertEquals(3, images.getChildCount());
        assertTrue(images.getChildAt(2).getId() == R.id.iv_add);

        ((EditText) feedback.findViewById(R.id.et_feedback_content)).setText("希望增加夜间模式");
        // A successful submit finishes the activity, so the test waits on isFinishing before
        // reading the toast.
        feedback.findViewById(R.id.btn_submit).performClick();
        Waits.until("the feedback is sent", feedback::isFinishing);
        assertEquals("反馈提交成功", ShadowToast.getTextOfLatestToast());
        // The matching line starts with "feedback from <nid>: <content>". Splitting it on
        // "/uploads/" gives one more piece than there are upload paths, so a line with two paths
        // splits into three pieces and passes.
        String received = TestServer.get().log().stream()
                .filter(line -> line.startsWith("feedback from " + nid + ": 希望增加夜间模式"))
                .findFirst().orElseThrow();
        assertEquals(received, 2, received.split("/uploads/").length - 1);
    }
}
