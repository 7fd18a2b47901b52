/*
 * Searches from the main feed with a keyword unique to the run and checks the results grouped as a
 * users header, the matching user, a posts header and the matching post. It then acts on the
 * results and checks each act on the server: a like, a favourite and a comment typed in the media
 * viewer. It opens the user's profile and checks the toast for no results and the one for a failed
 * request. A failed search must leave the earlier results in place, and the last step opens the
 * post's comments page.
 */
package com.callalix.app.ui.search;

import static com.callalix.app.ui.PeopleFixtures.call;
import static com.callalix.app.ui.PeopleFixtures.click;
import static com.callalix.app.ui.PeopleFixtures.clickUntil;
import static com.callalix.app.ui.PeopleFixtures.latestToast;
import static com.callalix.app.ui.PeopleFixtures.row;
import static com.callalix.app.ui.PeopleFixtures.user;
import static com.callalix.app.ui.PeopleFixtures.waitForToast;
import static com.callalix.app.ui.post.MediaFixtures.commentInViewer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.app.utils.ApiConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search from the feed: users and posts for a keyword, opening them, like, favourite, nothing found. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void start() {
        TestApp.newProcess();
        TestApp.agreePrivacy();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void searchFindsUsersAndPostsAndActsOnThem() throws Exception {
        // nanoTime % 1_000_000 makes the keyword unlikely to match data from other runs; a
        // nanoTime ending in 123456 gives 寻123456.
        String keyword = "寻" + System.nanoTime() % 1_000_000;
        JSONObject found = user(keyword + "的主人");
        // The post comes from another account and has a photo, so its row has contentImage1 for
        // the viewer step.
        String aid = call("dynamic", "act", "save", "access_token", user("发帖人").getString("access_token"), "aid", "0",
                "content", "和" + keyword + "一起去旅行", "photos", "http://img/1.jpg").getJSONObject("data").getString("aid");
        // Signed in after the setup accounts, so likes and favourites are made as me.
        JSONObject me = TestApp.signedInUser("男");
        MainActivity activity = TestApp.launchMain().get();
        click(activity.findViewById(R.id.btnSearch));
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
        assertEquals(R.id.navigation_search, nav.getCurrentDestination().getId());
        // The search fragment is the nav host's primary navigation fragment, whose view holds the
        // input and the results.
        Fragment search = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        View view = search.getView();
        EditText input = view.findViewById(R.id.searchInput);
        RecyclerView results = view.findViewById(R.id.recyclerView);

        input.setText(keyword);
        // Fires the keyboard's search action on the input, as pressing search would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Four items: two section headers, one user and one post.
        Waits.until("results", () -> results.getAdapter().getItemCount() == 4);
        assertEquals("用户", text(row(results, 0), R.id.section_title));
        assertEquals(keyword + "的主人", text(row(results, 1), R.id.nickname));
        assertEquals("动态", text(row(results, 2), R.id.section_title));
        View postRow = row(results, 3);
        assertEquals("和" + keyword + "一起去旅行", text(postRow, R.id.contentText));

        ImageButton like = postRow.findViewById(R.id.likeButton);
        like.performClick();
        // Row 3 is looked up again on each poll instead of reusing postRow, so a row rebound after
        // the like is still read.
        Waits.until("like", () -> shadowOf(((ImageButton) row(results, 3).findViewById(R.id.likeButton)).getDrawable())
                .getCreatedFromResId() == R.drawable.ic_like_on);
        clickUntil(row(results, 3).findViewById(R.id.favoriteButton), "favourite", () -> "收藏成功".equals(latestToast()));
        // The server's view of the post for me must show both the like and the favourite.
        JSONObject info = call("dynamic", "act", "show", "aid", aid, "access_token", me.getString("access_token"))
                .getJSONObject("data").getJSONObject("info");
        assertEquals("1", info.getString("isLike"));
        assertEquals("1", info.getString("isFav"));

        click(row(results, 3).findViewById(R.id.contentImage1));
        // The viewer opens in the search fragment's parent fragment manager under
        // MediaBrowserDialog; a comment made there must be first in the post's comment list.
        DialogFragment viewer = (DialogFragment) search.getParentFragmentManager().findFragmentByTag("MediaBrowserDialog");
        commentInViewer(viewer, "搜到的图");
        assertEquals("搜到的图", call("dynamic_pl", "act", "list", "aid", aid).getJSONArray("data").getJSONObject(0).getString("content"));
        viewer.dismiss();

        // The user row opens UserProfile with the found user's nid.
        click(row(results, 1));
        UserProfileFragment profile = (UserProfileFragment) search.getParentFragmentManager().findFragmentByTag("UserProfile");
        assertEquals(found.getString("nid"), profile.getArguments().getString("user_nid"));
        profile.dismiss();

        input.setText("无人知晓" + keyword);
        click(view.findViewById(R.id.btn_search));
        waitForToast("未搜索到相关信息");
        // Points the app at an unreachable local port so the next search fails.
        System.setProperty(ApiConfig.SERVER_PROPERTY, "http://127.0.0.1:9/");
        view.findViewById(R.id.btn_search).performClick();
        waitForToast("搜索失败");
        TestServer.get();
        // After a search with no results and a failed one, the earlier four items are still shown.
        assertEquals(4, results.getAdapter().getItemCount());

        // A tap on the post row navigates to the comments destination with the post's aid.
        row(results, 3).performClick();
        Waits.idle();
        assertEquals(R.id.navigation_comments, nav.getCurrentDestination().getId());
        assertEquals(aid, nav.getCurrentBackStackEntry().getArguments().getString("aid"));
    }
}
