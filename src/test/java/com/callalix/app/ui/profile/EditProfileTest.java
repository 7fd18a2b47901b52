/*
 * Covers EditProfileActivity, its avatar sheet and EditNicknameDialogFragment against the test
 * server, with a user signed in freshly for each test. server builds an act request from key and
 * value pairs, and myInfo reads the account back with the user's token. sheet searches fragment
 * managers in depth for the avatar sheet, and chooseFromAlbum uses it to answer the album request
 * with a file in the cache. The static helpers are package-visible, so other tests in the package
 * can call them.
 */
package com.callalix.app.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.common.AvatarOptionsBottomSheetFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

/** Editing one's own profile: EditProfileActivity, its avatar sheet and the nickname dialog. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    private JSONObject me;

    @Before
    public void signIn() {
        TestApp.newProcess();
        TestApp.agreePrivacy();
        me = TestApp.signedInUser("女");
    }

    /**
     * fields alternate key and value, such as "nid", "5", so an odd count throws when the key
     * without a value is read. The LinkedHashMap puts act first and keeps the given order.
     */
    static JSONObject server(String key, String act, String... fields) throws Exception {
        Map<String, String> map = new java.util.LinkedHashMap<>();
        map.put("act", act);
        for (int i = 0; i < fields.length; i += 2) {
            map.put(fields[i], fields[i + 1]);
        }
        return TestServer.call(key, map);
    }

    static JSONObject myInfo(JSONObject user) throws Exception {
        return server("xq", "myinfo", "access_token", user.getString("access_token")).getJSONObject("data");
    }

    /**
     * Depth-first search through child managers; returns the first avatar sheet found, or null
     * when none is attached anywhere below.
     */
    private static AvatarOptionsBottomSheetFragment sheet(FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments()) {
            AvatarOptionsBottomSheetFragment sheet = fragment instanceof AvatarOptionsBottomSheetFragment
                    ? (AvatarOptionsBottomSheetFragment) fragment : sheet(fragment.getChildFragmentManager());
            if (sheet != null) {
                return sheet;
            }
        }
        return null;
    }

    /** Picks "from the album" on the shown avatar sheet and answers with an image file. */
    static void chooseFromAlbum(FragmentActivity activity) throws Exception {
        AvatarOptionsBottomSheetFragment sheet = sheet(activity.getSupportFragmentManager());
        assertNotNull("the avatar sheet is shown", sheet);
        // The sheet's options live in its dialog, not in the fragment's view.
        sheet.getDialog().findViewById(R.id.tv_choose_from_album).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // The album option asks for content with ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        File image = new File(activity.getCacheDir(), "picked.jpg");
        // The file's bytes are plain text, not an image; the test relies only on its being
        // delivered and uploaded.
        Files.write(image.toPath(), "an image".getBytes("UTF-8"));
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    @Test
    public void editProfileLoadsTheAccountAndSavesTheBirthDate() throws Exception {
        // Setting the nickname on the server first lets the form's loading be seen through the
        // nickname field.
        server("xq", "save", "access_token", me.getString("access_token"), "nickname", "小雨");
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        EditText nickname = activity.findViewById(R.id.et_nickname);
        Waits.until("the account loaded", () -> nickname.getText().toString().equals("小雨"));
        // The account was signed up as 女, and the form checks the female button.
        assertEquals(R.id.rb_female, ((android.widget.RadioGroup) activity.findViewById(R.id.rg_gender)).getCheckedRadioButtonId());

        activity.findViewById(R.id.tv_birth).performClick();
        // The birth picker is the latest dialog shown.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.picker_year)).setValue(2);
        ((NumberPicker) picker.findViewById(R.id.picker_month)).setValue(4);
        // The assertion below pins year picker value 2 to twenty years before the current year and
        // month value 4 to May, with the day at 01.
        picker.findViewById(R.id.btn_confirm).performClick();
        int year = Calendar.getInstance().get(Calendar.YEAR) - 20;
        assertEquals(year + "-05-01", ((TextView) activity.findViewById(R.id.tv_birth)).getText().toString());

        String nid = me.getString("nid");
        // The save is asynchronous; the cached birth in user_info changes once the server has
        // answered.
        Waits.until("the birth date saved", () -> TestApp.prefs("user_info").getString("birth", "").equals(year + "-05-01"));
        // A second, newly signed-up user reads the profile, so the birth, age and sex are what
        // other users see.
        JSONObject seen = server("xq", "show", "access_token", TestServer.signUp().getString("access_token"), "nid", nid).getJSONObject("data");
        assertEquals(year + "-05-01", seen.getString("birth"));
        assertEquals("20", seen.getString("age"));
        assertEquals("女", seen.getString("sex"));
        // The activity marks a successful change with RESULT_OK.
        Waits.until("the result", () -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
    }

    @Test
    public void anExpiredTokenFillsTheFormFromTheCacheAndLeavingBeforeTheReplyDoesNotCrash() throws Exception {
        // With an invalid token the load fails, and the form falls back to the cached nickname.
        TestApp.prefs("user_info").edit().putString("nickname", "缓存的名字").putString("access_token", "expired").commit();
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        EditText nickname = activity.findViewById(R.id.et_nickname);
        Waits.until("the cached nickname", () -> nickname.getText().toString().equals("缓存的名字"));

        TestApp.prefs("user_info").edit().putString("access_token", me.getString("access_token")).remove("nickname").commit();
        // Destroyed before its request answers; the restored token lets the reply succeed and
        // write the nickname back.
        Robolectric.buildActivity(EditProfileActivity.class).create().destroy();
        Waits.until("the reply", () -> TestApp.prefs("user_info").contains("nickname"));
        // Gives callbacks from the late reply time to run on the destroyed activity; the test
        // passes if nothing throws.
        Thread.sleep(300);
        Waits.idle();
    }

    @Test
    public void aNewAvatarIsUploadedAndWaitsForReview() throws Exception {
        // The image permission is granted up front, so the album option goes straight to the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        Waits.idle();
        activity.findViewById(R.id.iv_avatar).performClick();
        Waits.idle();
        sheet(activity.getSupportFragmentManager()).getDialog().findViewById(R.id.tv_take_photo).performClick();
        // Taking a photo starts the camera with an output URI from the app's FileProvider.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("the camera writes through the app's FileProvider", "com.callalix.app.fileprovider", photo.getAuthority());
        // The camera is cancelled, and the album is used instead on the same sheet.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        chooseFromAlbum(activity);

        // After the upload, avatar_sh holds the pending avatar, and the server keeps it as
        // avatar_sh.
        Waits.until("the avatar sent for review", () -> !TestApp.prefs("user_info").getString("avatar_sh", "").isEmpty());
        String pending = TestApp.prefs("user_info").getString("avatar_sh", "");
        JSONObject info = myInfo(me);
        // The cached URL is the server's avatar_sh followed by a query string.
        assertTrue(pending, pending.startsWith(info.getString("avatar_sh") + "?"));
        assertTrue(info.getString("avatar_sh").contains("/uploads/"));
        // A new account has no approved avatar, and it stays empty until review.
        assertEquals("the old avatar stays until review", "", info.getString("avatar"));
    }

    @Test
    public void theNicknameDialogSavesAndRefusesAnEmptyName() throws Exception {
        // Any AppCompatActivity can host the dialog; this one is simple to build.
        AppCompatActivity host = Robolectric.buildActivity(AppointmentListActivity.class).setup().get();
        EditNicknameDialogFragment dialog = EditNicknameDialogFragment.newInstance("旧名字");
        String[] changed = new String[1];
        dialog.setOnNicknameChangedListener(name -> changed[0] = name);
        dialog.show(host.getSupportFragmentManager(), "nickname");
        Waits.idle();
        EditText input = dialog.getDialog().findViewById(R.id.et_nickname);
        assertEquals("旧名字", input.getText().toString());
        Button confirm = dialog.getDialog().findViewById(R.id.btn_confirm);

        // A name of only spaces is refused, and the dialog stays added.
        input.setText("   ");
        confirm.performClick();
        assertTrue(dialog.isAdded());

        input.setText("新名字");
        confirm.performClick();
        // The listener is called once the server accepts the name; prefs and the account are then
        // checked.
        Waits.until("the nickname saved", () -> "新名字".equals(changed[0]));
        assertEquals("新名字", TestApp.prefs("user_info").getString("nickname", ""));
        assertEquals("新名字", myInfo(me).getString("nickname"));
    }
}
