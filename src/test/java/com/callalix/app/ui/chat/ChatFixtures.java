package com.callalix.app.ui.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callalix.app.testing.TestServer;
import com.callalix.app.testing.Waits;
import com.callalix.app.utils.ApiConfig;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** The chat tests' helpers: the other user on a socket of their own, server calls, chat rows. */
public final class ChatFixtures {

    private static final OkHttpClient HTTP = new OkHttpClient();

    private ChatFixtures() {
    }

    public static JSONObject call(String key, String... fields) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            map.put(fields[i], fields[i + 1]);
        }
        return TestServer.call(key, map);
    }

    /** A new user with this sex and city ("" leaves them unset). */
    public static JSONObject user(String sex, String city) throws Exception {
        JSONObject session = TestServer.signUp();
        if (!sex.isEmpty()) {
            call("xq", "act", "save", "access_token", token(session), "sex", sex, "city", city);
        }
        return session;
    }

    public static String token(JSONObject session) throws Exception {
        return session.getString("access_token");
    }

    /** A message sent without a socket, as the share sheet sends one. */
    public static JSONObject say(JSONObject from, String to, String text) throws Exception {
        return call("chat_msg", "access_token", token(from), "to_user_id", to, "message_type", "text", "message", text);
    }

    /** The other side of a chat: a user on the chat socket, as their own app would be. */
    public static final class Peer extends WebSocketListener {
        public final String nid;
        public final LinkedBlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
        private final CountDownLatch pong = new CountDownLatch(1);
        private final WebSocket socket;

        /** Connected and named as this user, chatting with another, once the server answers. */
        public Peer(JSONObject session, String chatsWith) throws Exception {
            nid = session.getString("nid");
            String url = ApiConfig.getServerUrl().replaceFirst("^http", "ws") + "ws";
            socket = HTTP.newWebSocket(new Request.Builder().url(url).build(), this);
            send(chatsWith, "", "text");
            socket.send("{\"type\":\"ping\"}");
            assertTrue("no answer on the socket", pong.await(5, TimeUnit.SECONDS));
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject frame = new JSONObject(text);
                if (frame.has("message_type")) {
                    frames.add(frame);
                } else if ("pong".equals(frame.optString("type"))) {
                    pong.countDown();
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        public void send(String to, String message, String type) throws Exception {
            sendAs(nid, to, message, type);
        }

        /** A frame that names any user as its sender. */
        public void sendAs(String userId, String to, String message, String type) throws Exception {
            socket.send(new JSONObject().put("user_id", userId).put("to_user_id", to).put("message", message)
                    .put("message_type", type).toString());
        }

        /** The next chat frame this user gets, while the app's main thread runs. */
        public JSONObject next() {
            Waits.until("a message for " + nid, () -> !frames.isEmpty());
            return frames.poll();
        }

        public void close() {
            socket.close(1000, null);
        }
    }

    /** Opens the chat as the app's pages do, through ShareUtils.startPrivateMessage. */
    public static ChatFragment openChat(FragmentManager fm, String nid, String nickname, String from,
                                        JSONObject postInfo) {
        com.callalix.app.utils.ShareUtils.startPrivateMessage(fm, nid, nickname, "", from, postInfo);
        return shownChat(fm);
    }

    public static ChatFragment shownChat(FragmentManager fm) {
        Waits.until("the chat", () -> fm.findFragmentByTag("ChatDialog") instanceof ChatFragment
                && ((ChatFragment) fm.findFragmentByTag("ChatDialog")).getView() != null);
        return (ChatFragment) fm.findFragmentByTag("ChatDialog");
    }

    public static RecyclerView list(ChatFragment chat) {
        return chat.requireView().findViewById(com.callalix.app.R.id.rv_chat_messages);
    }

    /** The row at this position, scrolled into view. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Waits.until("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static View lastRow(RecyclerView list) {
        return row(list, list.getAdapter().getItemCount() - 1);
    }

    public static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    /** Whether some TextView under root shows exactly this text. */
    public static boolean shows(View root, String text) {
        if (root instanceof android.widget.TextView && root.isShown()
                && text.equals(((android.widget.TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The page (the user page) a tap opened in fm under tag, with its view built. */
    public static Fragment handedTo(FragmentManager fm, String tag) {
        Waits.idle();
        Fragment page = fm.findFragmentByTag(tag);
        assertNotNull(tag + " not opened", page);
        assertNotNull(tag + " has no view", page.getView());
        return page;
    }
}
