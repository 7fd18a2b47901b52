/*
 * Builds a block list of two users on the server, opens BlockListActivity and unblocks its first
 * row through the confirmation dialog. It then checks the toast, the adapter count and the
 * server's list, and that a second unblock of the same user is answered with a not-in-list
 * message.
 */
package com.callalix.app.ui.profile;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The block list: the users one blocked, newest first, and unblocking one after confirming. */
@RunWith(RobolectricTestRunner.class)
public class BlockListTest {

    @Test
    public void aBlockedUserIsUnblockedAfterConfirming() throws Exception {
        TestApp.newProcess();
        String token = TestApp.signedInUser("女").getString("access_token");
        JSONObject first = TestServer.signUp();
        JSONObject second = TestServer.signUp();
        // The second user is blocked last, and the list shows newest first.
        for (JSONObject user : new JSONObject[] {first, second}) {
            TestServer.call("friend", Map.of("act", "blocked", "rece_id", user.getString("nid"), "access_token", token));
        }

        BlockListActivity blocks = Robolectric.buildActivity(BlockListActivity.class).setup().get();
        RecyclerView list = blocks.findViewById(R.id.rv_block_list);
        // Waits for both adapter items and both laid-out rows, since getChildAt reads laid-out
        // views.
        Waits.until("the list", () -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        TextView nickname = list.getChildAt(0).findViewById(R.id.tv_nickname_blocked);
        // Row 0 is the user blocked last, which shows the newest-first order.
        assertEquals(second.getString("nickname"), nickname.getText().toString());

        list.getChildAt(0).findViewById(R.id.btn_unblock).performClick();
        // Unblocking asks first; the change happens only on the positive button.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("the row goes", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("已解除黑名单 " + second.getString("nickname"), ShadowToast.getTextOfLatestToast());

        // The server list keeps the first user, identified by blocked_id.
        JSONArray left = TestServer.call("friend", Map.of("act", "list_block", "access_token", token)).getJSONArray("data");
        assertEquals(1, left.length());
        assertEquals(first.getString("nid"), left.getJSONObject(0).getString("blocked_id"));
        JSONObject again = TestServer.call("friend", Map.of("act", "unblock", "rece_id", second.getString("nid"),
                "access_token", token, "_d", "1"));
        assertEquals("该用户不在黑名单中", again.getString("msg"));
    }
}
