/*
 * Robolectric tests that show UserProfileFragment as a dialog over MainActivity for users made
 * through PeopleFixtures. They check what the page renders from the stub server's profile data and
 * what its buttons start. Each test first signs in a viewer and then calls open. open launches
 * MainActivity once per test and waits until the nickname view matches the opened user.
 * Server-changing clicks go through clickUntil with a condition on latestToast, and the stored
 * result is then read back with call or page, so both the UI and the server state are asserted.
 */
package com.callalix.app.ui.xiangyuan;

import static com.callalix.app.ui.PeopleFixtures.call;
import static com.callalix.app.ui.PeopleFixtures.clickUntil;
import static com.callalix.app.ui.PeopleFixtures.handedOver;
import static com.callalix.app.ui.PeopleFixtures.latestToast;
import static com.callalix.app.ui.PeopleFixtures.page;
import static com.callalix.app.ui.PeopleFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.chat.ChatFragment;
import com.callalix.app.ui.common.HeatBottomSheetFragment;
import com.callalix.app.ui.common.ReportActivity;
import com.callalix.app.ui.common.ShareActionBottomSheetFragment;
import com.callalix.app.ui.profile.EditProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A user's page: the profile from xq show, follow, chat, share sheet, heat, report/block; one's own page edits. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    /**
     * Starts null and is filled by the first open in a test, so later opens in the same test reuse
     * the same activity. JUnit builds a new test instance per test, so each test launches its own.
     * The report and edit tests read started intents from its shadow.
     */
    private MainActivity activity;

    @Before
    public void start() {
        TestApp.newProcess();
        TestApp.agreePrivacy();
    }

    /**
     * Shows the fragment for the user's nid and blocks until its view exists and tv_nickname
     * equals the user's nickname. A user JSON without a nickname makes optString return "", so the
     * wait would then need an empty nickname view. This is why the own-page test copies the
     * nickname in first.
     */
    private UserProfileFragment open(JSONObject user) throws Exception {
        if (activity == null) {
            activity = TestApp.launchMain().get();
        }
        UserProfileFragment profile = UserProfileFragment.newInstance(user.getString("nid"));
        profile.show(activity.getSupportFragmentManager(), "UserProfile");
        Waits.until("the profile", () -> profile.getView() != null
                && text(profile.getView(), R.id.tv_nickname).equals(user.optString("nickname")));
        return profile;
    }

    /**
     * Throws a NullPointerException or ClassCastException if the id is absent under root or is not
     * a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void userPageShowsTheProfileFollowsChatsSharesAndHeats() throws Exception {
        JSONObject other = user("资料会员");
        // Each expected string below follows from these saved fields: age 28 gives "28岁", tall 170
        // gives "170cm", and birth year 1990 gives the horse sign. province_jg plus city_jg make
        // the native-place label, and province, city and area make the current location. The basic
        // info line joins location, age, zhiye and height with " · ".
        call("xq", "act", "save", "access_token", other.getString("access_token"), "age", "28", "tall", "170",
                "birth", "1990-05-01", "province_jg", "浙江", "city_jg", "杭州", "zhiye", "教师",
                "province", "北京市", "city", "北京市", "area", "朝阳区");
        // The viewer is signed in after the other user is saved, so the profile is seen as
        // somebody else's page.
        JSONObject me = TestApp.signedInUser("男");
        UserProfileFragment profile = open(other);
        View view = profile.getView();
        assertEquals("28岁", text(view, R.id.tv_age));
        assertEquals("170cm", text(view, R.id.tv_height));
        assertEquals("属马", text(view, R.id.tv_shuxiang));
        assertEquals("浙江杭州人", text(view, R.id.tv_location_label));
        assertEquals("现居北京市朝阳区", text(view, R.id.tv_location));
        assertEquals("北京市朝阳区 · 28岁 · 教师 · 170cm", text(view, R.id.tv_basic_info));
        assertEquals("仙侣号:" + other.getString("nid"), text(view, R.id.tv_callalix_id));
        // The follow button's label is read from its android.R.id.text1 child, not from the button
        // itself.
        assertEquals("关注", text(view.findViewById(R.id.btn_follow), android.R.id.text1));

        clickUntil(view.findViewById(R.id.btn_follow), "follow", () -> "关注成功".equals(latestToast()));
        assertEquals("已关注", text(view.findViewById(R.id.btn_follow), android.R.id.text1));
        // page(viewer, subject) shows isGz from the viewer's side. Reading the subject's own page
        // shows the follower count has become "1".
        assertEquals("1", page(me, other).getString("isGz"));
        assertEquals("1", page(other, other).getString("bgz_count"));

        view.findViewById(R.id.btn_chat).performClick();
        // The chat dialog is a child of the profile fragment, not of the activity, and carries the
        // target nid and from="user".
        ChatFragment chat = handedOver(profile.getChildFragmentManager(), "ChatDialog", ChatFragment.class);
        assertEquals(other.getString("nid"), chat.getArguments().getString("to_nid"));
        assertEquals("user", chat.getArguments().getString("from"));

        view.findViewById(R.id.btn_more).performClick();
        // The share sheet is looked up directly by tag, so pending fragment transactions must run
        // first. It is dismissed before the heat click.
        Waits.idle();
        ShareActionBottomSheetFragment share = (ShareActionBottomSheetFragment)
                profile.getChildFragmentManager().findFragmentByTag("ShareBottomSheet");
        assertNotNull(share);
        share.dismiss();

        view.findViewById(R.id.layout_heat).performClick();
        HeatBottomSheetFragment heat = handedOver(profile.getChildFragmentManager(), "HeatBottomSheet",
                HeatBottomSheetFragment.class);
        assertEquals(other.getString("nid"), heat.getArguments().getString("postAuthorNid"));
    }

    @Test
    public void reportBlockRowHidesBlocksAndReportsTheUser() throws Exception {
        JSONObject other = user("被举报的人");
        JSONObject me = TestApp.signedInUser("男");
        View row = open(other).getView().findViewById(R.id.tv_report_block);

        row.performClick();
        clickUntil(ShadowDialog.getLatestDialog().findViewById(R.id.btn_block), "hide",
                () -> "已屏蔽该用户".equals(latestToast()));
        // Hiding the user is checked on the server: the viewer's recommendation list must no
        // longer contain them.
        JSONArray members = call("member", "act", "tuijian", "access_token", me.getString("access_token")).getJSONArray("data");
        for (int i = 0; i < members.length(); i++) {
            assertNotEquals(other.getString("nid"), members.getJSONObject(i).getString("nid"));
        }

        row.performClick();
        clickUntil(ShadowDialog.getLatestDialog().findViewById(R.id.btn_blacklist), "block",
                () -> "已拉黑该用户".equals(latestToast()));
        JSONArray blocked = call("friend", "act", "list_block", "access_token", me.getString("access_token")).getJSONArray("data");
        // Only row 0 is checked, which relies on the freshly signed-in viewer having no earlier
        // blocks.
        assertEquals(other.getString("nid"), blocked.getJSONObject(0).getString("blocked_id"));

        row.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_report).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(other.getString("nid"), report.getStringExtra("user_nid"));

        // Replacing the stored token with one the server does not know makes the next blacklist
        // request fail with the generic failure toast. commit writes the change synchronously
        // before the click.
        TestApp.prefs("user_info").edit().putString("access_token", "expired").commit();
        row.performClick();
        clickUntil(ShadowDialog.getLatestDialog().findViewById(R.id.btn_blacklist), "refused block",
                () -> "操作失败".equals(latestToast()));
    }

    @Test
    public void onesOwnPageHasNoFollowButtonAndOpensTheEditor() throws Exception {
        JSONObject me = TestApp.signedInUser("女");
        // open waits for the nickname view to equal me's nickname, so the nickname is first copied
        // into me from xq show.
        me.put("nickname", call("xq", "act", "show", "access_token", me.getString("access_token"),
                "nid", me.getString("nid")).getJSONObject("data").getString("nickname"));
        View view = open(me).getView();
        // On one's own page the follow button is GONE, and the chat button starts
        // EditProfileActivity instead of a chat.
        assertEquals(View.GONE, view.findViewById(R.id.btn_follow).getVisibility());
        view.findViewById(R.id.btn_chat).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
    }
}
