/*
 * Covers real-name verification for a user signed in by setUp, with the camera permission granted.
 * The ID number is checked locally first, then by the server. Passing opens an authorisation
 * dialog and then a face dialog whose preview surface the test creates by hand. Face detection is
 * triggered through the activity's faceRecognitionHelper, and the countdown and photo timers run
 * by advancing the main looper. The review state is read from the server's myinfo verify field.
 * The tests cover success, a refused upload, a camera without face detection and the failure
 * screen.
 */
package com.callalix.app.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.utils.FaceRecognitionHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** The identity check: name and ID number, the server's check, the authorisation, the face photos. */
@RunWith(RobolectricTestRunner.class)
public class VerifyIdentityTest {

    /** A number with a real birth date and the right check character. */
    private static final String ID_NUMBER = "11010519491231002X";

    /**
     * The signed-in user's JSON; its access_token and nid are used for server reads and log
     * matching.
     */
    private JSONObject session;
    private VerifyIdentityActivity verify;

    @Before
    public void setUp() {
        TestApp.newProcess();
        session = TestApp.signedInUser("女");
        shadowOf((Application) TestApp.context()).grantPermissions(Manifest.permission.CAMERA);
        verify = Robolectric.buildActivity(VerifyIdentityActivity.class).setup().get();
    }

    /**
     * Fills both fields and ticks the agreement. The next button must then be enabled, which is a
     * precondition for the click.
     */
    private void enter(String name, String idNumber) {
        ((EditText) verify.findViewById(R.id.et_name)).setText(name);
        ((EditText) verify.findViewById(R.id.et_id_card)).setText(idNumber);
        ((CheckBox) verify.findViewById(R.id.cb_agree)).setChecked(true);
        assertTrue(verify.findViewById(R.id.btn_next).isEnabled());
        verify.findViewById(R.id.btn_next).performClick();
    }

    /**
     * Reads myinfo's verify field: "0" before anything is submitted, "2" once the photos are sent.
     */
    private String verifyState() throws Exception {
        return TestServer.call("xq", Map.of("act", "myinfo", "access_token", session.getString("access_token")))
                .getJSONObject("data").getString("verify");
    }

    /** Agrees to the face step and hands the preview its surface, as the window would. */
    private Dialog openFaceStep() {
        // Waits for the authorisation dialog, then agrees to it; the dialog shown after that is
        // the face step.
        Waits.until("the authorisation", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
        Dialog face = ShadowDialog.getLatestDialog();
        SurfaceView preview = (SurfaceView) ((FrameLayout) face.findViewById(R.id.camera_preview)).getChildAt(0);
        // Idles first so the preview's surface callbacks are registered. Each callback is then
        // given surfaceCreated, since no real window creates the surface.
        ShadowLooper.idleMainLooper();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return face;
    }

    /** The device's front camera; faces is how many faces it can detect at once. */
    private static void frontCamera(int faces) {
        // Registers camera 0 as front-facing and sets max-num-detected-faces-hw on its parameters.
        // The tests pass 5 for a camera that can detect faces and 0 for one that cannot.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        camera.getParameters().set("max-num-detected-faces-hw", faces);
        camera.release();
    }

    @Test
    public void aWrongIdNumberIsRefusedBeforeTheServer() throws Exception {
        // This number differs from ID_NUMBER only in its last character, and it must fail locally:
        // a toast, no dialog, the button still enabled, and server state "0".
        enter("张三", "110105194912310021");
        assertEquals("请输入正确的身份证号码", ShadowToast.getTextOfLatestToast());
        Waits.idle();
        assertNull("no authorisation without a valid number", ShadowDialog.getLatestDialog());
        assertTrue(verify.findViewById(R.id.btn_next).isEnabled());
        assertEquals("0", verifyState());
    }

    @Test
    public void identityAndThreeFacePhotosGoToReview() throws Exception {
        frontCamera(5);
        enter("张三", ID_NUMBER);
        Dialog face = openFaceStep();
        TextView hint = face.findViewById(R.id.tv_face_hint);
        assertEquals("请将脸部移入圆框内", hint.getText().toString());

        // Reads the private faceRecognitionHelper by reflection and reports one face to it, as the
        // camera would.
        FaceRecognitionHelper helper = ReflectionHelpers.getField(verify, "faceRecognitionHelper");
        helper.onFaceDetection(new Camera.Face[] {new Camera.Face()}, null);
        assertEquals("请保持不动", hint.getText().toString());
        // After one second the countdown shows "4". After five more seconds the first photo is
        // taken and the hint asks for a blink. After another five the activity finishes with
        // RESULT_OK and opens VerifySuccessActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("4", ((TextView) face.findViewById(R.id.tv_countdown)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("the first photo is taken", "请眨眨眼睛", hint.getText().toString());
        assertFalse(verify.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        Intent next = shadowOf(verify).getNextStartedActivity();
        assertEquals(VerifySuccessActivity.class.getName(), next.getComponent().getClassName());

        String nid = session.getString("nid");
        // Uploads are asynchronous, so the test waits for the log line "verify photo 3 of <nid>"
        // before expecting state "2".
        Waits.until("three photos", () -> TestServer.get().log().contains("verify photo 3 of " + nid));
        assertEquals("2", verifyState());
    }

    @Test
    public void refusedFacePhotosOpenTheFailureScreen() throws Exception {
        frontCamera(5);
        enter("张三", ID_NUMBER);
        Dialog face = openFaceStep();
        // The token is expired after the face dialog opens, so the upload is refused. The activity
        // must then close the dialog, finish with RESULT_CANCELED and pass the server's message to
        // VerifyFailActivity as verify_bz. The state stays "0".
        TestApp.prefs("user_info").edit().putString("access_token", "expired").commit();
        FaceRecognitionHelper helper = ReflectionHelpers.getField(verify, "faceRecognitionHelper");
        helper.onFaceDetection(new Camera.Face[] {new Camera.Face()}, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Waits.until("the refusal", () -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertTrue(verify.isFinishing());
        assertFalse(face.isShowing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(verify).getResultCode());
        Intent next = shadowOf(verify).getNextStartedActivity();
        assertEquals(VerifyFailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("请先登录", next.getStringExtra("verify_bz"));
        assertEquals("0", verifyState());
    }

    @Test
    public void aCameraWithoutFaceDetectionCannotVerify() {
        // With 0 detectable faces the face step shows a toast but leaves its dialog open, and next
        // stays enabled.
        frontCamera(0);
        enter("张三", ID_NUMBER);
        Dialog face = openFaceStep();
        assertEquals("当前设备不支持人脸检测，无法认证", ShadowToast.getTextOfLatestToast());
        assertTrue("the user may cancel it", face.isShowing());
        assertTrue(verify.findViewById(R.id.btn_next).isEnabled());
    }

    @Test
    public void theServerChecksTheIdentityItself() throws Exception {
        // Calls member verify directly: a malformed number is refused with a message, and
        // ID_NUMBER returns success 1. The state stays "0", because the server check alone does
        // not submit anything for review.
        String token = session.getString("access_token");
        JSONObject wrong = TestServer.call("member", Map.of("act", "verify", "access_token", token,
                "realname", "张三", "idcard", "110105194902301234"));
        assertEquals("身份证号码不正确", wrong.getString("msg"));
        JSONObject ok = TestServer.call("member", Map.of("act", "verify", "access_token", token,
                "realname", "张三", "idcard", ID_NUMBER));
        assertEquals(1, ok.getInt("success"));
        assertEquals("0", verifyState());
    }

    @Test
    public void aFailedCheckShowsTheReasonAndOffersARetry() {
        // Builds the failure screen with its own verify_bz. It must show the reason after "原因：",
        // and retry must open VerifyIdentityActivity and finish the failure screen.
        VerifyFailActivity fail = Robolectric.buildActivity(VerifyFailActivity.class,
                new Intent(TestApp.context(), VerifyFailActivity.class).putExtra("verify_bz", "照片不清晰")).setup().get();
        assertEquals("原因：照片不清晰", ((TextView) fail.findViewById(R.id.tv_fail_message)).getText().toString());
        fail.findViewById(R.id.btn_retry).performClick();
        assertEquals(VerifyIdentityActivity.class.getName(),
                shadowOf(fail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fail.isFinishing());
        // The activity built in setUp is left running by this test.
        assertFalse(verify.isFinishing());
    }
}
