/*
 * Tests the stub server's feed rules through TestServer.call: who can list, delete and get notices
 * about a post. Before each test, postSomething signs up an author and another user and saves one
 * post, whose aid every test uses. The local call helper always sends the given user's token
 * first, so every request is made as that user.
 */
package com.callalix.server;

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

import java.util.LinkedHashMap;
import java.util.Map;

/** The stub server's feed rules: who sees, deletes and hears of which post (FeedApi, NoticeApi). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedServerTest {

    /**
     * All three fields are set fresh before each test by postSomething.
     */
    private JSONObject author;
    private JSONObject other;
    private String aid;

    @Before
    public void postSomething() throws Exception {
        TestServer.get();
        author = TestServer.signUp();
        other = TestServer.signUp();
        // aid "0" saves a new post; the server's reply supplies the real aid.
        aid = call(author, "dynamic", "act", "save", "aid", "0", "content", "一条动态").getJSONObject("data").getString("aid");
    }

    @Test
    public void followedAndLocalListsNeedALoginAndACity() throws Exception {
        // An empty token stands for a visitor who is not signed in.
        JSONObject anonymous = new JSONObject().put("access_token", "");
        assertEquals("请先登录", call(anonymous, "dynamic", "act", "list_gz", "page", "1").getString("msg"));
        // The public list needs no login, and the newly saved post comes first.
        assertEquals(aid, call(anonymous, "dynamic", "act", "list", "page", "1").getJSONArray("data").getJSONObject(0).getString("aid"));
        // Local lists need a shared city. The city name gets the aid as a suffix so no other user
        // on the shared server has it, and the post appears only after both users are in that
        // city.
        assertEquals(0, call(other, "dynamic", "act", "list", "local", "1", "page", "1").getJSONArray("data").length());
        call(other, "xq", "act", "save", "city", "别城" + aid);
        assertEquals(0, call(other, "dynamic", "act", "list", "local", "1", "page", "1").getJSONArray("data").length());
        call(author, "xq", "act", "save", "city", "别城" + aid);
        assertEquals(aid, call(other, "dynamic", "act", "list", "local", "1", "page", "1").getJSONArray("data").getJSONObject(0).getString("aid"));
    }

    @Test
    public void onlyTheAuthorDeletesAPostAndItsCommentsGoWithIt() throws Exception {
        call(other, "dynamic_pl", "act", "save", "aid", aid, "content", "评论");
        // Someone other than the author cannot delete the post.
        assertEquals("只能删除自己的动态", call(other, "dynamic", "act", "del", "aid", aid).getString("msg"));
        assertEquals(1, call(author, "dynamic", "act", "del", "aid", aid).getInt("success"));
        // Once deleted, the post's comments cannot be listed either, and a second delete reports
        // it as missing.
        assertEquals("动态不存在或已删除", call(other, "dynamic_pl", "act", "list", "aid", aid).getString("msg"));
        assertEquals("动态不存在或已删除", call(author, "dynamic", "act", "del", "aid", aid).getString("msg"));
    }

    @Test
    public void noticesComeOnlyFromOthersAndAreReadOnceListed() throws Exception {
        // The author's own like and comment produce no notices, and two likes from the other user
        // still yield one like notice. The list therefore holds exactly two: the comment first,
        // then the like.
        call(author, "dynamic", "act", "like", "aid", aid);
        call(author, "dynamic_pl", "act", "save", "aid", aid, "content", "自己评论");
        call(other, "dynamic", "act", "like", "aid", aid);
        call(other, "dynamic", "act", "like", "aid", aid);
        call(other, "dynamic_pl", "act", "save", "aid", aid, "content", "好");

        JSONArray notices = call(author, "notice", "act", "list").getJSONArray("data");
        assertEquals(2, notices.length());
        JSONObject comment = notices.getJSONObject(0);
        assertEquals("评论了你的动态：好", comment.getString("content"));
        assertEquals("tiezi", comment.getString("type"));
        assertEquals(aid, comment.getString("related_id"));
        assertEquals(other.getString("nid"), comment.getString("sender_id"));
        assertEquals(other.getString("nickname"), comment.getJSONObject("sender").getString("nickname"));
        assertEquals("0", comment.getString("is_read"));
        assertEquals("赞了你的动态", notices.getJSONObject(1).getString("content"));
        // The first listing marked the notices read, so a second listing reports is_read "1".
        assertEquals("1", call(author, "notice", "act", "list").getJSONArray("data").getJSONObject(1).getString("is_read"));
        assertEquals(0, call(other, "notice", "act", "list").getJSONArray("data").length());
    }

    /**
     * The token goes in first, then the pairs in fields. An odd count of fields throws at fields[i
     * + 1].
     */
    private static JSONObject call(JSONObject user, String key, String... fields) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("access_token", user.getString("access_token"));
        for (int i = 0; i < fields.length; i += 2) {
            map.put(fields[i], fields[i + 1]);
        }
        return TestServer.call(key, map);
    }
}
