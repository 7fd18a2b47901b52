/*
 * Robolectric tests of the four first-run profile screens, and of RegionData, which holds the
 * province, city and district lists behind the region picker. The flow test signs in a user with
 * an empty sex and fills each step through its views and listeners. It follows each started intent
 * into the next activity with next(), then reads the saved profile back from the server as another
 * user. RegionData is checked on its own for its placeholder first entry, for the lists it gives
 * in edge cases, and for returning a fresh list on each call.
 */
package com.callalix.app.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.callalix.app.MainActivity;
import com.callalix.app.R;
import com.callalix.app.model.RegionData;
import com.callalix.app.testing.TestApp;
import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.widget.RegionPickerDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** The first-run profile: sex, age and height, where one lives and comes from, nickname. */
@RunWith(RobolectricTestRunner.class)
public class ProfileStepsTest {

    /**
     * Asserts that `from` started an activity of `type`, then builds that activity from the same
     * intent, so its extras carry over. It runs the activity through resume and idles the looper
     * before returning it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Waits.idle();
        return activity;
    }

    /** Picks province, city and (if given) district in the region dialog, as the wheels would. */
    private static void pick(String province, String city, String district) {
        // Takes the most recently shown dialog, so this must run right after the click that opened
        // the region picker.
        RegionPickerDialog dialog = (RegionPickerDialog) ShadowDialog.getLatestDialog();
        NumberPicker provinces = dialog.findViewById(R.id.picker_province);
        // onValueChange is called directly with indexes into RegionData's lists, so the names must
        // match list entries exactly; indexOf gives -1 for an unknown name. Province, city and
        // district are set in that order, matching the arguments the lists need.
        dialog.onValueChange(provinces, 0, RegionData.getProvinces().indexOf(province));
        NumberPicker cities = dialog.findViewById(R.id.picker_city);
        dialog.onValueChange(cities, 0, RegionData.getCities(province).indexOf(city));
        if (district != null) {
            NumberPicker districts = dialog.findViewById(R.id.picker_district);
            dialog.onValueChange(districts, 0, RegionData.getDistricts(province, city).indexOf(district));
        }
        // Confirming writes the chosen names into the field that opened the dialog.
        dialog.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void fourStepsSaveTheProfileThenTheMainScreenOpens() throws Exception {
        TestApp.newProcess();
        // The empty sex leaves step 1 a real choice. Tapping the female card stores 女 in user_info
        // straight away.
        JSONObject user = TestApp.signedInUser("");

        ProfileStep1Activity step1 = Robolectric.buildActivity(ProfileStep1Activity.class).setup().get();
        step1.findViewById(R.id.card_female).performClick();
        assertEquals("女", TestApp.prefs("user_info").getString("sex", ""));

        ProfileStep2Activity step2 = next(step1, ProfileStep2Activity.class);
        // Next starts disabled. The click below needs both seek bars to have been moved first.
        assertFalse(step2.findViewById(R.id.btn_next).isEnabled());
        SeekBar age = step2.findViewById(R.id.seekbar_age);
        // The listeners are called with fromUser true, as a drag would. Progress 8 shows 26岁, and
        // progress 15 is saved as tall 165, so age and height are offsets over 18 and 150.
        shadowOf(age).getOnSeekBarChangeListener().onProgressChanged(age, 8, true);
        SeekBar height = step2.findViewById(R.id.seekbar_height);
        shadowOf(height).getOnSeekBarChangeListener().onProgressChanged(height, 15, true);
        assertEquals("26岁", ((TextView) step2.findViewById(R.id.tv_age_value)).getText().toString());
        step2.findViewById(R.id.btn_next).performClick();

        ProfileStep3Activity step3 = next(step2, ProfileStep3Activity.class);
        // The current location takes a district, while the hometown takes only a province and a
        // city. Next stays disabled while the hometown is still unset.
        step3.findViewById(R.id.tv_current_location).performClick();
        pick("北京市", "北京市", "海淀区");
        assertFalse("home town still missing", step3.findViewById(R.id.btn_next).isEnabled());
        step3.findViewById(R.id.tv_hometown).performClick();
        pick("浙江省", "杭州市", null);
        // Each field shows the chosen names joined by single spaces.
        assertEquals("北京市 北京市 海淀区", ((TextView) step3.findViewById(R.id.tv_current_location)).getText().toString());
        assertEquals("浙江省 杭州市", ((TextView) step3.findViewById(R.id.tv_hometown)).getText().toString());
        step3.findViewById(R.id.btn_next).performClick();

        ProfileStep4Activity step4 = next(step3, ProfileStep4Activity.class);
        ((EditText) step4.findViewById(R.id.et_nickname)).setText("");
        step4.findViewById(R.id.btn_next).performClick();
        assertFalse(step4.isFinishing());
        ((EditText) step4.findViewById(R.id.et_nickname)).setText("小雨");
        step4.findViewById(R.id.btn_next).performClick();
        // The last step finishes only after the save, and it then starts MainActivity.
        Waits.until("the last step", step4::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(step4).getNextStartedActivity().getComponent().getClassName());

        // The profile is read back through the xq show action by a different, newly signed-up
        // user.
        JSONObject other = TestServer.signUp();
        JSONObject profile = TestServer.call("xq", Map.of("act", "show", "nid", user.getString("nid"),
                "access_token", other.getString("access_token"))).getJSONObject("data");
        assertEquals("女", profile.getString("sex"));
        assertEquals("26", profile.getString("age"));
        assertEquals("165", profile.getString("tall"));
        // The current location's district comes back as area, and the hometown's city as city_jg.
        assertEquals("海淀区", profile.getString("area"));
        assertEquals("杭州市", profile.getString("city_jg"));
        assertEquals("小雨", profile.getString("nickname"));
    }

    /**
     * A pure data test with no activity and no server.
     */
    @Test
    public void regionListsKeepAPlaceholderFirstAndKnowTheMunicipalities() {
        // The province list opens with the 请选择 placeholder and includes the municipality 重庆市.
        assertEquals("请选择", RegionData.getProvinces().get(0));
        assertTrue(RegionData.getProvinces().contains("重庆市"));
        // An unknown province, or a city with no districts, gives a list holding only the
        // placeholder.
        assertEquals(java.util.List.of("请选择"), RegionData.getCities("no such province"));
        assertEquals(java.util.List.of("请选择"), RegionData.getDistricts("浙江省", "杭州市"));
        // 上海市 has districts under a city of the same name, while 杭州市 has none.
        assertTrue(RegionData.hasDistricts("上海市", "上海市"));
        assertFalse(RegionData.hasDistricts("浙江省", "杭州市"));
        // Changing a returned list does not affect the next call's result.
        RegionData.getCities("广东省").set(0, "changed");
        assertEquals("each call gives a fresh list", "请选择", RegionData.getCities("广东省").get(0));
    }
}
