/*
 * Drives each action of the user action sheet opened from a user's space and checks the result on
 * the server. space shows a SpaceFragment and waits until its nickname has loaded, sheet taps more
 * and returns the sheet's view, and recommended scans the viewer's tuijian member list for a
 * user's nid. The test sets activity and me itself before any helper runs, since space and
 * recommended read them. Remarking goes through a dialog and is read back with page. Blocking and
 * hiding each take the user off the recommended list, and hiding also closes the space.
 */
package com.callalix.app.ui.common;

import static com.callalix.app.ui.PeopleFixtures.call;
import static com.callalix.app.ui.PeopleFixtures.click;
import static com.callalix.app.ui.PeopleFixtures.clickUntil;
import static com.callalix.app.ui.PeopleFixtures.latestToast;
import static com.callalix.app.ui.PeopleFixtures.page;
import static com.callalix.app.ui.PeopleFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.member.SpaceFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The user action sheet of a space: remark (member bz), block (friend blocked), hide content (no_look). */
@RunWith(RobolectricTestRunner.class)
public class UserActionBottomSheetTest {

    /**
     * These are assigned in the test, not in start, so they stay null until
     * sheetRemarksBlocksAndHidesTheUser sets them.
     */
    private MainActivity activity;
    private JSONObject me;

    @Before
    public void start() {
        TestApp.newProcess();
        TestApp.agreePrivacy();
    }

    private SpaceFragment space(JSONObject user) throws Exception {
        SpaceFragment space = SpaceFragment.newInstance(user.getString("nid"));
        space.show(activity.getSupportFragmentManager(), "SpaceFragment");
        String nickname = user.getString("nickname");
        Waits.until("the space", () -> space.getView() != null && nickname.equals(
                ((TextView) space.getView().findViewById(R.id.tv_nickname)).getText().toString()));
        return space;
    }

    /**
     * Each call taps more again and returns whichever sheet holds the tag at that moment.
     */
    private static View sheet(SpaceFragment space) {
        click(space.getView().findViewById(R.id.btn_more));
        UserActionBottomSheetFragment sheet = (UserActionBottomSheetFragment)
                space.getChildFragmentManager().findFragmentByTag("UserActionBottomSheet");
        return sheet.getView();
    }

    private boolean recommended(JSONObject user) throws Exception {
        // Returns true on the first nid match, and false for an empty list or when nothing
        // matches.
        JSONArray members = call("member", "act", "tuijian", "access_token", me.getString("access_token"))
                .getJSONArray("data");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("nid").equals(user.getString("nid"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sheetRemarksBlocksAndHidesTheUser() throws Exception {
        JSONObject blocked = user("要拉黑的人");
        JSONObject hidden = user("不看的人");
        me = TestApp.signedInUser("男");
        activity = TestApp.launchMain().get();
        SpaceFragment space = space(blocked);
        View view = sheet(space);
        assertEquals("仙侣号:" + blocked.getString("nid"), ((TextView) view.findViewById(R.id.tv_user_id)).getText());

        click(view.findViewById(R.id.ll_remark));
        AlertDialog remark = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // An empty remark is refused with a toast, and the same dialog then takes the text.
        click(remark.findViewById(R.id.btn_confirm));
        assertEquals("请输入备注名称", latestToast());
        ((EditText) remark.findViewById(R.id.et_remark_input)).setText("老同学");
        clickUntil(remark.findViewById(R.id.btn_confirm), "remark", () -> "备注成功".equals(latestToast()));
        assertFalse(remark.isShowing());
        assertEquals("老同学", page(me, blocked).getString("bz"));

        // The check runs both before and after the block, so the user's drop from the list is due
        // to the block.
        assertTrue(recommended(blocked));
        clickUntil(sheet(space).findViewById(R.id.ll_block), "block", () -> "已经将对方加入黑名单".equals(latestToast()));
        assertFalse(recommended(blocked));
        // Closed before the second space is shown under the same tag.
        space.dismiss();

        SpaceFragment hiddenSpace = space(hidden);
        assertTrue(recommended(hidden));
        clickUntil(sheet(hiddenSpace).findViewById(R.id.switch_not_show_content), "hide",
                () -> "设置成功".equals(latestToast()));
        // Hiding content also closes the space; idling lets that dismissal run before isAdded is
        // read.
        Waits.idle();
        assertFalse(hiddenSpace.isAdded());
        assertFalse(recommended(hidden));
    }
}
