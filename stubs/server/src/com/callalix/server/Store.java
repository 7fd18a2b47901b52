package com.callalix.server;

import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server's state, kept in memory: users and their tokens, follows, blocks, hidden users and
 * remarks, visits, posts with their likes, favourites and comments, notices, and uploaded files.
 */
final class Store {

    /** One look at another user's page. */
    static final class Visit {
        final String visitor;
        final String visited;
        final String time;

        Visit(String visitor, String visited, String time) {
            this.visitor = visitor;
            this.visited = visited;
            this.time = time;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Set<String>> following = new HashMap<>();
    /** nid -> the users nid blocked, each with when, in the order blocked. */
    private final Map<String, Map<String, String>> blocks = new HashMap<>();
    /** nid -> users whose content nid does not want to see ("no_look"). */
    private final Map<String, Set<String>> hiding = new HashMap<>();
    /** nid -> (user -> the name nid gave that user). */
    private final Map<String, Map<String, String>> remarks = new HashMap<>();
    final List<Visit> visits = new ArrayList<>();
    /** aid -> post: aid, nid, content, pics, pics_big, videos, video_pic, video_time, views, shares, inputtime. */
    final Map<String, JSONObject> posts = new LinkedHashMap<>();
    private final Map<String, Set<String>> postLikes = new HashMap<>();
    private final Map<String, Set<String>> postFavs = new HashMap<>();
    /** Served upload name -> the fields sent with it (time_length, width, height, video_pic). */
    private final Map<String, JSONObject> uploadFields = new HashMap<>();
    /** Comments in the order they were written: cid, aid, nid, content, parent cid, to_nid, inputtime. */
    final List<JSONObject> comments = new ArrayList<>();
    /** nid -> the user's notices, oldest first: notice_id, type, related_id, content, time, is_read, sender_id. */
    private final Map<String, List<JSONObject>> notices = new HashMap<>();
    private final Path uploads;
    private int nextNid = 10000001;
    private int nextAid = 1;
    private int nextCid = 1;
    private int nextNoticeId = 1;

    Store() {
        try {
            uploads = Files.createTempDirectory("callalix-uploads");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized String newSmsCode(String phone) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        smsCodes.put(phone, code);
        return code;
    }

    /** A code is good once: a right one is used up. */
    synchronized boolean useSmsCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(smsCodes.get(phone))) {
            return false;
        }
        smsCodes.remove(phone);
        return true;
    }

    synchronized JSONObject createUser(String phone) {
        JSONObject user = new JSONObject();
        String nid = String.valueOf(nextNid++);
        user.put("nid", nid);
        user.put("phone", phone);
        user.put("psw", "");
        user.put("nickname", "用户" + phone.substring(Math.max(0, phone.length() - 4)));
        user.put("sex", "");
        user.put("avatar", "");
        user.put("avatar_sh", "");
        user.put("verify", "0");
        user.put("point", 0);
        user.put("inputtime", now());
        users.put(nid, user);
        return user;
    }

    synchronized JSONObject user(String nid) {
        return users.get(nid);
    }

    synchronized JSONObject userByPhone(String phone) {
        for (JSONObject user : users.values()) {
            if (phone.equals(user.getString("phone"))) {
                return user;
            }
        }
        return null;
    }

    synchronized JSONObject userByToken(String token) {
        String nid = tokens.get(token);
        return nid == null ? null : users.get(nid);
    }

    synchronized String newToken(String nid) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.put(token, nid);
        return token;
    }

    synchronized void deleteUser(String nid) {
        users.remove(nid);
        tokens.values().removeIf(nid::equals);
        following.remove(nid);
        following.values().forEach(set -> set.remove(nid));
    }

    /** Follows or unfollows; answers whether nid now follows target. */
    synchronized boolean toggleFollow(String nid, String target) {
        return toggle(following, nid, target);
    }

    synchronized boolean follows(String nid, String target) {
        return following.getOrDefault(nid, Set.of()).contains(target);
    }

    synchronized List<String> followingOf(String nid) {
        return new ArrayList<>(following.getOrDefault(nid, Set.of()));
    }

    synchronized List<String> fansOf(String nid) {
        List<String> fans = new ArrayList<>();
        following.forEach((fan, set) -> {
            if (set.contains(nid)) {
                fans.add(fan);
            }
        });
        return fans;
    }

    /** Blocks target for nid; blocking again keeps the first time. */
    synchronized void block(String nid, String target) {
        blocks.computeIfAbsent(nid, k -> new LinkedHashMap<>()).putIfAbsent(target, now());
    }

    synchronized boolean blocks(String nid, String target) {
        return blocks.getOrDefault(nid, Map.of()).containsKey(target);
    }

    /** Answers whether target was blocked by nid. */
    synchronized boolean unblock(String nid, String target) {
        Map<String, String> blocked = blocks.get(nid);
        return blocked != null && blocked.remove(target) != null;
    }

    /** The users nid blocked (nid -> when), in the order blocked. */
    synchronized Map<String, String> blockedBy(String nid) {
        return new LinkedHashMap<>(blocks.getOrDefault(nid, Map.of()));
    }

    /** nid no longer sees target's content. */
    synchronized void hide(String nid, String target) {
        hiding.computeIfAbsent(nid, k -> new LinkedHashSet<>()).add(target);
    }

    synchronized boolean hides(String nid, String target) {
        return hiding.getOrDefault(nid, Set.of()).contains(target);
    }

    synchronized void setRemark(String nid, String target, String remark) {
        remarks.computeIfAbsent(nid, k -> new HashMap<>()).put(target, remark);
    }

    /** The name nid gave target, or "". */
    synchronized String remark(String nid, String target) {
        return remarks.getOrDefault(nid, Map.of()).getOrDefault(target, "");
    }

    synchronized void visit(String visitor, String visited) {
        if (!visitor.equals(visited)) {
            visits.add(new Visit(visitor, visited, now()));
        }
    }

    synchronized int visitorCount(String nid) {
        return (int) visits.stream().filter(v -> v.visited.equals(nid)).count();
    }

    synchronized JSONObject createPost(String nid) {
        JSONObject post = new JSONObject();
        String aid = String.valueOf(nextAid++);
        post.put("aid", aid);
        post.put("nid", nid);
        post.put("views", 0);
        post.put("shares", 0);
        post.put("inputtime", now());
        posts.put(aid, post);
        return post;
    }

    synchronized JSONObject post(String aid) {
        return posts.get(aid);
    }

    synchronized void deletePost(String aid) {
        posts.remove(aid);
        postLikes.remove(aid);
        postFavs.remove(aid);
        comments.removeIf(c -> aid.equals(c.getString("aid")));
    }

    /** Likes or takes the like back; answers whether nid now likes the post. */
    synchronized boolean toggleLike(String aid, String nid) {
        return toggle(postLikes, aid, nid);
    }

    /** Favourites or takes it back; answers whether nid now keeps the post. */
    synchronized boolean toggleFav(String aid, String nid) {
        return toggle(postFavs, aid, nid);
    }

    synchronized boolean likes(String aid, String nid) {
        return postLikes.getOrDefault(aid, Set.of()).contains(nid);
    }

    synchronized boolean favs(String aid, String nid) {
        return postFavs.getOrDefault(aid, Set.of()).contains(nid);
    }

    synchronized JSONObject addComment(String aid, String nid, String content, String parentCid, String toNid) {
        JSONObject comment = new JSONObject();
        comment.put("cid", String.valueOf(nextCid++));
        comment.put("aid", aid);
        comment.put("nid", nid);
        comment.put("content", content);
        comment.put("parent", parentCid);
        comment.put("to_nid", toNid);
        comment.put("inputtime", now());
        comments.add(comment);
        return comment;
    }

    synchronized int commentCount(String aid) {
        return (int) comments.stream().filter(c -> aid.equals(c.getString("aid"))).count();
    }

    /** Tells a user what another did (type "tiezi": to the post relatedId); one's own acts make none. */
    synchronized void addNotice(String toNid, String senderNid, String type, String relatedId, String content) {
        if (toNid == null || toNid.equals(senderNid)) {
            return;
        }
        JSONObject notice = new JSONObject();
        notice.put("notice_id", String.valueOf(nextNoticeId++));
        notice.put("type", type);
        notice.put("related_id", relatedId);
        notice.put("content", content);
        notice.put("time", now());
        notice.put("is_read", "0");
        notice.put("sender_id", senderNid);
        notices.computeIfAbsent(toNid, k -> new ArrayList<>()).add(notice);
    }

    synchronized int unreadNotices(String nid) {
        return (int) notices.getOrDefault(nid, List.of()).stream().filter(n -> "0".equals(n.getString("is_read"))).count();
    }

    /** A user's notices, newest first, as they stand; then all of them count as read. */
    synchronized List<JSONObject> readNotices(String nid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject notice : notices.getOrDefault(nid, List.of())) {
            list.add(0, new JSONObject(notice));
            notice.put("is_read", "1");
        }
        return list;
    }

    /**
     * A post as the app's lists and detail pages read it, with the viewer's own like, favourite
     * and follow marks.
     */
    synchronized JSONObject postView(JSONObject post, String viewer) {
        JSONObject view = new JSONObject(post);
        String aid = post.getString("aid");
        JSONObject author = users.get(post.getString("nid"));
        view.put("nickname", author == null ? "" : author.getString("nickname"));
        view.put("avatar", author == null ? "" : author.getString("avatar"));
        view.put("likes", postLikes.getOrDefault(aid, Set.of()).size());
        view.put("favs", String.valueOf(postFavs.getOrDefault(aid, Set.of()).size()));
        view.put("pl_total", commentCount(aid));
        view.put("isLike", likes(aid, viewer) ? "1" : "0");
        view.put("isFav", favs(aid, viewer) ? "1" : "0");
        view.put("isGz", follows(viewer, post.getString("nid")) ? "1" : "0");
        return view;
    }

    private static boolean toggle(Map<String, Set<String>> sets, String key, String member) {
        Set<String> set = sets.computeIfAbsent(key, k -> new LinkedHashSet<>());
        if (set.remove(member)) {
            return false;
        }
        set.add(member);
        return true;
    }

    /** Keeps an uploaded file and answers the name it is served under. */
    String saveUpload(String fileName, byte[] bytes) {
        String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "";
        byte[] id = new byte[8];
        RANDOM.nextBytes(id);
        String name = HexFormat.of().formatHex(id) + ext;
        try {
            Files.write(uploads.resolve(name), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return name;
    }

    synchronized void keepUploadFields(String name, JSONObject fields) {
        uploadFields.put(name, fields);
    }

    /** The fields sent with the upload served at this URL, or an empty object. */
    synchronized JSONObject uploadFields(String url) {
        JSONObject fields = uploadFields.get(url.substring(url.lastIndexOf('/') + 1));
        return fields == null ? new JSONObject() : fields;
    }

    byte[] upload(String name) {
        Path file = uploads.resolve(name).normalize();
        try {
            return file.startsWith(uploads) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
