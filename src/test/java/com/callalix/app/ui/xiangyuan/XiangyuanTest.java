/*
 * One Robolectric test drives the matching tab end to end. It creates members on the stub server,
 * navigates MainActivity to navigation_xiangyuan and waits for the ViewPager2 of member cards to
 * hold a first page of ten. Through the follow button and the report/block dialog it follows,
 * blacklists and hides card users, checking toasts and the server's recommendation list. It then
 * checks that floating chat, card background and heat open child fragments of the tab fragment,
 * carrying the current card's user. Last, it moves near the end of the page so that more members
 * load.
 */
package com.callalix.app.ui.xiangyuan;

import static com.callalix.app.ui.PeopleFixtures.call;
import static com.callalix.app.ui.PeopleFixtures.click;
import static com.callalix.app.ui.PeopleFixtures.clickUntil;
import static com.callalix.app.ui.PeopleFixtures.handedOver;
import static com.callalix.app.ui.PeopleFixtures.latestToast;
import static com.callalix.app.ui.PeopleFixtures.page;
import static com.callalix.app.ui.PeopleFixtures.row;
import static com.callalix.app.ui.PeopleFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.chat.ChatFragment;
import com.callalix.app.ui.common.HeatBottomSheetFragment;
import com.callalix.app.ui.common.ReportActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The matching tab: member cards page by page, follow, chat, the user page, the report/block dialog, heat. */
@RunWith(RobolectricTestRunner.class)
public class XiangyuanTest {

    @Before
    public void start() {
        TestApp.newProcess();
        TestApp.agreePrivacy();
    }

    private static String nickname(View card) {
        return ((TextView) card.findViewById(R.id.tv_nickname)).getText().toString();
    }

    @Test
    public void matchingTabShowsMembersPageByPageAndActsOnThem() throws Exception {
        // Twelve fillers plus the two named users, all created before the viewer, give more than
        // one page of ten. Because recommendations come newest first, the newest user is card 0
        // and the older one card 1.
        for (int i = 0; i < 12; i++) {
            user("会员" + i);
        }
        JSONObject older = user("较早的会员");
        JSONObject newer = user("最新的会员");
        JSONObject me = TestApp.signedInUser("男");
        MainActivity activity = TestApp.launchMain().get();
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.navigation_xiangyuan);
        Waits.idle();
        ViewPager2 pager = activity.findViewById(R.id.viewpager_members);
        // Ten is the first page's size; the later wait at item 8 expects the count to grow past
        // it.
        Waits.until("the first page", () -> pager.getAdapter() != null && pager.getAdapter().getItemCount() == 10);
        // ViewPager2's first child is its internal RecyclerView, from which row reads the card
        // views.
        RecyclerView cards = (RecyclerView) pager.getChildAt(0);
        View card = row(cards, 0);
        assertEquals("最新的会员", nickname(card));
        assertEquals("仙侣号:" + newer.getString("nid"), ((TextView) card.findViewById(R.id.tv_callalix_id)).getText());

        clickUntil(card.findViewById(R.id.btn_follow), "follow", () -> "关注成功".equals(latestToast()));
        assertEquals("1", page(me, newer).getString("isGz"));
        // After a follow, the activity's floating follow icon must have been created from love_on.
        assertEquals(R.drawable.love_on, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.floating_follow)).getDrawable()).getCreatedFromResId());

        click(card.findViewById(R.id.tv_report_block));
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickUntil(dialog.findViewById(R.id.btn_blacklist), "block", () -> "已经将对方加入黑名单".equals(latestToast()));
        // Blacklisting closes the dialog it was chosen in.
        assertFalse(dialog.isShowing());

        // Moving without animation makes card 1, the older user, current; the floating chat button
        // below acts on it.
        pager.setCurrentItem(1, false);
        View second = row(cards, 1);
        assertEquals("较早的会员", nickname(second));
        click(second.findViewById(R.id.tv_report_block));
        clickUntil(ShadowDialog.getLatestDialog().findViewById(R.id.btn_block), "hide", () -> "已设置不看该用户内容".equals(latestToast()));
        // After one user was blacklisted and the other hidden, neither may appear in the viewer's
        // recommendations.
        JSONArray members = call("member", "act", "tuijian", "access_token", me.getString("access_token")).getJSONArray("data");
        for (int i = 0; i < members.length(); i++) {
            String nid = members.getJSONObject(i).getString("nid");
            assertFalse(nid.equals(newer.getString("nid")) || nid.equals(older.getString("nid")));
        }

        click(second.findViewById(R.id.tv_report_block));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_report));
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(older.getString("nid"), report.getStringExtra("user_nid"));

        // The tab fragment is the nav host's primary navigation fragment. Its child fragment
        // manager holds the chat, profile and heat dialogs opened from cards.
        Fragment tab = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        activity.findViewById(R.id.floating_chat_icon).performClick();
        ChatFragment chat = handedOver(tab.getChildFragmentManager(), "ChatDialog", ChatFragment.class);
        assertEquals(older.getString("nid"), chat.getArguments().getString("to_nid"));
        assertEquals("较早的会员", chat.getArguments().getString("nickname"));
        assertEquals("user", chat.getArguments().getString("from"));

        second.findViewById(R.id.iv_background).performClick();
        UserProfileFragment profile = handedOver(tab.getChildFragmentManager(), "UserProfileDialog", UserProfileFragment.class);
        assertEquals(older.getString("nid"), profile.getArguments().getString("user_nid"));

        second.findViewById(R.id.layout_heat).performClick();
        HeatBottomSheetFragment heat = handedOver(tab.getChildFragmentManager(), "HeatBottomSheet", HeatBottomSheetFragment.class);
        // Heat opened from a member card has no post, so aid is "0" and only the author nid names
        // the user.
        assertEquals("0", heat.getArguments().getString("aid"));
        assertEquals(older.getString("nid"), heat.getArguments().getString("postAuthorNid"));

        // Jumping to item 8 of 10 is expected to load the next page, so the adapter count must
        // grow past ten.
        pager.setCurrentItem(8, false);
        Waits.until("the second page", () -> pager.getAdapter().getItemCount() > 10);
    }
}
