/*
 * Checks the stub server's chat rules directly, with no chat screen: the send check, blocking, the
 * conversation list, the socket and member recommendations. Each test signs up fresh users through
 * ChatFixtures.user and reaches the server through ChatFixtures.call, so results depend only on
 * the users that test made. The private helpers reduce replies to what the asserts compare: check
 * to "ok" or the refusal text, list to the chat_list data, and rowOf to a single conversation row.
 * The socket test adds one ChatFixtures.Peer per user and reads the frames each one receives.
 */
package com.callalix.app.ui.chat;

import static com.callalix.app.ui.chat.ChatFixtures.call;
import static com.callalix.app.ui.chat.ChatFixtures.say;
import static com.callalix.app.ui.chat.ChatFixtures.token;
import static com.callalix.app.ui.chat.ChatFixtures.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.callalix.app.testing.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

/** The stub server's rules that the chat rests on: what may be sent, the lists, the socket. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatServerTest {

    @Before
    public void startServer() {
        // Runs before every test, so TestServer is set up ahead of the first call the test makes.
        TestServer.get();
    }

    private static String nid(JSONObject user) throws Exception {
        return user.getString("nid");
    }

    private static String check(JSONObject from, String to, String type, String content) throws Exception {
        // A passing check becomes "ok" and a refused one becomes the server's msg, so each assert
        // compares one string whatever the outcome.
        JSONObject reply = call("chat", "act", "check", "access_token", token(from), "to_nid", to, "type", type,
                "content", content);
        return reply.getInt("success") == 1 ? "ok" : reply.getString("msg");
    }

    private static JSONObject list(JSONObject user) throws Exception {
        // Only the data object is kept; callers read its unread_total, list and member_tj from it.
        return call("chat", "act", "chat_list", "access_token", token(user)).getJSONObject("data");
    }

    /** The list's row for this user, or null. */
    private static JSONObject rowOf(JSONObject data, String nid) throws Exception {
        // Scans in order and returns the first row whose to_nid matches; the null result lets a
        // test assert that a deleted conversation is gone.
        JSONArray rows = data.getJSONArray("list");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("to_nid").equals(nid)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void checkRefusesWhatMayNotBeSentAndBlocksWorkOneWay() throws Exception {
        JSONObject a = user("女", "");
        JSONObject b = user("男", "");
        // Every check here comes from the same sender a, so these refusals are independent of each
        // other until the block further down.
        assertEquals("ok", check(a, nid(b), "text", "你好"));
        assertEquals("不能给自己发消息", check(a, nid(a), "text", "你好"));
        assertEquals("用户不存在", check(a, "123", "text", "你好"));
        assertEquals("系统通知不能回复", check(a, "66666666", "text", "你好"));
        assertEquals("ok", check(a, "99999999", "text", "客服你好"));
        assertEquals("消息不能为空", check(a, nid(b), "text", "  "));
        assertEquals("消息不能超过500字", check(a, nid(b), "text", "啊".repeat(501)));
        assertEquals("为保护隐私，请勿发送手机号", check(a, nid(b), "text", "打我 138-1234-5678"));
        // Accepted although it holds eleven digits, like the refused line above; the test pins
        // both outcomes.
        assertEquals("ok", check(a, nid(b), "text", "订单号 12345678901"));

        // The block is one-way: a's check to b and b's check to a are refused with different
        // texts, the socketless say path is refused too, and bzinfo reports is_black only from a's
        // side.
        assertEquals("已加入黑名单", call("friend", "act", "blocked", "access_token", token(a), "rece_id", nid(b))
                .getString("msg"));
        assertEquals("你已将对方加入黑名单", check(a, nid(b), "text", "你好"));
        assertEquals("对方已拒收你的消息", check(b, nid(a), "text", "你好"));
        assertEquals("对方已拒收你的消息", say(b, nid(a), "你好").getString("msg"));
        assertEquals("1", call("member", "act", "bzinfo", "access_token", token(a), "to_nid", nid(b))
                .getJSONObject("data").getString("is_black"));
        assertEquals("0", call("member", "act", "bzinfo", "access_token", token(b), "to_nid", nid(a))
                .getJSONObject("data").getString("is_black"));
        call("friend", "act", "unblock", "access_token", token(a), "rece_id", nid(b));
        // After unblocking, b may send to a again.
        assertEquals("ok", check(b, nid(a), "text", "你好"));
    }

    @Test
    public void theListCountsUnreadAndKeepsPinsMutesAndDeletes() throws Exception {
        JSONObject a = user("女", "");
        JSONObject b = user("男", "");
        JSONObject c = user("男", "");
        // b sends two messages and c sends one, so a's unread_total is 3 and b's row counts 2.
        say(b, nid(a), "一");
        say(b, nid(a), "二");
        say(c, nid(a), "三");
        JSONObject data = list(a);
        assertEquals(3, data.getInt("unread_total"));
        assertEquals("2", rowOf(data, nid(b)).getString("unread_count"));
        // The row for this id carries sys 1, keeps unread_count at "0" and refuses deletion.
        JSONObject notices = rowOf(data, "66666666");
        assertEquals(1, notices.getInt("sys"));
        assertEquals("0", notices.getString("unread_count"));
        assertEquals("系统消息不能删除", call("chat", "act", "chat_list_del", "access_token", token(a), "to_nid",
                "66666666").getString("msg"));
        assertEquals("avatar", call("chat", "act", "loglist", "access_token", token(a), "to_nid", "66666666")
                .getJSONArray("data").getJSONObject(0).getString("link"));

        // Reading b's log marks b's two messages read, leaving a total of 1 from c; the second
        // message sits at index 1, so the log runs oldest first.
        JSONArray log = call("chat", "act", "loglist", "access_token", token(a), "to_nid", nid(b)).getJSONArray("data");
        assertEquals("二", log.getJSONObject(1).getString("message"));
        assertEquals(1, list(a).getInt("unread_total"));
        // Muting c takes its message out of unread_total, but c's row still counts 1.
        call("member", "act", "no_notice", "access_token", token(a), "to_nid", nid(c));
        assertEquals(0, list(a).getInt("unread_total"));
        assertEquals("1", rowOf(list(a), nid(c)).getString("unread_count"));

        // top toggles: the first call puts b first in the list, and the second call clears is_top.
        call("member", "act", "top", "access_token", token(a), "to_nid", nid(b));
        assertEquals(nid(b), list(a).getJSONArray("list").getJSONObject(0).getString("to_nid"));
        call("member", "act", "top", "access_token", token(a), "to_nid", nid(b));
        assertEquals("0", rowOf(list(a), nid(b)).getString("is_top"));

        // Deleting works per side: a's row and log with c are gone, c's log with a still loads,
        // and a new message from c starts a's log over with one entry.
        assertEquals(1, call("chat", "act", "chat_list_del", "access_token", token(a), "to_nid", nid(c)).getInt("success"));
        assertNull(rowOf(list(a), nid(c)));
        assertEquals(0, call("chat", "act", "loglist", "access_token", token(a), "to_nid", nid(c)).getInt("success"));
        assertEquals(1, call("chat", "act", "loglist", "access_token", token(c), "to_nid", nid(a)).getInt("success"));
        say(c, nid(a), "四");
        assertEquals(1, call("chat", "act", "loglist", "access_token", token(a), "to_nid", nid(c))
                .getJSONArray("data").length());
    }

    @Test
    public void theSocketHandsMessagesToTheRecipientOnlyWhileNotBlocked() throws Exception {
        JSONObject a = user("女", "");
        JSONObject b = user("男", "");
        // Each Peer waits for the server's pong, so both are connected before b sends.
        ChatFixtures.Peer peerA = new ChatFixtures.Peer(a, nid(b));
        ChatFixtures.Peer peerB = new ChatFixtures.Peer(b, nid(a));
        peerB.send(nid(a), "你好", "text");
        JSONObject frame = peerA.next();
        assertEquals(nid(b), frame.getString("user_id"));
        assertEquals("刚刚", frame.getString("time"));
        // The frame reached a over the socket while a was chatting with b, so a's row holds no
        // unread count.
        assertEquals("0", rowOf(list(a), nid(b)).getString("unread_count"));

        peerA.send(nid(b), "我是别人", "text");
        assertEquals("我是别人", peerB.next().getString("message"));
        // Both go out before the block: a frame with an unknown message type, and a frame from a's
        // socket that names b as its sender.
        peerB.send(nid(a), "1", "not_a_type");
        peerA.sendAs(nid(b), nid(a), "冒名", "text");
        call("friend", "act", "blocked", "access_token", token(a), "rece_id", nid(b));
        peerB.send(nid(a), "还在吗", "text");
        // Any frame delivered to a would sit in frames, so the empty poll covers the wrong-type
        // frame, the forged frame and the frame sent after the block.
        assertNull(peerA.frames.poll(500, TimeUnit.MILLISECONDS));
        // Only the two real texts are stored; the empty frames each Peer sends on connecting are
        // not stored either.
        assertEquals(2, call("chat", "act", "loglist", "access_token", token(a), "to_nid", nid(b))
                .getJSONArray("data").length());
        peerA.close();
        peerB.close();
    }

    @Test
    public void aMemberOfTheOtherSexInTheSameCityIsRecommendedOnce() throws Exception {
        // A city unique to this run keeps users from other tests out of the match.
        String city = "荐城" + System.nanoTime();
        JSONObject viewer = user("女", city);
        JSONObject match = user("男", city);
        // A second woman in the same city and a man in another city: neither one is recommended.
        user("女", city);
        user("男", city + "外");
        // Exactly one match: the man in the viewer's city.
        JSONArray first = list(viewer).getJSONArray("member_tj");
        assertEquals(1, first.length());
        assertEquals(nid(match), first.getJSONObject(0).getString("nid"));
        // A second list is empty, so each member is recommended once.
        assertEquals(0, list(viewer).getJSONArray("member_tj").length());
        // A user with no city gets no recommendation.
        assertEquals(0, list(user("男", "")).getJSONArray("member_tj").length());
    }
}
