/*
 * Robolectric tests of the follow and follower list screens, run against the server through the
 * PeopleFixtures helpers. Each test first builds its users and follow relations on the server,
 * then launches a list activity and waits for its RecyclerView to fill. Only then does it click
 * row buttons. Results are checked on screen (row text, toasts, item counts) and on the server, by
 * reading a user's page with PeopleFixtures.page. The signed-in user is set up before any activity
 * is built, and the list screens run after it.
 */
package com.callalix.app.ui.follow;

import static com.callalix.app.ui.PeopleFixtures.call;
import static com.callalix.app.ui.PeopleFixtures.click;
import static com.callalix.app.ui.PeopleFixtures.latestToast;
import static com.callalix.app.ui.PeopleFixtures.page;
import static com.callalix.app.ui.PeopleFixtures.row;
import static com.callalix.app.ui.PeopleFixtures.user;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The follow lists: whom I follow (unfollow), who follows me (follow back), opening a user. */
@RunWith(RobolectricTestRunner.class)
public class FollowListTest {

    /**
     * Runs before each test, so every test starts from a new process with the privacy agreement
     * already accepted.
     */
    @Before
    public void start() {
        TestApp.newProcess();
        TestApp.agreePrivacy();
    }

    /**
     * Makes `who` follow `whom` through the server's guanzhu action, using who's access token and
     * whom's nid. It bypasses the UI, so the lists show the relation on their first load.
     */
    private static void follow(JSONObject who, JSONObject whom) throws Exception {
        call("dynamic", "act", "guanzhu", "access_token", who.getString("access_token"), "to_nid", whom.getString("nid"));
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String name(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Follows are made first, then second, and the test expects row 0 to be `first`. The fan
     * follows me, so the follower list should have exactly one row.
     */
    @Test
    public void followListUnfollowsAndFollowerListFollowsBack() throws Exception {
        JSONObject first = user("先关注的人");
        JSONObject second = user("后关注的人");
        JSONObject fan = user("我的粉丝");
        JSONObject me = TestApp.signedInUser("女");
        follow(me, first);
        follow(me, second);
        follow(fan, me);

        // setup() runs the activity through resume. The test then waits for the item count,
        // because the list only fills after the load returns.
        FollowListActivity follows = Robolectric.buildActivity(FollowListActivity.class).setup().get();
        RecyclerView list = follows.findViewById(R.id.rv_follow_list);
        Waits.until("follows", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("先关注的人", name(row(list, 0), R.id.tv_nickname_followed));
        // The toast naming the unfollowed user shows that the server call came back, and only then
        // are the counts and server state checked.
        row(list, 0).findViewById(R.id.btn_unfollow).performClick();
        Waits.until("unfollow", () -> ("已取消关注 先关注的人").equals(latestToast()));
        assertEquals(1, list.getAdapter().getItemCount());
        // On the server, me no longer follows first (isGz "0"), and my follow count gz_count drops
        // from 2 to 1.
        assertEquals("0", page(me, first).getString("isGz"));
        assertEquals("1", page(me, me).getString("gz_count"));
        // After the removal, row 0 holds second. Tapping its nickname opens UserProfileFragment,
        // tagged UserProfile, with second's nid as the user_nid argument.
        click(row(list, 0).findViewById(R.id.tv_nickname_followed));
        UserProfileFragment profile = (UserProfileFragment) follows.getSupportFragmentManager().findFragmentByTag("UserProfile");
        assertEquals(second.getString("nid"), profile.getArguments().getString("user_nid"));

        FollowerListActivity fans = Robolectric.buildActivity(FollowerListActivity.class).setup().get();
        RecyclerView fanList = fans.findViewById(R.id.rv_follower_list);
        Waits.until("fans", () -> fanList.getAdapter().getItemCount() == 1);
        assertEquals("我的粉丝", name(row(fanList, 0), R.id.tv_nickname_follower));
        // Following back is confirmed by a toast naming the fan, after which the server shows me
        // following fan (isGz "1").
        row(fanList, 0).findViewById(R.id.btn_follow).performClick();
        Waits.until("follow back", () -> ("已关注 我的粉丝").equals(latestToast()));
        assertEquals("1", page(me, fan).getString("isGz"));
    }

    /**
     * Both unfollow clicks happen before either request can finish, on rows 0 and 1 as they stand
     * at that moment. The only survivor must be the row that was at position 2, which checks that
     * each removal takes the clicked user and not a position that shifted.
     */
    @Test
    public void unfollowingTwoRowsQuicklyRemovesThoseTwo() throws Exception {
        JSONObject me = TestApp.signedInUser("女");
        follow(me, user("甲"));
        follow(me, user("乙"));
        follow(me, user("丙"));
        FollowListActivity follows = Robolectric.buildActivity(FollowListActivity.class).setup().get();
        RecyclerView list = follows.findViewById(R.id.rv_follow_list);
        Waits.until("follows", () -> list.getAdapter().getItemCount() == 3);

        // The name is read before any click because the row positions change once rows are
        // removed.
        String kept = name(row(list, 2), R.id.tv_nickname_followed);
        row(list, 0).findViewById(R.id.btn_unfollow).performClick();
        row(list, 1).findViewById(R.id.btn_unfollow).performClick();
        Waits.until("both unfollows", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(kept, name(row(list, 0), R.id.tv_nickname_followed));
    }

    /**
     * A signed-in user with no followers: the follower screen shows the no-data text and hides the
     * list itself (GONE).
     */
    @Test
    public void emptyListsShowTheirEmptyState() throws Exception {
        TestApp.signedInUser("男");
        FollowerListActivity fans = Robolectric.buildActivity(FollowerListActivity.class).setup().get();
        Waits.until("empty state", () -> fans.findViewById(R.id.tv_no_data_text).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fans.findViewById(R.id.rv_follower_list).getVisibility());
    }
}
