/*
 * Checks that the privacy screen's two switches store their values in different places. The
 * recommendation switch writes a local preference in "privacy_settings". The public-profile switch
 * loads from the server and writes to it, which shows in member setting_info's no_see. The
 * blacklist row must open BlockListActivity.
 */
package com.callalix.app.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.widget.SwitchCompat;

import com.callalix.app.R;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Privacy settings: personalised recommendations (kept here), a public profile (on the server). */
@RunWith(RobolectricTestRunner.class)
public class PrivacySettingsTest {

    /**
     * Reads no_see for this token straight from the server; the test expects "1" once the profile
     * is hidden.
     */
    private static String noSee(String token) throws Exception {
        return TestServer.call("member", Map.of("act", "setting_info", "access_token", token))
                .getJSONObject("data").getString("no_see");
    }

    @Test
    public void switchesKeepTheirSettings() throws Exception {
        TestApp.newProcess();
        String token = TestApp.signedInUser("男").getString("access_token");
        PrivacySettingsActivity privacy = Robolectric.buildActivity(PrivacySettingsActivity.class).setup().get();
        SwitchCompat recommend = privacy.findViewById(R.id.switch_personalized_recommendation);
        SwitchCompat profilePublic = privacy.findViewById(R.id.switch_profile_public);
        // The public switch is set from the server asynchronously, so the test waits until it
        // shows checked before clicking it.
        Waits.until("the server's setting: public", profilePublic::isChecked);

        assertTrue(recommend.isChecked());
        recommend.performClick();
        // The recommendation click must write false at once, with no waiting. The default of true
        // makes a missing key fail the test.
        assertFalse(TestApp.prefs("privacy_settings").getBoolean("personalized_recommendation", true));

        profilePublic.performClick();
        // The condition cannot throw checked exceptions, so a failed server call is rethrown as an
        // AssertionError carrying its cause.
        Waits.until("the profile is hidden", () -> {
            try {
                return noSee(token).equals("1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        privacy.findViewById(R.id.layout_my_blacklist).performClick();
        assertEquals(BlockListActivity.class.getName(),
                shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
    }
}
