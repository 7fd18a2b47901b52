/*
 * Walks the report flow from a user's share actions to the server. ShareUtils.reportUser only
 * queues the start of ReportActivity, so the test takes that intent from MainActivity's shadow and
 * builds the activity from it. Pressing report with no reason checked gives a toast and sends
 * nothing. Once a reason is picked, the activity finishes and the test server's log holds the
 * reporter, the target and the reason.
 */
package com.callalix.app.ui.common;

import static com.callalix.app.ui.PeopleFixtures.click;
import static com.callalix.app.ui.PeopleFixtures.latestToast;
import static com.callalix.app.ui.PeopleFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.utils.ShareUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Reporting a user: a reason must be picked, and the report reaches the server (member jubao). */
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    @Before
    public void start() {
        TestApp.newProcess();
        TestApp.agreePrivacy();
    }

    @Test
    public void reportNeedsAReasonAndIsSent() throws Exception {
        JSONObject target = user("被举报的人");
        JSONObject me = TestApp.signedInUser("男");
        MainActivity main = TestApp.launchMain().get();
        ShareUtils.reportUser(main, target.getString("nid"), "被举报的人");
        Intent intent = shadowOf(main).getNextStartedActivity();
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();

        click(report.findViewById(R.id.btn_report));
        assertEquals("请选择举报类型", latestToast());
        RadioGroup reasons = report.findViewById(R.id.radio_group_report);
        // There are eleven reasons; the sixth one's label is the reason the server log must carry.
        assertEquals(11, reasons.getChildCount());
        RadioButton fraud = (RadioButton) reasons.getChildAt(5);
        fraud.performClick();
        report.findViewById(R.id.btn_report).performClick();
        // The report is sent asynchronously and the activity finishes once it succeeds, so
        // finishing is the wait's signal.
        Waits.until("the report", report::isFinishing);
        assertEquals("举报成功，等待官方审核", latestToast());
        assertTrue(TestServer.get().log().contains(
                "Report from " + me.getString("nid") + " on " + target.getString("nid") + ": 涉嫌欺诈"));
    }
}
