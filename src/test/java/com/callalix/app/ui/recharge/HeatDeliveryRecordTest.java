/*
 * Seeds two heat purchases and checks how the record list shows them. An author posts, then a male
 * user buys stones and pays jifen_ls give twice, once for the post and once for the author's card.
 * HeatDeliveryRecordActivity is only created, so its list is measured and laid out by hand before
 * the rows are read. The test checks each row's labels, values and states, that a post row opens
 * the comments dialog and a card row opens the user profile, and that the rejected and reviewing
 * tabs switch between the empty view and the two records.
 */
package com.callalix.app.ui.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.ui.callalix.CommentsDialogFragment;
import com.callalix.app.ui.xiangyuan.UserProfileFragment;
import com.callalix.server.TestBilling;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The heat records: their states, the three tabs, and a row opening the post or the user. */
@RunWith(RobolectricTestRunner.class)
public class HeatDeliveryRecordTest {

    /**
     * Assumes the id exists under root and is a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void recordsShowTheirStatesByTabAndARowOpensThePostOrTheUser() throws Exception {
        TestApp.newProcess();
        TestApp.agreePrivacy();
        JSONObject author = TestServer.signUp();
        // The author's post is made with the author's own token, before anyone is signed in in the
        // app; its aid ties the post record and the comments dialog to this post.
        String aid = TestServer.call("dynamic", Map.of("act", "save", "access_token", author.getString("access_token"),
                "content", "海边的晚霞")).getJSONObject("data").getString("aid");
        JSONObject me = TestApp.signedInUser("男");
        // 26 stones pay for both gives below, 20 and 6.
        TestBilling.buyStones(me, 26);
        // As the heat sheet pays: for the post, then for the author's card.
        String token = me.getString("access_token");
        // A real to_aid makes a record for the post; the next call's to_aid of "0" makes a record
        // for the author's card.
        TestServer.call("jifen_ls", Map.of("act", "give", "access_token", token, "to_nid", author.getString("nid"),
                "to_aid", aid, "to_num", "20", "hot_type", "同城"));
        TestServer.call("jifen_ls", Map.of("act", "give", "access_token", token, "to_nid", author.getString("nid"),
                "to_aid", "0", "to_num", "6", "hot_type", "全网"));

        // Only created: the list is laid out by hand, and a row opens its post or user page.
        HeatDeliveryRecordActivity activity = Robolectric.buildActivity(HeatDeliveryRecordActivity.class,
                new Intent(TestApp.context(), HeatDeliveryRecordActivity.class)).create().get();
        RecyclerView rows = activity.findViewById(R.id.recycler_view);
        // Polls the adapter's count, not child views: nothing is laid out until the measure and
        // layout below.
        Waits.until("the records", () -> rows.getAdapter().getItemCount() == 2);
        // An exact 1080×2000 pass gives the RecyclerView room to create child views for both
        // records; without it getChildAt returns null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 2000);

        String nickname = author.getString("nickname");
        // The card record, paid second, is row 0, so the later record is listed first.
        View card = rows.getChildAt(0);
        View post = rows.getChildAt(1);
        assertEquals(nickname + "的名片", text(card, R.id.tv_post_label));
        assertEquals("全网", text(card, R.id.tv_hot_type));
        assertEquals("300", text(card, R.id.tv_heat_value));
        assertEquals(nickname + "的帖子", text(post, R.id.tv_post_label));
        assertEquals("海边的晚霞", text(post, R.id.tv_title));
        assertEquals("1000", text(post, R.id.tv_heat_value));
        assertEquals("审核中", text(post, R.id.tv_delivery_status));
        assertEquals("审核中", text(post, R.id.tv_status));

        // Both taps come before one idle, since each opens its own fragment under its own tag and
        // both can then be found.
        post.performClick();
        card.performClick();
        Waits.idle();
        Fragment comments = activity.getSupportFragmentManager().findFragmentByTag("Comments");
        assertTrue(comments instanceof CommentsDialogFragment);
        assertEquals(aid, comments.requireArguments().getString("aid"));
        Fragment profile = activity.getSupportFragmentManager().findFragmentByTag("UserProfile");
        assertTrue(profile instanceof UserProfileFragment);
        assertEquals(author.getString("nid"), profile.requireArguments().getString("user_nid"));

        // With no rejected records, the empty view shows and this tab takes the selected
        // background.
        activity.findViewById(R.id.tab_rejected).performClick();
        Waits.until("no rejected records", () -> activity.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.bg_tab_selected,
                shadowOf(activity.findViewById(R.id.tab_rejected).getBackground()).getCreatedFromResId());
        // Going back to reviewing must show the list again with both records, as both are still
        // under review.
        activity.findViewById(R.id.tab_reviewing).performClick();
        Waits.until("the records under review", () -> rows.getVisibility() == View.VISIBLE
                && rows.getAdapter().getItemCount() == 2);
    }
}
