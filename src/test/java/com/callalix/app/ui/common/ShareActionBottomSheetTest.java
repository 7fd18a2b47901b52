/*
 * Checks the two actions of a user page's share sheet. Another user's profile is shown over
 * MainActivity and waited on until its nickname loads; openSheet then taps its more button and
 * fetches the sheet by tag. Copying the link closes the sheet, puts the user's share link on the
 * clipboard with the nid encoded by ShareUtils.base64_encode, and shows a toast. Sharing to WeChat
 * is judged only by the SDK's own log line.
 */
package com.callalix.app.ui.common;

import static com.callalix.app.ui.PeopleFixtures.click;
import static com.callalix.app.ui.PeopleFixtures.latestToast;
import static com.callalix.app.ui.PeopleFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.utils.ShareUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The share sheet of a user page: copy the link, share to WeChat through its SDK. The SDK's classes
 * carry no stack map frames, which the JVM needs; Robolectric instruments them (robolectric.properties)
 * and so adds them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActionBottomSheetTest {

    @Before
    public void start() {
        TestApp.newProcess();
        TestApp.agreePrivacy();
    }

    private static ShareActionBottomSheetFragment openSheet(UserProfileFragment profile) {
        // The sheet is looked up by tag in the profile's child manager on every call, so after
        // copying dismisses one sheet, a second call returns the newly shown one.
        click(profile.getView().findViewById(R.id.btn_more));
        return (ShareActionBottomSheetFragment) profile.getChildFragmentManager().findFragmentByTag("ShareBottomSheet");
    }

    @Test
    public void shareSheetCopiesTheLinkAndHandsWeChatTheShare() throws Exception {
        JSONObject other = user("被分享的人");
        TestApp.signedInUser("男");
        MainActivity activity = TestApp.launchMain().get();
        UserProfileFragment profile = UserProfileFragment.newInstance(other.getString("nid"));
        profile.show(activity.getSupportFragmentManager(), "UserProfile");
        // The view exists before the user's data loads, so the wait also needs the nickname.
        Waits.until("the profile", () -> profile.getView() != null && "被分享的人".equals(
                ((TextView) profile.getView().findViewById(R.id.tv_nickname)).getText().toString()));

        ShareActionBottomSheetFragment sheet = openSheet(profile);
        click(sheet.getView().findViewById(R.id.ll_copyurl));
        // Copying the link closes the sheet by itself.
        assertFalse(sheet.isAdded());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.callalix.net/u/?op=share&nid=" + ShareUtils.base64_encode(other.getString("nid")),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接已复制，可分享给好友", latestToast());

        // Clearing first keeps earlier log lines from satisfying the check below.
        ShadowLog.clear();
        View wechat = openSheet(profile).getView().findViewById(R.id.ll_wechat);
        click(wechat);
        // No WeChat app is installed here, so the SDK refuses the request it was handed.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .anyMatch(log -> log.msg.contains("sendReq failed")));
    }
}
