package com.callalix.app.ui;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

/** What the tests of the people screens (matching, user page, space, search, follows) share. */
public final class PeopleFixtures {

    private PeopleFixtures() {
    }

    /** Posts an action as the app does; fields are name, value, name, value... */
    public static JSONObject call(String key, String... fields) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            map.put(fields[i], fields[i + 1]);
        }
        return TestServer.call(key, map);
    }

    /** A new user, signed up through the server, with this nickname; answers its session. */
    public static JSONObject user(String nickname) throws Exception {
        JSONObject session = TestServer.signUp();
        call("xq", "act", "save", "access_token", session.getString("access_token"), "nickname", nickname);
        session.put("nickname", nickname);
        return session;
    }

    /** A post by this user; answers its aid. */
    public static String post(JSONObject author, String content) throws Exception {
        return call("dynamic", "act", "save", "access_token", author.getString("access_token"), "aid", "0",
                "content", content).getJSONObject("data").getString("aid");
    }

    /** The user's page as the viewer's session sees it (xq show). */
    public static JSONObject page(JSONObject viewer, JSONObject user) throws Exception {
        return call("xq", "act", "show", "access_token", viewer.getString("access_token"),
                "nid", user.getString("nid")).getJSONObject("data");
    }

    public static void click(View view) {
        view.performClick();
        Waits.idle();
    }

    public static void clickUntil(View view, String what, java.util.function.BooleanSupplier done) {
        view.performClick();
        Waits.until(what, done);
    }

    public static String latestToast() {
        return ShadowToast.getLatestToast() == null ? null
                : ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    public static void waitForToast(String text) {
        Waits.until("toast " + text, () -> latestToast() != null && latestToast().contains(text));
    }

    /** The row view at position, scrolled to and laid out. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Waits.until("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The screen (chat, heat sheet, post editor) that a tap showed in fm under tag, built, then taken away. */
    public static <T extends Fragment> T handedOver(FragmentManager fm, String tag, Class<T> screen) {
        Waits.idle();
        T fragment = screen.cast(fm.findFragmentByTag(tag));
        assertNotNull(tag + " was not shown", fragment);
        assertNotNull(tag + " has no view", fragment.getView());
        fm.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        return fragment;
    }
}
