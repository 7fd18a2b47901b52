/*
 * Seeds the signed-in user's height and partner age range through xq save, then opens
 * EditProfileDetailActivity. It checks that the personal and partner lists show those values and
 * that picker dialogs save new ones. Another account's xq show must see the saved values. The
 * completion rate from xq myinfo is read before and after, and filling in education must raise it.
 */
package com.callalix.app.ui.xiangyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** 我的资料: the profile and partner rows, each saved through xq save. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileDetailTest {

    private static String value(RecyclerView list, int row) {
        // Assumes the row is laid out and holds R.id.tv_value.
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_value)).getText().toString();
    }

    private static int completion(String token) throws Exception {
        // completion_rate arrives as a string and is parsed to int; a value that isn't an integer
        // throws.
        return Integer.parseInt(TestServer.call("xq", Map.of("act", "myinfo", "access_token", token))
                .getJSONObject("data").getString("completion_rate"));
    }

    @Test
    public void rowsShowTheProfileAndPickersSaveNewValues() throws Exception {
        TestApp.newProcess();
        JSONObject me = TestApp.signedInUser("男");
        String token = me.getString("access_token");
        // Height 172 and ages 22 to 28 set the rows the test reads first: 172cm in personal row 0
        // and 22-28岁 in preference row 0.
        TestServer.call("xq", Map.of("act", "save", "access_token", token, "tall", "172", "toage", "22", "toages", "28"));
        // Read before education is filled, to compare with at the end.
        int before = completion(token);

        EditProfileDetailActivity activity = Robolectric.buildActivity(EditProfileDetailActivity.class).setup().get();
        RecyclerView personal = activity.findViewById(R.id.rv_personal_info);
        RecyclerView preference = activity.findViewById(R.id.rv_partner_preference);
        Waits.until("the profile loaded", () -> value(personal, 0).equals("172cm"));
        // Row 6 is education, which starts empty and shows 未填写 (not filled).
        assertEquals("未填写", value(personal, 6));

        personal.getChildAt(6).performClick();
        Dialog education = ShadowDialog.getLatestDialog();
        assertEquals("学历", ((TextView) education.findViewById(R.id.tv_title)).getText().toString());
        ((NumberPicker) education.findViewById(R.id.picker_option)).setValue(2);
        education.findViewById(R.id.btn_confirm).performClick();
        Waits.until("学历 saved", () -> value(personal, 6).equals("本科"));

        // The preference tab hides the personal list and shows the partner list.
        activity.findViewById(R.id.tab_preference).performClick();
        assertEquals(View.GONE, personal.getVisibility());
        assertEquals(View.VISIBLE, preference.getVisibility());
        // Lets the partner list lay out its rows before they are read.
        Waits.idle();
        assertEquals("22-28岁", value(preference, 0));
        preference.getChildAt(0).performClick();
        Dialog age = ShadowDialog.getLatestDialog();
        ((NumberPicker) age.findViewById(R.id.picker_min)).setValue(25);
        ((NumberPicker) age.findViewById(R.id.picker_max)).setValue(35);
        age.findViewById(R.id.btn_confirm).performClick();
        Waits.until("年龄 saved", () -> value(preference, 0).equals("25-35岁"));

        // A fresh account reads the profile through xq show, so the checks see what the server
        // stored, not what the screen shows; education comes back as xueli.
        JSONObject seen = TestServer.call("xq", Map.of("act", "show", "access_token",
                TestServer.signUp().getString("access_token"), "nid", me.getString("nid"))).getJSONObject("data");
        assertEquals("本科", seen.getString("xueli"));
        assertEquals("25", seen.getString("toage"));
        assertEquals("35", seen.getString("toages"));
        assertTrue("the new field raises the completion", completion(token) > before);
    }
}
