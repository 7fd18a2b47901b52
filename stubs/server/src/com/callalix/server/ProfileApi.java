package com.callalix.server;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One's own lists on the profile tab: "xq" lookme (who looked at my page) and lookother (whose
 * pages I looked at), from the visits xq show records; "dynamic" favlist (the posts I keep).
 */
final class ProfileApi extends Api {

    ProfileApi(StubServer server) {
        super(server);
        on("xq", "lookme", call -> visits(call.nid(), true));
        on("xq", "lookother", call -> visits(call.nid(), false));
        on("dynamic", "favlist", this::favourites);
    }

    /**
     * One row a person, the latest look first: nid, nickname, avatar, sex, visit_time (the latest
     * look) and home_visit (how many looks).
     */
    private Reply visits(String nid, boolean atMe) {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        Store store = store();
        synchronized (store) {
            List<Store.Visit> visits = new ArrayList<>(store.visits);
            for (int i = visits.size() - 1; i >= 0; i--) {
                Store.Visit visit = visits.get(i);
                if (!(atMe ? visit.visited : visit.visitor).equals(nid)) {
                    continue;
                }
                JSONObject user = store.user(atMe ? visit.visitor : visit.visited);
                if (user == null) {
                    continue;
                }
                JSONObject row = rows.computeIfAbsent(user.getString("nid"), key -> {
                    JSONObject first = new JSONObject();
                    for (String field : new String[] {"nid", "nickname", "avatar", "sex"}) {
                        first.put(field, user.getString(field) == null ? "" : user.getString(field));
                    }
                    first.put("visit_time", visit.time);
                    return first;
                });
                row.put("home_visit", String.valueOf(row.getIntValue("home_visit") + 1));
            }
        }
        JSONArray list = new JSONArray();
        list.addAll(rows.values());
        return Reply.ok(list);
    }

    /** The posts the user keeps, newest first, as the lists read them. */
    private Reply favourites(Call call) {
        String nid = call.nid();
        JSONArray list = new JSONArray();
        Store store = store();
        synchronized (store) {
            List<JSONObject> posts = new ArrayList<>(store.posts.values());
            for (int i = posts.size() - 1; i >= 0; i--) {
                if (store.favs(posts.get(i).getString("aid"), nid)) {
                    list.add(store.postView(posts.get(i), nid));
                }
            }
        }
        return Reply.ok(list);
    }
}
