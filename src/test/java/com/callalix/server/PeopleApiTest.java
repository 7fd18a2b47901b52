/*
 * Tests the PeopleApi acts and the xq show data that the people screens read, through
 * PeopleFixtures on the shared stub server. Users are made with user and posts with post. Results
 * are compared as lists of one field pulled out by values, so order matters in every assertion.
 * page(viewer, subject) reads the subject's page as the viewer sees it.
 */
package com.callalix.server;

import static com.callalix.app.ui.PeopleFixtures.call;
import static com.callalix.app.ui.PeopleFixtures.page;
import static com.callalix.app.ui.PeopleFixtures.post;
import static com.callalix.app.ui.PeopleFixtures.user;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.callalix.app.testing.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The rules of PeopleApi's acts (and xq show's posts) that the people screens rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PeopleApiTest {

    @Before
    public void startServer() {
        TestServer.get();
    }

    private static String token(JSONObject user) throws Exception {
        return user.getString("access_token");
    }

    /**
     * Keeps the rows' order. getString throws if a row lacks the field.
     */
    private static List<String> values(JSONArray rows, String field) throws Exception {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            values.add(rows.getJSONObject(i).getString(field));
        }
        return values;
    }

    private static List<String> recommended(JSONObject viewer, int page) throws Exception {
        return values(call("member", "act", "tuijian", "access_token", token(viewer), "page", String.valueOf(page))
                .getJSONArray("data"), "nid");
    }

    @Test
    public void recommendationsPageNewestFirstAndLeaveOutBlockedAndHiddenUsers() throws Exception {
        List<String> nids = new ArrayList<>();
        // Inserting at index 0 makes the list newest first: nids.get(0) is the last user made,
        // nids.get(10) the first. Page 1 must equal the ten newest exactly, which also shows the
        // viewer is left out of their own list, and page 2 starts with the eleventh.
        for (int i = 0; i < 11; i++) {
            nids.add(0, user("推荐" + i).getString("nid"));
        }
        JSONObject viewer = user("看推荐的人");
        assertEquals(nids.subList(0, 10), recommended(viewer, 1));
        assertEquals(nids.get(10), recommended(viewer, 2).get(0));

        call("dynamic", "act", "guanzhu", "access_token", token(viewer), "to_nid", nids.get(3));
        // The followed user is fourth newest, so its row 3 on page 1 carries isGz 1.
        JSONObject followed = call("member", "act", "tuijian", "access_token", token(viewer)).getJSONArray("data")
                .getJSONObject(3);
        assertEquals(1, followed.getInt("isGz"));

        // The blocker is newest of all but must not appear, and neither may the viewer's blocked
        // nids.get(0) or hidden nids.get(1). Page 1 therefore starts with nids 2 through 10.
        JSONObject blocker = user("拉黑我的人");
        call("friend", "act", "blocked", "access_token", token(blocker), "rece_id", viewer.getString("nid"));
        call("friend", "act", "blocked", "access_token", token(viewer), "rece_id", nids.get(0));
        call("member", "act", "no_look", "access_token", token(viewer), "to_nid", nids.get(1));
        assertEquals(nids.subList(2, 11), recommended(viewer, 1).subList(0, 9));
    }

    @Test
    public void actsOnAnotherUserRefuseOneselfUnknownUsersAndMissingFields() throws Exception {
        JSONObject me = user("操作的人");
        // Each row is key, act, field name, field value and the expected refusal message. The
        // cases are oneself, an unknown nid, a report without a type and a remark without a name.
        String[][] refusals = {
                {"member", "bz", "to_nid", me.getString("nid"), "不能对自己操作"},
                {"member", "no_look", "to_nid", "99999999", "用户不存在"},
                {"member", "jubao", "to_nid", user("被举报").getString("nid"), "请选择举报类型"},
                {"member", "bz", "to_nid", user("被备注").getString("nid"), "请输入备注名称"},
        };
        for (String[] refusal : refusals) {
            JSONObject reply = call(refusal[0], "act", refusal[1], "access_token", token(me), refusal[2], refusal[3]);
            assertEquals(0, reply.getInt("success"));
            assertEquals(refusal[4], reply.getString("msg"));
        }
        assertEquals("请先登录", call("member", "act", "tuijian", "access_token", "nope").getString("msg"));
    }

    @Test
    public void searchMatchesNicknamesAndPostTextOrSaysNothingWasFound() throws Exception {
        // The keyword comes from nanoTime so that earlier users and posts on the shared server do
        // not match it. It is sent upper-cased against a lower-cased mention, so the search has to
        // ignore case.
        String keyword = "Kw" + System.nanoTime() % 1_000_000;
        JSONObject named = user("叫" + keyword + "的人");
        JSONObject author = user("写动态的人");
        String aid = post(author, "提到" + keyword.toLowerCase() + "的动态");
        post(author, "不相干的动态");
        JSONObject data = call("dynamic", "act", "so", "access_token", token(named), "kw", keyword.toUpperCase())
                .getJSONObject("data");
        // Only the user whose nickname holds the keyword matches, and only the post that mentions
        // it. Post rows carry the author's nickname.
        assertEquals(List.of(named.getString("nid")), values(data.getJSONArray("users"), "nid"));
        assertEquals(List.of(aid), values(data.getJSONArray("dynamic"), "aid"));
        assertEquals("写动态的人", data.getJSONArray("dynamic").getJSONObject(0).getString("nickname"));

        // A keyword that nothing contains gives success 0 with the not-found message, not an empty
        // data object.
        JSONObject none = call("dynamic", "act", "so", "access_token", token(named), "kw", "无" + keyword);
        assertEquals(0, none.getInt("success"));
        assertEquals("未搜索到相关信息", none.getString("msg"));
    }

    @Test
    public void followListsAndPagesFollowTheToggles() throws Exception {
        JSONObject me = user("我");
        JSONObject star = user("明星");
        JSONObject fan = user("粉丝");
        call("dynamic", "act", "guanzhu", "access_token", token(me), "to_nid", star.getString("nid"));
        call("dynamic", "act", "guanzhu", "access_token", token(fan), "to_nid", me.getString("nid"));
        assertEquals(List.of("明星"), values(call("dynamic", "act", "guanzhu_user", "access_token", token(me))
                .getJSONArray("data"), "nickname"));
        assertEquals(List.of("粉丝"), values(call("dynamic", "act", "myfans", "access_token", token(me))
                .getJSONArray("data"), "nickname"));
        // Seen by the star, me's page counts one follow (of the star) and one follower (the fan).
        assertEquals("1", page(star, me).getString("gz_count"));
        assertEquals("1", page(star, me).getString("bgz_count"));

        // guanzhu toggles, so a second call with the same target unfollows.
        call("dynamic", "act", "guanzhu", "access_token", token(me), "to_nid", star.getString("nid"));
        assertEquals(0, call("dynamic", "act", "guanzhu_user", "access_token", token(me)).getJSONArray("data").length());
        assertEquals("0", page(me, star).getString("isGz"));
    }

    @Test
    public void userPageListsTheirPostsNewestFirstWithTheViewersMarks() throws Exception {
        JSONObject author = user("作者");
        JSONObject viewer = user("读者");
        String first = post(author, "第一条");
        String second = post(author, "第二条");
        post(viewer, "读者自己的");
        call("dynamic", "act", "like", "access_token", token(viewer), "aid", first);
        // The author's posts come newest first, without the viewer's own post. isLike shows the
        // viewer's like, and likes seen by the author counts it.
        JSONArray posts = page(viewer, author).getJSONArray("dynamic_list");
        assertEquals(List.of(second, first), values(posts, "aid"));
        assertEquals(List.of("0", "1"), values(posts, "isLike"));
        assertEquals(List.of("0", "1"), values(page(author, author).getJSONArray("dynamic_list"), "likes"));
    }
}
