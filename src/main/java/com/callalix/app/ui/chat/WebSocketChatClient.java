/*
 * Opens one OkHttp WebSocket chat session between the current user and one peer, and reports its
 * events to a WebSocketChatListener. connect() builds the socket URL from the configured server
 * URL, and once the socket opens it sends an auth frame carrying both user IDs. sendMessage() then
 * sends JSON text frames with the same IDs, or a bare ping frame. Incoming text and binary frames
 * are both parsed as JSON and handed to the listener. The isConnecting and isOpen flags are shared
 * between the public methods and the socket callbacks, and stop connect() from opening a second
 * socket while one is pending or open.
 */
package com.callalix.app.ui.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.callalix.app.utils.ApiConfig;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketChatClient {
    private static final String TAG = "WebSocketChatClient";
    /** The chat socket is served at "ws" on the app's server. */
    private static final String WEBSOCKET_PATH = "ws";

    /**
     * Application context, so holding this client does not keep an Activity alive.
     */
    private Context context;
    private WebSocket webSocket;
    private OkHttpClient client;
    private WebSocketChatListener listener;
    private String currentUserId; // 当前登录用户的ID
    private String toNid; // 聊天对象的ID
    private String currentUserAvatar; // 当前用户头像URL

    /**
     * Set by connect() and cleared when the socket opens, fails or closes; together with isOpen it
     * turns a repeated connect() into a no-op.
     */
    private boolean isConnecting = false;
    private boolean isOpen = false;
    // 回调接口，用于处理 WebSocket 事件
    public interface WebSocketChatListener {
        void onConnectionOpen();
        void onMessageReceived(JSONObject messageData);
        void onConnectionFailure(Throwable t, Response response);
        void onConnectionClosed(int code, String reason);
        void onAuthSuccess();
    }

    /**
     * Builds the OkHttp client with 10-second connect, read and write timeouts; no connection is
     * made until connect() is called.
     */
    public WebSocketChatClient(Context context, String currentUserId, String toNid, String currentUserAvatar, WebSocketChatListener listener) {
        this.context = context.getApplicationContext(); // 使用 ApplicationContext
        this.currentUserId = currentUserId;
        this.toNid = toNid;
        this.currentUserAvatar = currentUserAvatar;
        this.listener = listener;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Returns without doing anything if a socket is pending or open, or if either user ID is
     * empty. Otherwise the socket object is created at once and the outcome arrives later through
     * the anonymous listener. Its callbacks run on OkHttp's threads, so listener code that touches
     * views must post to the main thread.
     */
    public void connect() {
        if (isConnecting || isOpen) {
            Log.d(TAG, "WebSocket已经在连接或已连接，跳过重复连接");
            return;
        }
        if (TextUtils.isEmpty(currentUserId) || TextUtils.isEmpty(toNid)) {
            Log.e(TAG, "用户ID或对方ID为空，无法连接WebSocket");
            return;
        }
        isConnecting = true;

        // Rewrites the leading "http" to "ws", so an http base becomes ws and an https base
        // becomes wss, then appends "ws" directly; a base ending in "/api/" yields a path ending
        // in "/api/ws", so the base needs its trailing slash.
        String url = ApiConfig.getServerUrl().replaceFirst("^http", "ws") + WEBSOCKET_PATH;
        Request request = new Request.Builder().url(url).build();
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                isConnecting = false;
                isOpen = true;
                Log.d(TAG, "WebSocket 连接成功");
                if (listener != null) {
                    listener.onConnectionOpen();
                }
                // 连接成功后发送认证消息
                sendAuthMessage();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                Log.d(TAG, "收到文本消息: " + text);
                handleReceivedMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                Log.d(TAG, "收到二进制消息: " + bytes.hex());
                handleReceivedMessage(bytes.utf8()); // 按UTF-8编码的JSON解析二进制消息
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                Log.d(TAG, "WebSocket 连接正在关闭: " + code + " / " + reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                isConnecting = false;
                isOpen = false;
                Log.d(TAG, "WebSocket 连接已关闭: " + code + " / " + reason);
                if (listener != null) {
                    listener.onConnectionClosed(code, reason);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                isConnecting = false;
                isOpen = false;
                // EOF, a "Socket closed" SocketException and a "Connection reset by peer"
                // IOException count as ordinary disconnects and are logged only at debug level;
                // anything else is logged as an error. The listener receives onConnectionFailure
                // in both cases.
                if (!(t instanceof EOFException) && !(t instanceof SocketException && "Socket closed".equals(t.getMessage())) && !(t instanceof IOException && "Connection reset by peer".equals(t.getMessage()))) {
                    isConnecting = false;
                    Log.e(TAG, "WebSocket 连接失败", t); // 对于真正的其他失败，打印错误日志
                }else{
                    Log.d(TAG, "WebSocket 连接关闭: "); // 对于正常断开的情况，打印一条 debug 级别的信息
                }
                if (listener != null) {
                    listener.onConnectionFailure(t, response);
                }
            }
        });
    }

    /**
     * Clears both flags first so a later connect() can proceed, and sends a normal-closure (1000)
     * close frame. It then drops the socket reference, which makes isConnected() false, and
     * cancels every call still queued or running on this client's dispatcher.
     */
    public void disconnect() {
        isConnecting = false;
        isOpen = false;
        if (webSocket != null) {
            // 发送关闭握手，确保服务器知道客户端主动关闭
            webSocket.close(1000, "Client Disconnected");
            webSocket = null; // 置空以防重复关闭或再次使用
        }
        if (client != null) {
            client.dispatcher().cancelAll();
        }
    }

    /**
     * Sends the first frame after opening: the two user IDs with an empty text message. A JSON
     * error or a false return from send() is only logged; the caller is not told.
     */
    private void sendAuthMessage() {
        if (webSocket == null || currentUserId == null || toNid == null) return;
        try {
            JSONObject authJson = new JSONObject();
            authJson.put("user_id", currentUserId);
            authJson.put("to_user_id", toNid);
            authJson.put("message", ""); // 空消息也传空字符串
            authJson.put("message_type", "text");

            String authMessageStr = authJson.toString();
            boolean sent = webSocket.send(authMessageStr);
            if (sent) {
                Log.d(TAG, "发送认证消息成功: " + authMessageStr);
            } else {
                Log.e(TAG, "发送认证消息失败: " + authMessageStr);
            }
        } catch (JSONException e) {
            Log.e(TAG, "构建认证消息 JSON 失败", e);
        }
    }

    /**
     * Starts a connection if none is pending or open, but does not wait for it. Returns true only
     * when OkHttp accepted the frame for sending. Ping frames carry only a type field; other
     * frames need non-empty text and both IDs, and include the avatar URL only when one is set.
     */
    public boolean sendMessage(String message, String messageType) {
        if (!isConnecting && !isOpen) {
            // 如果当前不是连接状态（或者已经断开），尝试重连
            connect();
        }

        // isConnected() is already true once connect() has created the socket object, before the
        // handshake finishes.
        if (webSocket == null || !isConnected()) {
            Log.w(TAG, "WebSocket未连接，无法发送消息");
            return false;
        }

        try {
            JSONObject messageJson = new JSONObject();
            if ("ping".equals(messageType)) { // 处理 ping 消息
                messageJson.put("type", "ping");
            } else {
                if (TextUtils.isEmpty(message) ) {
                    Log.w(TAG, "消息内容或用户ID/对方ID为空，无法发送消息");
                    return false;
                }
                if  (currentUserId == null || toNid == null) {
                    Log.w(TAG, "消息内容或用户ID/对方ID为空，无法发送消息");
                    return false;
                }
                messageJson.put("user_id", currentUserId);
                messageJson.put("to_user_id", toNid);
                messageJson.put("message", message); // 消息内容
                messageJson.put("message_type", messageType); // 消息类型
                if (!TextUtils.isEmpty(currentUserAvatar)) {
                    messageJson.put("avatar", currentUserAvatar);
                }
            }


            String messageStr = messageJson.toString();
            boolean sent = webSocket.send(messageStr);
            if (sent) {
                Log.d(TAG, "WebSocket 消息发送成功: " + messageStr);
            } else {
                Log.e(TAG, "WebSocket 消息发送失败: " + messageStr);
            }
            return sent;
        } catch (JSONException e) {
            Log.e(TAG, "构建消息 JSON 失败", e);
            return false;
        }
    }

    /**
     * Frames that are not valid JSON objects are logged and dropped, so the listener only ever
     * receives parsed objects.
     */
    private void handleReceivedMessage(String text) {
        try {
            JSONObject jsonObject = new JSONObject(text);
            if (listener != null) {
                listener.onMessageReceived(jsonObject);
            }
        } catch (JSONException e) {
            Log.e(TAG, "解析收到的 WebSocket 消息 JSON 失败: " + text, e);
        }
    }

    /**
     * True from socket creation in connect() until disconnect() clears the reference; it does not
     * read isOpen.
     */
    public boolean isConnected() {
        return webSocket != null; //简单判断
    }
    public boolean isConnecting() {
        return isConnecting;
    }
}
