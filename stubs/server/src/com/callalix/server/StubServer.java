/*
 * Stand-in for the app's server, which can't be had here: a small working server on this machine
 * that keeps its state in memory. Requests are form or multipart POSTs to "/?op=<key>" with "act"
 * choosing the action and "access_token" naming the user; replies carry the inner reply
 * {success, msg, data} encrypted in "data", or plain with "_d=1". Uploads are served back under
 * /uploads/, the chat's WebSocket at /ws. Start it with: mvn -q test-compile exec:java (see
 * README).
 */
package com.callalix.server;

import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MultipartReader;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class StubServer {

    public static final int DEFAULT_PORT = 8765;
    private static final Pattern DISPOSITION_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern DISPOSITION_FILE = Pattern.compile("filename=\"([^\"]*)\"");

    private final MockWebServer web = new MockWebServer();
    private final Store store = new Store();
    /** WebSockets by path (the chat's), each with the listener of all its connections. */
    private final Map<String, WebSocketListener> sockets = new HashMap<>();
    private final Map<String, Map<String, Api.Action>> actions = new HashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** Plain pages by path (the billing stand-in's pay check), answered with their JSON text. */
    private final Map<String, Function<HttpUrl, String>> pages = new HashMap<>();
    private final Billing billing;

    private StubServer() {
        new ChatApi(this);
        new SmsApi(this);
        new MemberApi(this);
        new XqApi(this);
        new UploadApi(this);
        new PostApi(this);
        new InteractionApi(this);
        new CommentApi(this);
        new FeedApi(this);
        new NoticeApi(this);
        billing = new Billing(this);
        new StoneApi(this, billing);
        new PeopleApi(this);
        new ProfileApi(this);
        new AccountApi(this);
        new VerifyApi(this);
        new BlockApi(this);
        new VideoApi(this);
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return StubServer.this.dispatch(request);
            }
        });
    }

    /** Starts a server on this machine; port 0 takes a free one. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer();
        server.web.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Callalix stub server at " + server.baseUrl());
        Thread.currentThread().join();
    }

    /** The address the app takes as its server setting, ending in "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + web.getPort() + "/";
    }

    public void shutdown() throws IOException {
        web.shutdown();
    }

    /** What the server has logged, the SMS codes it "sent" among them. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    void log(String line) {
        log.add(line);
        System.out.println("[stub server] " + line);
    }

    void registerSocket(String path, WebSocketListener listener) {
        sockets.put(path, listener);
    }

    void register(String key, String act, Api.Action action) {
        actions.computeIfAbsent(key, k -> new HashMap<>()).put(act, action);
    }

    void page(String path, Function<HttpUrl, String> page) {
        pages.put(path, page);
    }

    Store store() {
        return store;
    }

    Billing billing() {
        return billing;
    }

    String uploadUrl(String name) {
        return baseUrl() + "uploads/" + name;
    }

    private MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "/" : url.encodedPath();
        if (sockets.containsKey(path)) {
            return new MockResponse().withWebSocketUpgrade(sockets.get(path));
        }
        if (path.startsWith("/uploads/")) {
            byte[] bytes = store.upload(path.substring("/uploads/".length()));
            return bytes == null ? new MockResponse().setResponseCode(404)
                    : new MockResponse().setBody(new Buffer().write(bytes));
        }
        if (pages.containsKey(path)) {
            return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                    .setBody(pages.get(path).apply(url));
        }
        String key = url == null ? null : url.queryParameter("op");
        Map<String, Api.Action> keyActions = key == null ? null : actions.get(key);
        if (keyActions == null) {
            return new MockResponse().setResponseCode(404).setBody("no such API: " + key);
        }
        Call call = new Call();
        try {
            readFields(request, url, call);
        } catch (IOException e) {
            return new MockResponse().setResponseCode(400).setBody(e.getMessage());
        }
        call.user = store.userByToken(call.param("access_token"));
        Api.Action action = keyActions.containsKey(call.act()) ? keyActions.get(call.act()) : keyActions.get(null);
        Reply reply;
        try {
            reply = action == null ? Reply.fail("未知操作: " + call.act()) : action.run(call);
        } catch (Reply failure) {
            reply = failure;
        }
        JSONObject inner = reply.toJson();
        String body;
        if ("1".equals(call.param("_d"))) {
            body = inner.toJSONString();
        } else {
            JSONObject outer = new JSONObject();
            outer.put("success", reply.success);
            outer.put("msg", reply.getMessage());
            outer.put("data", Crypto.encrypt(inner.toJSONString()));
            body = outer.toJSONString();
        }
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body);
    }

    private static void readFields(RecordedRequest request, HttpUrl url, Call call) throws IOException {
        for (String name : url.queryParameterNames()) {
            if (!name.equals("op")) {
                call.add(name, url.queryParameter(name));
            }
        }
        String type = request.getHeader("Content-Type");
        Buffer body = request.getBody();
        if (type != null && type.startsWith("multipart/")) {
            String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            try (MultipartReader reader = new MultipartReader(body, boundary)) {
                MultipartReader.Part part;
                while ((part = reader.nextPart()) != null) {
                    readPart(part, call);
                }
            }
        } else if (body.size() > 0) {
            for (String pair : body.readUtf8().split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                call.add(name, value);
            }
        }
    }

    private static void readPart(MultipartReader.Part part, Call call) throws IOException {
        Headers headers = part.headers();
        String disposition = headers.get("Content-Disposition");
        Matcher name = DISPOSITION_NAME.matcher(disposition == null ? "" : disposition);
        if (!name.find()) {
            return;
        }
        Matcher file = DISPOSITION_FILE.matcher(disposition);
        byte[] bytes = part.body().readByteArray();
        if (file.find()) {
            call.files.put(name.group(1), new Call.Upload(file.group(1), headers.get("Content-Type"), bytes));
        } else {
            call.add(name.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }
}
