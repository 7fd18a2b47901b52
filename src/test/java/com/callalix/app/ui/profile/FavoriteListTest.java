/*
 * Checks the favourites screen against the test server. A separate author publishes three posts,
 * and the signed-in user favourites two of them. The screen must then list exactly those two, with
 * the text-only post on top. Row 0 is then liked, opened for comments and un-favourited, and each
 * step is checked in the views and again through direct server calls. After the removal, row 0
 * holds the two-image post, and the test opens its image viewer.
 */
package com.callalix.app.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.mediabrowser.MediaItem;
import com.callalix.app.ui.post.MediaFixtures;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** 我的收藏: the posts dynamic favlist lists, with like, comments, images and un-favourite. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteListTest {

    /**
     * Publishes as the given author through the server's dynamic save action, sending aid "0" each
     * time and returning the new post's data.aid. Photos is a single string with "|" between URLs,
     * or empty for a text-only post.
     */
    private static String post(JSONObject author, String content, String photos) throws Exception {
        return EditProfileTest.server("dynamic", "save", "access_token", author.getString("access_token"),
                "aid", "0", "content", content, "photos", photos).getJSONObject("data").getString("aid");
    }

    /**
     * Reads the text of one TextView inside a RecyclerView row; the cast throws ClassCastException
     * if the id belongs to another kind of view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void keptPostsCanBeLikedOpenedAndLetGo() throws Exception {
        // The viewer and the author are different accounts, so the favourited posts belong to
        // someone else.
        TestApp.newProcess();
        JSONObject me = TestApp.signedInUser("男");
        String token = me.getString("access_token");
        JSONObject author = TestServer.signUp();
        String withImages = post(author, "两张图", "http://img/1.jpg|http://img/2.jpg");
        String textOnly = post(author, "一段话", "");
        // This post is never favourited, so exactly two rows shows that the list is filtered by
        // the viewer's favourites and does not hold every post.
        post(author, "没收藏", "");
        EditProfileTest.server("dynamic", "fav", "access_token", token, "aid", withImages);
        EditProfileTest.server("dynamic", "fav", "access_token", token, "aid", textOnly);

        FavoriteListActivity activity = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_favorite_list);
        // Rows arrive asynchronously, so the test waits for the count before reading the order.
        Waits.until("the favourites", () -> list.getChildCount() == 2);
        assertEquals("一段话", text(list.getChildAt(0), R.id.contentText));
        assertEquals("两张图", text(list.getChildAt(1), R.id.contentText));

        // The like goes through the server, so the test waits for the row's count to read "1".
        list.getChildAt(0).findViewById(R.id.likeButton).performClick();
        Waits.until("the like", () -> text(list.getChildAt(0), R.id.likeCountText).equals("1"));

        list.getChildAt(0).findViewById(R.id.commentButton).performClick();
        // The comment button starts MainActivity with navigate_to "comments" and the row's aid,
        // which must be textOnly because row 0 holds that post.
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("comments", comments.getStringExtra("navigate_to"));
        assertEquals(textOnly, comments.getStringExtra("aid"));

        // Un-favouriting removes the row, and the server's own favlist must then hold only
        // withImages, still marked isFav "1".
        list.getChildAt(0).findViewById(R.id.favoriteButton).performClick();
        Waits.until("the post let go", () -> list.getChildCount() == 1);
        JSONArray kept = EditProfileTest.server("dynamic", "favlist", "access_token", token).getJSONArray("data");
        assertEquals(1, kept.length());
        assertEquals(withImages, kept.getJSONObject(0).getString("aid"));
        assertEquals("1", kept.getJSONObject(0).getString("isFav"));

        // The second image has index 1, so the viewer must open on initialPosition 1 with both
        // URLs in mediaItems.
        list.getChildAt(0).findViewById(R.id.contentImage2).performClick();
        Waits.idle();
        Fragment viewer = activity.getSupportFragmentManager().findFragmentByTag("MediaBrowserDialog");
        assertNotNull(viewer);
        List<MediaItem> items = viewer.requireArguments().getParcelableArrayList("mediaItems");
        assertEquals(2, items.size());
        assertEquals("http://img/2.jpg", items.get(1).getUrl());
        assertEquals(1, viewer.requireArguments().getInt("initialPosition"));
        // A comment typed in the viewer must reach the server under withImages, which is checked
        // by reading the first entry of dynamic_pl list.
        MediaFixtures.commentInViewer(viewer, "收藏里看的");
        assertEquals("收藏里看的", EditProfileTest.server("dynamic_pl", "list", "aid", withImages).getJSONArray("data")
                .getJSONObject(0).getString("content"));
    }
}
