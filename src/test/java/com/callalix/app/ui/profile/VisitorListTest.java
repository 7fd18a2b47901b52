/*
 * Drives the visitor screen against the test server. The helpers sign up named users and record
 * profile views through xq show, and the tabs of VisitorListActivity are read through their page
 * fragments' RecyclerViews. The first test checks that repeat visits from one viewer merge into
 * one row with a count, and that a row opens that person's profile. The second asks the server
 * directly and expects no self-views, no visits from a deleted account, and a sign-in message for
 * an unknown token. Every visit is aimed at or made by me, which signIn creates anew before each
 * test.
 */
package com.callalix.app.ui.profile;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Visitors: the lists xq lookme / lookother make of the visits xq show records. */
@RunWith(RobolectricTestRunner.class)
public class VisitorListTest {

    /**
     * The female account signed in before each test, so the first tab's rows are the people who
     * looked at this account.
     */
    private JSONObject me;

    @Before
    public void signIn() {
        TestApp.newProcess();
        me = TestApp.signedInUser("女");
    }

    /**
     * Signs up a fresh account and sets its nickname with that account's own token, so rows can be
     * told apart by nickname. Returns the signUp JSON, whose access_token and nid the tests use.
     */
    private static JSONObject named(String nickname) throws Exception {
        JSONObject user = TestServer.signUp();
        EditProfileTest.server("xq", "save", "access_token", user.getString("access_token"), "nickname", nickname);
        return user;
    }

    /**
     * Records one visit: the viewer's token calls xq show on user's nid. Calling it twice for the
     * same pair counts as two visits, as the first test expects.
     */
    private static void look(JSONObject viewer, JSONObject user) throws Exception {
        EditProfileTest.server("xq", "show", "access_token", viewer.getString("access_token"), "nid", user.getString("nid"));
    }

    /** The list of a tab's VisitorListFragment, which the pager keeps under "f" and its position. */
    private static RecyclerView list(VisitorListActivity activity, String tab) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tab);
        // Returns null when the page fragment doesn't exist yet or has no view yet, so a wait that
        // polls before the pager builds the page sees null, not an exception.
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.recycler_view);
    }

    private static int rows(VisitorListActivity activity, String tab) {
        RecyclerView list = list(activity, tab);
        // -1 marks a list that doesn't exist yet, apart from an empty one, so a wait for an exact
        // count keeps polling. getChildCount counts laid-out rows, not adapter items.
        return list == null ? -1 : list.getChildCount();
    }

    private static String text(RecyclerView list, int row, int id) {
        // Assumes the row is laid out and holds a TextView with that id; otherwise the cast or the
        // call fails.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void bothTabsListThePeopleWithTheirVisits() throws Exception {
        JSONObject amy = named("阿美");
        JSONObject bo = named("阿波");
        // Amy looks twice and Bo once, so the first tab expects two rows, Amy's showing 访问2次 (two
        // visits); me looking at Bo fills the second tab with one row.
        look(amy, me);
        look(bo, me);
        look(amy, me);
        look(me, bo);

        VisitorListActivity activity = Robolectric.buildActivity(VisitorListActivity.class).setup().get();
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        Waits.until("who looked at me", () -> rows(activity, "f0") == 2);
        RecyclerView lookedAtMe = list(activity, "f0");
        assertEquals("阿美", text(lookedAtMe, 0, R.id.tv_nickname));
        assertEquals("访问2次", text(lookedAtMe, 0, R.id.tv_content));
        assertEquals("阿波", text(lookedAtMe, 1, R.id.tv_nickname));

        // Switching without animation makes the pager create page "f1", which the wait below polls
        // for.
        pager.setCurrentItem(1, false);
        Waits.until("whom I looked at", () -> rows(activity, "f1") == 1);
        RecyclerView iLookedAt = list(activity, "f1");
        assertEquals("阿波", text(iLookedAt, 0, R.id.tv_nickname));
        assertEquals("访问1次", text(iLookedAt, 0, R.id.tv_content));

        // A tap on Bo's row should open a UserProfile fragment; Waits.idle lets that transaction
        // commit before the lookup by tag.
        iLookedAt.getChildAt(0).performClick();
        Waits.idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("UserProfile");
        assertEquals(bo.getString("nid"), page.requireArguments().getString("user_nid"));
    }

    @Test
    public void visitListsLeaveOutOneselfAndDeletedAccounts() throws Exception {
        // Both visits below must vanish from lookme: one because the visitor is me, the other
        // because the visitor's account is deleted by member del before the list is asked for.
        JSONObject gone = named("已注销");
        look(gone, me);
        look(me, me);
        EditProfileTest.server("member", "del", "access_token", gone.getString("access_token"));
        JSONArray list = EditProfileTest.server("xq", "lookme", "access_token", me.getString("access_token")).getJSONArray("data");
        assertEquals(0, list.length());
        // lookother with a token no account holds answers with a msg, 请先登录 (please log in first),
        // instead of data.
        assertEquals("请先登录", EditProfileTest.server("xq", "lookother", "access_token", "unknown").getString("msg"));
    }
}
