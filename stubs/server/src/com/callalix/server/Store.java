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

/** The server's state, kept in memory: users and their tokens, follows, visits and uploaded files. */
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
    final List<Visit> visits = new ArrayList<>();
    private final Path uploads;
    private int nextNid = 10000001;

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
        Set<String> set = following.computeIfAbsent(nid, k -> new LinkedHashSet<>());
        if (set.remove(target)) {
            return false;
        }
        set.add(target);
        return true;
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

    synchronized void visit(String visitor, String visited) {
        if (!visitor.equals(visited)) {
            visits.add(new Visit(visitor, visited, now()));
        }
    }

    synchronized int visitorCount(String nid) {
        return (int) visits.stream().filter(v -> v.visited.equals(nid)).count();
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

    byte[] upload(String name) {
        Path file = uploads.resolve(name).normalize();
        try {
            return file.startsWith(uploads) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
