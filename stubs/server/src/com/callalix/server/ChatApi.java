package com.callalix.server;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Private chat. Messages go between users over the WebSocket at /ws (or by "chat_msg", as the
 * share sheet sends them) and are kept for "chat" loglist (one conversation, read on opening),
 * chat_list (the conversations with unread counts, pins first, the system notices as a "sys" row,
 * and in member_tj a member recommended now and then), chat_list_del and check (may this message
 * be sent). Per conversation: "member" bzinfo, top and no_notice (each toggles). A user who
 * blocks another (BlockApi) gets no more messages from them.
 *
 * Socket frames are JSON. {"user_id", "to_user_id", "message": "", "message_type"} names the
 * socket's user and the conversation it shows; with a message it sends that message; {"type":
 * "ping"} is answered {"type": "pong"}. The recipient's open sockets get each message as a frame
 * of the fields loglist gives, with to_user_id.
 */
final class ChatApi extends Api {

    /** The read-only system notices, shown as the conversation's "sys" row. */
    static final String SYSTEM_NID = "66666666";
    static final String SERVICE_NID = "99999999";
    private static final Map<String, String> ACCOUNTS = Map.of(SYSTEM_NID, "仙侣系统通知", SERVICE_NID, "在线客服");
    private static final Set<String> TYPES = Set.of("text", "pic", "audio", "video", "user", "user_tj",
            "dynamic_home", "dynamic");
    private static final Map<String, String> CARD_DESC = Map.of("user", "会员名片", "user_tj", "来自奇缘线",
            "dynamic_home", "来自动态首页");
    private static final Map<String, String> PREVIEW = Map.of("pic", "[图片]", "audio", "[语音]", "video", "[视频]",
            "user", "[名片]", "user_tj", "[名片]", "dynamic_home", "[名片]", "dynamic", "[动态]");
    /** A mobile number, also with spaces or dashes between its digits. */
    private static final Pattern PHONE = Pattern.compile("1[3-9](?:[\\s-]*\\d){9}");
    private static final int MAX_TEXT = 500;
    private static final long RECOMMEND_EVERY_MS = 10 * 60 * 1000;

    private static final class Message {
        final int n;
        final String from;
        final String to;
        final String type;
        final String content;
        final String link;
        final long time = System.currentTimeMillis();
        /** Seen by the recipient. */
        boolean read;

        Message(int n, String from, String to, String type, String content, String link) {
            this.n = n;
            this.from = from;
            this.to = to;
            this.type = type;
            this.content = content;
            this.link = link;
        }

        boolean between(String a, String b) {
            return (from.equals(a) && to.equals(b)) || (from.equals(b) && to.equals(a));
        }

        String other(String me) {
            return from.equals(me) ? to : from;
        }
    }

    /** An open socket, with its user and the one they chat with on it. */
    private static final class Connection {
        final WebSocket socket;
        String user = "";
        String peer = "";

        Connection(WebSocket socket) {
            this.socket = socket;
        }
    }

    private final List<Message> messages = new ArrayList<>();
    private final Map<WebSocket, Connection> connections = new ConcurrentHashMap<>();
    /** me -> other -> the last n of the conversation when I deleted it. */
    private final Map<String, Map<String, Integer>> deleted = new HashMap<>();
    private final Map<String, Set<String>> pinned = new HashMap<>();
    private final Map<String, Set<String>> muted = new HashMap<>();
    private final Map<String, Set<String>> recommended = new HashMap<>();
    private final Map<String, Long> lastRecommended = new HashMap<>();
    private final Set<String> welcomed = new HashSet<>();
    private int nextN = 1;

    ChatApi(StubServer server) {
        super(server);
        on("chat", "loglist", this::logList);
        on("chat", "chat_list", this::chatList);
        on("chat", "chat_list_del", this::deleteConversation);
        on("chat", "check", this::check);
        on("chat_msg", null, this::sendByHttp);
        on("member", "bzinfo", this::settings);
        on("member", "top", call -> toggle(call, pinned, "已置顶", "已取消置顶"));
        on("member", "no_notice", call -> toggle(call, muted, "已开启免打扰", "已关闭免打扰"));
        server.registerSocket("/ws", new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                connections.put(webSocket, new Connection(webSocket));
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Connection connection = connections.get(webSocket);
                if (connection != null) {
                    receive(connection, text);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
                connections.remove(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                connections.remove(webSocket);
            }
        });
    }

    private synchronized Reply logList(Call call) {
        String me = call.nid();
        String other = call.required("to_nid", "缺少聊天对象");
        List<Message> log = conversation(me, other);
        if (log.isEmpty()) {
            return Reply.fail("暂无聊天记录");
        }
        JSONArray rows = new JSONArray();
        for (Message m : log) {
            if (m.to.equals(me)) {
                m.read = true;
            }
            rows.add(row(m));
        }
        return Reply.ok(rows);
    }

    private synchronized Reply chatList(Call call) {
        JSONObject user = call.user();
        String me = user.getString("nid");
        if (welcomed.add(me)) {
            boolean noAvatar = user.getString("avatar") == null || user.getString("avatar").isEmpty();
            Message welcome = add(SYSTEM_NID, me, "text", noAvatar ? "欢迎来到Callalix！上传一张真实头像，认识更多朋友"
                    : "欢迎来到Callalix！", noAvatar ? "avatar" : "");
            welcome.read = true;
        }
        Map<String, Message> last = new LinkedHashMap<>();
        Map<String, Integer> unread = new HashMap<>();
        for (Message m : messages) {
            String other = m.other(me);
            if (m.between(me, other) && m.n > deletedUpTo(me, other)) {
                last.put(other, m);
                if (m.to.equals(me) && !m.read) {
                    unread.merge(other, 1, Integer::sum);
                }
            }
        }
        Set<String> tops = pinned.getOrDefault(me, Set.of());
        List<String> others = new ArrayList<>(last.keySet());
        others.sort(Comparator.comparing((String o) -> !tops.contains(o)).thenComparing(o -> -last.get(o).n));
        JSONArray list = new JSONArray();
        int total = 0;
        for (String other : others) {
            Message m = last.get(other);
            int count = unread.getOrDefault(other, 0);
            if (!muted.getOrDefault(me, Set.of()).contains(other)) {
                total += count;
            }
            JSONObject row = new JSONObject();
            row.put("to_nid", other);
            row.put("sender_nid", other);
            row.put("nickname", nickname(other));
            row.put("avatar", avatar(other));
            row.put("message", m.type.equals("text") ? m.content : PREVIEW.get(m.type));
            row.put("last_time", label(m.time));
            row.put("unread_count", String.valueOf(count));
            row.put("is_read", count == 0 ? "1" : "0");
            row.put("is_top", tops.contains(other) ? "1" : "0");
            row.put("sys", other.equals(SYSTEM_NID) ? 1 : 0);
            list.add(row);
        }
        JSONObject data = new JSONObject();
        data.put("list", list);
        data.put("unread_total", total);
        data.put("unread_count_tz", store().unreadNotices(me));
        data.put("member_tj", recommendation(user));
        return Reply.ok(data);
    }

    private synchronized Reply deleteConversation(Call call) {
        String me = call.nid();
        String other = call.required("to_nid", "缺少聊天对象");
        if (other.equals(SYSTEM_NID)) {
            return Reply.fail("系统消息不能删除");
        }
        List<Message> log = conversation(me, other);
        if (log.isEmpty()) {
            return Reply.fail("会话不存在");
        }
        deleted.computeIfAbsent(me, k -> new HashMap<>()).put(other, log.get(log.size() - 1).n);
        return Reply.ok("删除成功", "");
    }

    private Reply check(Call call) {
        String refusal = refusal(call.nid(), call.param("to_nid"), call.param("type"), call.param("content"));
        return refusal == null ? Reply.ok("ok", "") : Reply.fail(refusal);
    }

    /** "chat_msg": a message sent without a socket, e.g. a post or a card shared to a chat. */
    private Reply sendByHttp(Call call) {
        String me = call.nid();
        String to = call.param("to_user_id");
        String type = call.param("message_type");
        String content = call.param("message");
        String refusal = refusal(me, to, type, content);
        if (refusal != null) {
            return Reply.fail(refusal);
        }
        send(me, to, type, content);
        return Reply.ok("发送成功", "");
    }

    private synchronized Reply settings(Call call) {
        String me = call.nid();
        String other = call.required("to_nid", "缺少聊天对象");
        JSONObject data = new JSONObject();
        data.put("no_notice", muted.getOrDefault(me, Set.of()).contains(other) ? "1" : "0");
        data.put("is_top", pinned.getOrDefault(me, Set.of()).contains(other) ? "1" : "0");
        data.put("is_black", store().blocks(me, other) ? "1" : "0");
        return Reply.ok(data);
    }

    /** Pin and mute are sent without a value: each request turns the setting over. */
    private synchronized Reply toggle(Call call, Map<String, Set<String>> setting, String on, String off) {
        String me = call.nid();
        String other = call.required("to_nid", "缺少聊天对象");
        Set<String> set = setting.computeIfAbsent(me, k -> new HashSet<>());
        boolean now = set.add(other) || !set.remove(other);
        JSONObject data = new JSONObject();
        data.put("value", now ? "1" : "0");
        return Reply.ok(now ? on : off, data);
    }

    /** Why this message may not go from one user to another, or null when it may. */
    private String refusal(String from, String to, String type, String content) {
        if (to.isEmpty() || (store().user(to) == null && !ACCOUNTS.containsKey(to))) {
            return "用户不存在";
        }
        if (to.equals(from)) {
            return "不能给自己发消息";
        }
        if (to.equals(SYSTEM_NID)) {
            return "系统通知不能回复";
        }
        if (store().blocks(from, to)) {
            return "你已将对方加入黑名单";
        }
        if (store().blocks(to, from)) {
            return "对方已拒收你的消息";
        }
        if (!TYPES.contains(type)) {
            return "不支持的消息类型";
        }
        if (content.trim().isEmpty()) {
            return "消息不能为空";
        }
        if (type.equals("text") && content.length() > MAX_TEXT) {
            return "消息不能超过" + MAX_TEXT + "字";
        }
        if (type.equals("text") && PHONE.matcher(content).find()) {
            return "为保护隐私，请勿发送手机号";
        }
        return null;
    }

    private void receive(Connection connection, String text) {
        JSONObject frame;
        try {
            frame = JSON.parseObject(text);
        } catch (RuntimeException e) {
            return;
        }
        if (frame == null) {
            return;
        }
        if ("ping".equals(frame.getString("type"))) {
            connection.socket.send("{\"type\":\"pong\"}");
            return;
        }
        String from = frame.getString("user_id");
        if (from == null || store().user(from) == null
                || (!connection.user.isEmpty() && !connection.user.equals(from))) {
            return;
        }
        String to = frame.getString("to_user_id") == null ? "" : frame.getString("to_user_id");
        connection.user = from;
        connection.peer = to;
        String content = frame.getString("message") == null ? "" : frame.getString("message");
        String type = frame.getString("message_type") == null ? "" : frame.getString("message_type");
        if (!content.isEmpty() && refusal(from, to, type, content) == null) {
            send(from, to, type, content);
        }
    }

    /** Keeps a message and hands it to the recipient's open sockets. */
    private synchronized void send(String from, String to, String type, String content) {
        Message m = add(from, to, type, content, "");
        JSONObject frame = row(m);
        for (Connection c : connections.values()) {
            if (c.user.equals(to)) {
                c.socket.send(frame.toJSONString());
                m.read |= c.peer.equals(from);
            }
        }
    }

    private Message add(String from, String to, String type, String content, String link) {
        Message m = new Message(nextN++, from, to, type, content, link);
        messages.add(m);
        return m;
    }

    private List<Message> conversation(String me, String other) {
        List<Message> log = new ArrayList<>();
        int after = deletedUpTo(me, other);
        for (Message m : messages) {
            if (m.between(me, other) && m.n > after) {
                log.add(m);
            }
        }
        return log;
    }

    private int deletedUpTo(String me, String other) {
        return deleted.getOrDefault(me, Map.of()).getOrDefault(other, 0);
    }

    /** A message as loglist and the socket give it. */
    private JSONObject row(Message m) {
        JSONObject row = new JSONObject();
        row.put("n", String.valueOf(m.n));
        row.put("user_id", m.from);
        row.put("to_user_id", m.to);
        row.put("message", m.content);
        row.put("message_type", m.type);
        row.put("avatar", avatar(m.from));
        row.put("time", System.currentTimeMillis() - m.time < 60_000 ? "刚刚" : label(m.time));
        row.put("group_time", label(m.time));
        row.put("alive", connections.values().stream().anyMatch(c -> c.user.equals(m.from)) ? 1 : 0);
        row.put("link", m.link);
        row.put("time_length", "");
        if (m.type.equals("pic") || m.type.equals("audio") || m.type.equals("video")) {
            row.putAll(store().uploadFields(m.content));
        }
        if (CARD_DESC.containsKey(m.type)) {
            JSONObject card = new JSONObject();
            card.put("avt", avatar(m.content));
            card.put("title", nickname(m.content));
            card.put("desc", CARD_DESC.get(m.type));
            card.put("to_nid", m.content);
            row.put("message_data", card);
        } else if (m.type.equals("dynamic")) {
            row.put("message_data", postCard(m.content));
        }
        return row;
    }

    private JSONObject postCard(String aid) {
        JSONObject post = store().post(aid);
        JSONObject card = new JSONObject();
        card.put("aid", aid);
        List<String> pics = new ArrayList<>();
        if (post != null && post.getJSONArray("pics") != null) {
            pics = post.getJSONArray("pics").toJavaList(String.class);
        }
        String author = post == null ? "" : post.getString("nid");
        card.put("to_nid", author);
        card.put("title", post == null ? "动态已删除" : nickname(author));
        card.put("desc", post == null || post.getString("content") == null ? "" : post.getString("content"));
        card.put("avt", avatar(author));
        card.put("pics", String.join("|", pics.subList(0, Math.min(3, pics.size()))));
        card.put("pics_more", Math.max(0, pics.size() - 3));
        card.put("video", post == null || post.getString("videos") == null ? "" : post.getString("videos"));
        card.put("video_pic", post == null || post.getString("video_pic") == null ? "" : post.getString("video_pic"));
        return card;
    }

    /**
     * At most one member every ten minutes, each once: a user of the other sex in the viewer's city
     * whom the viewer has not chatted with, newest first. Needs the viewer's sex and city.
     */
    private JSONArray recommendation(JSONObject viewer) {
        JSONArray result = new JSONArray();
        String me = viewer.getString("nid");
        String sex = viewer.getString("sex");
        String city = viewer.getString("city");
        long now = System.currentTimeMillis();
        if (sex == null || sex.isEmpty() || city == null || city.isEmpty()
                || now - lastRecommended.getOrDefault(me, 0L) < RECOMMEND_EVERY_MS) {
            return result;
        }
        List<JSONObject> users;
        synchronized (store()) {
            users = new ArrayList<>(store().users.values());
        }
        Set<String> seen = recommended.computeIfAbsent(me, k -> new HashSet<>());
        for (int i = users.size() - 1; i >= 0; i--) {
            JSONObject u = users.get(i);
            String nid = u.getString("nid");
            if (u.getString("sex") == null || u.getString("sex").isEmpty() || sex.equals(u.getString("sex"))
                    || !city.equals(u.getString("city")) || seen.contains(nid) || store().blocks(me, nid)
                    || store().blocks(nid, me) || messages.stream().anyMatch(m -> m.between(me, nid))) {
                continue;
            }
            seen.add(nid);
            lastRecommended.put(me, now);
            JSONObject member = new JSONObject();
            for (String field : new String[] {"nid", "nickname", "avatar", "sex", "age", "tall", "zhiye", "city"}) {
                member.put(field, u.getString(field) == null ? "" : u.getString(field));
            }
            member.put("verify", "1".equals(u.getString("verify")) ? "已实名" : "");
            member.put("link", "");
            result.add(member);
            break;
        }
        return result;
    }

    private String nickname(String nid) {
        JSONObject user = store().user(nid);
        return ACCOUNTS.containsKey(nid) ? ACCOUNTS.get(nid) : user == null ? "" : user.getString("nickname");
    }

    private String avatar(String nid) {
        JSONObject user = store().user(nid);
        return user == null || user.getString("avatar") == null ? "" : user.getString("avatar");
    }

    /** Today "HH:mm", yesterday "昨天 HH:mm", this year "MM-dd HH:mm", else the whole date. */
    static String label(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar day = Calendar.getInstance();
        String pattern = "yyyy-MM-dd HH:mm";
        if (sameDay(then, day)) {
            pattern = "HH:mm";
        } else {
            day.add(Calendar.DAY_OF_MONTH, -1);
            if (sameDay(then, day)) {
                pattern = "昨天 HH:mm";
            } else if (then.get(Calendar.YEAR) == day.get(Calendar.YEAR)) {
                pattern = "MM-dd HH:mm";
            }
        }
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
