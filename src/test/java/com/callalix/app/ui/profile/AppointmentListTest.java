/*
 * Builds AppointmentListActivity on a fresh process, checks that its empty-state text is shown,
 * and presses the toolbar's navigation button to confirm that the screen finishes.
 */
package com.callalix.app.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.callalix.app.R;
import com.callalix.app.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** 我的预约: no menu item opens it; started, it shows its layout and goes back. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentListTest {

    @Test
    public void opensWithItsLayoutAndGoesBack() {
        TestApp.newProcess();
        AppointmentListActivity activity = Robolectric.buildActivity(AppointmentListActivity.class).setup().get();
        assertEquals("暂无预约", ((TextView) activity.findViewById(R.id.tv_no_data_text)).getText().toString());
        Toolbar toolbar = activity.findViewById(R.id.toolbar_appointment_list);
        // The navigation icon is a child ImageButton of the toolbar with no id of its own, so
        // every ImageButton child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
