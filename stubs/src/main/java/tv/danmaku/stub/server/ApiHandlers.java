/*
 * Stand-in for the product's web API (test/start harness only): video lists, the category index,
 * video view with pages, search and suggestions, specials/bangumi, member info, history, the
 * dynamic feed and live rooms, each computed from the StubStore.
 */
package tv.danmaku.stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds each browsing reply from the StubStore on every request. videoItem adds the store's
 * danmaku, favourite and comment counts to a video's seeded counters. The list, search, dynamic
 * and room handlers sort with StubStore.byDesc and slice with StubStore.page and StubStore.pages.
 * Two routes change state: view removes and re-inserts the video in the caller's insertion-ordered
 * history map, so the latest view is always last, and history/clear drops the whole map. A room's
 * online figure adds s.live().online for its cid when a live source exists, and its comment figure
 * adds the stored danmaku for that cid. Lists are returned either as JSON arrays (array) or as
 * objects keyed "0", "1" and so on (map).
 */
class ApiHandlers {
    static void register(final StubServer s) {
        final StubStore st = s.store();
        s.route("/list", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return list(st, r); }
        });
        s.route("/index", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return index(st); }
        });
        s.route("/view", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return view(st, r); }
        });
        s.route("/search", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return search(st, r); }
        });
        s.route("/suggest", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return suggest(st, r); }
        });
        s.route("/sp", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return special(st, r); }
        });
        s.route("/spview", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return spview(st, r); }
        });
        s.route("/bangumi", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return bangumi(st); }
        });
        s.route("/userinfo", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return userinfo(st, r); }
        });
        s.route("/history", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return history(st, r, false); }
        });
        s.route("/history/clear", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return history(st, r, true); }
        });
        s.route("/dynamic", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return dynamic(st, r); }
        });
        s.route("/api/room_list", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return roomList(st, s, r); }
        });
        s.route("/api/room_info", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return roomInfo(st, s, r); }
        });
    }

    static Resp notLoggedIn() {
        return Resp.error(-101, "not logged in");
    }

    static String date(long epochSeconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        return f.format(new Date(epochSeconds * 1000));
    }

    /** the list item of a video ("V"), with counters computed from the store */
    static JSONObject videoItem(StubStore st, JSONObject v) throws JSONException {
        int aid = v.getInt("aid");
        JSONObject o = new JSONObject();
        o.put("aid", aid).put("typeid", v.optInt("typeid")).put("title", v.optString("title"));
        o.put("pic", v.optString("pic")).put("cover", v.optString("pic"));
        o.put("author", st.uname(v.optInt("mid"))).put("mid", v.optInt("mid"));
        o.put("play", v.optInt("play")).put("click", v.optInt("play"));
        o.put("video_review", v.optInt("video_review") + st.danmakuCount(v));
        o.put("favorites", v.optInt("favorites") + st.favouriteCount(aid));
        o.put("review", v.optInt("review") + st.commentCount(aid));
        o.put("credit", v.optInt("credit")).put("coins", v.optInt("coins"));
        o.put("create", date(v.optLong("pubdate"))).put("pubdate", v.optLong("pubdate"));
        o.put("duration", v.optString("duration")).put("description", v.optString("description"));
        o.put("tag", v.optString("tag")).put("spid", v.optInt("spid")).put("season_id", v.optInt("season_id"));
        o.put("episode", v.optString("episode"));
        return o;
    }

    static List<JSONObject> items(StubStore st, List<JSONObject> videos) throws JSONException {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject v : videos) l.add(videoItem(st, v));
        return l;
    }

    static JSONArray array(List<JSONObject> l) {
        JSONArray a = new JSONArray();
        for (JSONObject o : l) a.put(o);
        return a;
    }

    /** {"0":…,"1":…} form of a list */
    static JSONObject map(List<JSONObject> l) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < l.size(); i++) o.put(String.valueOf(i), l.get(i));
        return o;
    }

    /** sort field of the list/search orders */
    static String orderField(String order) {
        order = StubServer.lower(order);
        if (order.equals("hot") || order.equals("click") || order.equals("ranklevel")) return "play";
        if (order.equals("damku") || order.equals("dm")) return "video_review";
        if (order.equals("stow")) return "favorites";
        if (order.equals("comment") || order.equals("review")) return "review";
        if (order.equals("promote") || order.equals("scores")) return "coins";
        return "pubdate";
    }

    static Resp list(StubStore st, Req r) throws JSONException {
        Set<Integer> tids = r.param("tid") == null ? null : st.tidsOf(r.intParam("tid", 0));
        int mid = r.intParam("mid", 0);
        String tag = StubServer.lower(r.param("tag"));
        boolean original = "1".equals(r.param("original"));
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject v : st.videos.values()) {
            if (tids != null && !tids.contains(v.optInt("typeid"))) continue;
            if (mid != 0 && v.optInt("mid") != mid) continue;
            if (original && !v.optBoolean("original")) continue;
            if (tag.length() > 0 && !StubServer.lower(v.optString("tag")).contains(tag)) continue;
            found.add(videoItem(st, v));
        }
        Collections.sort(found, StubStore.byDesc(orderField(r.param("order"))));
        int size = r.pageSize(20);
        return Resp.ok("pages", StubStore.pages(found.size(), size), "results", found.size(),
                "list", array(StubStore.page(found, r.page(), size)));
    }

    static Resp index(StubStore st) throws JSONException {
        JSONObject root = new JSONObject().put("code", 0);
        for (Integer tid : st.categories.keySet()) {
            Set<Integer> tids = st.tidsOf(tid);
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (JSONObject v : st.videos.values()) if (tids.contains(v.optInt("typeid"))) l.add(videoItem(st, v));
            Collections.sort(l, StubStore.byDesc("play"));
            if (!l.isEmpty()) root.put("type" + tid, array(l.subList(0, Math.min(8, l.size()))));
        }
        return Resp.json(root);
    }

    static Resp view(StubStore st, Req r) throws JSONException {
        JSONObject v = st.videos.get(r.intParam("id", 0));
        if (v == null) return Resp.error(-404, "no such video");
        int mid = r.mid();
        if (mid != 0) {
            Map<Integer, Long> h = st.history.get(mid);
            if (h == null) st.history.put(mid, h = new java.util.LinkedHashMap<Integer, Long>());
            h.remove(v.getInt("aid"));
            h.put(v.getInt("aid"), StubStore.now());
        }
        JSONObject o = videoItem(st, v);
        o.put("created_at", o.getString("create")).put("tid", v.optInt("typeid"));
        o.put("allow_bp", v.optInt("allow_bp")).put("subtitle", v.optString("subtitle"));
        JSONArray pages = v.getJSONArray("pages");
        o.put("pages", pages.length());
        String site = "www." + r.host.substring(r.host.indexOf('.') + 1);
        JSONArray list = new JSONArray();
        for (int i = 0; i < pages.length(); i++) {
            JSONObject p = pages.getJSONObject(i);
            JSONObject item = new JSONObject();
            item.put("page", p.getInt("page")).put("cid", p.getInt("cid")).put("part", p.optString("part"));
            item.put("type", p.optString("from", "vupload")).put("tid", v.optInt("typeid"));
            item.put("link", "http://" + site + "/video/av" + v.getInt("aid") + "/index_" + p.getInt("page") + ".html");
            item.put("weblink", p.optString("weblink")).put("offsite", p.optString("offsite"));
            item.put("has_alias", p.optBoolean("has_alias")).put("vid", p.optString("vid"));
            list.put(item);
        }
        if ("1".equals(r.param("batch"))) {
            o.put("list", list);
        } else {
            int page = Math.min(Math.max(1, r.intParam("page", 1)), list.length());
            JSONObject p = list.getJSONObject(page - 1);
            o.put("cid", p.getInt("cid")).put("partname", p.getString("part")).put("from", p.getString("type"));
            o.put("offsite", p.getString("offsite"));
        }
        o.put("code", 0);
        return Resp.json(o);
    }

    static JSONObject specialItem(StubStore st, JSONObject sp) throws JSONException {
        int spid = sp.getInt("spid");
        JSONObject o = new JSONObject().put("type", "special").put("spid", spid);
        o.put("title", sp.optString("title")).put("pic", sp.optString("cover")).put("cover", sp.optString("cover"));
        o.put("description", sp.optString("description")).put("click", sp.optInt("view"));
        o.put("favourite", followers(st, spid)).put("attention", followers(st, spid));
        o.put("count", episodes(st, spid, 0).size()).put("bgmcount", sp.optString("bgmcount"));
        return o;
    }

    static int followers(StubStore st, int spid) {
        int n = 0;
        for (Set<Integer> s : st.spFollows.values()) if (s.contains(spid)) n++;
        return n;
    }

    static boolean matches(String keyword, String... texts) {
        for (String t : texts) if (StubServer.lower(t).contains(keyword)) return true;
        return false;
    }

    static Resp search(StubStore st, Req r) throws JSONException {
        String kw = StubServer.lower(r.param("keyword")).trim();
        // "keyword@category name": only that category (with its children)
        Set<Integer> tids = null;
        int at = kw.lastIndexOf('@');
        if (at >= 0) {
            tids = st.tidsOf(st.tidByName(kw.substring(at + 1).trim()));
            kw = kw.substring(0, at).trim();
        }
        if (kw.length() == 0) return Resp.error(-1, "empty keyword");
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject sp : st.specials.values()) {
            if (tids != null && !tids.contains(sp.optInt("typeid"))) continue;
            if (matches(kw, sp.optString("title"), sp.optString("alias"))) result.add(specialItem(st, sp));
        }
        List<JSONObject> vids = new ArrayList<JSONObject>();
        for (JSONObject v : st.videos.values()) {
            if (tids != null && !tids.contains(v.optInt("typeid"))) continue;
            if (matches(kw, v.optString("title"), v.optString("tag"), v.optString("description"), st.uname(v.optInt("mid")))) {
                vids.add(videoItem(st, v).put("type", "video"));
            }
        }
        Collections.sort(vids, StubStore.byDesc(orderField(r.param("order"))));
        result.addAll(vids);
        int size = r.pageSize(20);
        return Resp.ok("page", r.page(), "numPages", StubStore.pages(result.size(), size), "numResults", result.size(),
                "result", array(StubStore.page(result, r.page(), size)));
    }

    static Resp suggest(StubStore st, Req r) throws JSONException {
        String term = StubServer.lower(r.param("term")).trim();
        List<JSONObject> l = new ArrayList<JSONObject>();
        if (term.length() > 0) {
            for (JSONObject sp : st.specials.values()) {
                if (matches(term, sp.optString("title"))) {
                    l.add(new JSONObject().put("value", sp.optString("title")).put("name", sp.optString("title"))
                            .put("type", "special").put("spid", sp.getInt("spid")).put("ref", followers(st, sp.getInt("spid"))));
                }
            }
            List<JSONObject> vids = new ArrayList<JSONObject>();
            for (JSONObject v : st.videos.values()) {
                if (matches(term, v.optString("title"))) {
                    vids.add(new JSONObject().put("value", v.optString("title")).put("name", v.optString("title"))
                            .put("type", "video").put("aid", v.getInt("aid")).put("ref", v.optInt("play")));
                }
            }
            Collections.sort(vids, StubStore.byDesc("ref"));
            l.addAll(vids);
        }
        return Resp.json(map(l.subList(0, Math.min(10, l.size()))));
    }

    /** videos of a special (season 0 = all), in episode order */
    static List<JSONObject> episodes(StubStore st, int spid, int seasonId) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject v : st.videos.values()) {
            if (v.optInt("spid") == spid && (seasonId == 0 || v.optInt("season_id") == seasonId)) l.add(v);
        }
        Collections.sort(l, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                int c = Double.compare(a.optDouble("episode", 0), b.optDouble("episode", 0));
                return c != 0 ? c : a.optInt("aid") - b.optInt("aid");
            }
        });
        return l;
    }

    static Resp special(StubStore st, Req r) throws JSONException {
        JSONObject sp = st.specials.get(r.intParam("spid", 0));
        String title = r.param("title");
        if (sp == null && title != null) {
            for (JSONObject s : st.specials.values()) if (title.equals(s.optString("title"))) sp = s;
        }
        if (sp == null) return Resp.json(new JSONObject().put("spid", -404).put("error", "no such special"));
        int spid = sp.getInt("spid");
        JSONObject o = specialItem(st, sp);
        for (String k : new String[] {"alias", "isbangumi", "isbangumiend", "pubdate", "lastupdate"}) o.put(k, sp.opt(k));
        o.put("view", sp.optInt("view"));
        JSONArray seasons = new JSONArray();
        JSONArray seeded = sp.optJSONArray("seasons");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject s = seeded.getJSONObject(i);
            seasons.put(new JSONObject().put("season_id", s.getInt("season_id")).put("season_name", s.optString("season_name"))
                    .put("default", s.optBoolean("default", i == 0)));
        }
        o.put("season", seasons).put("spid", spid);
        return Resp.json(o);
    }

    static Resp spview(StubStore st, Req r) throws JSONException {
        int spid = r.intParam("spid", 0);
        if (!st.specials.containsKey(spid)) return Resp.error(-404, "no such special");
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject v : episodes(st, spid, r.intParam("season_id", 0))) {
            l.add(new JSONObject().put("aid", v.getInt("aid")).put("cover", v.optString("pic")).put("title", v.optString("title"))
                    .put("click", v.optInt("play")).put("episode", v.optString("episode")));
        }
        return Resp.ok("count", l.size(), "list", array(l));
    }

    static Resp bangumi(StubStore st) throws JSONException {
        List<JSONObject> l = new ArrayList<JSONObject>();
        long now = StubStore.now();
        for (JSONObject sp : st.specials.values()) {
            if (sp.optInt("isbangumi") != 1 || sp.optInt("isbangumiend") == 1) continue;
            int spid = sp.getInt("spid");
            long last = sp.optLong("lastupdate");
            for (JSONObject v : episodes(st, spid, 0)) last = Math.max(last, v.optLong("pubdate"));
            l.add(new JSONObject().put("title", sp.optString("title")).put("spid", spid).put("cover", sp.optString("cover"))
                    .put("bgmcount", String.valueOf(Math.max(episodes(st, spid, 0).size(), sp.optInt("bgmcount"))))
                    .put("weekday", sp.optInt("weekday")).put("lastupdate", last).put("new", now - last < 86400)
                    .put("attention", followers(st, spid)).put("click", sp.optInt("view")));
        }
        return Resp.ok("count", l.size(), "list", array(l));
    }

    static Resp userinfo(StubStore st, Req r) throws JSONException {
        int mid = r.intParam("mid", 0);
        JSONObject u = st.user(mid);
        if (u == null) return Resp.error(-404, "no such member");
        int article = 0;
        for (JSONObject v : st.videos.values()) if (v.optInt("mid") == mid) article++;
        return Resp.ok("mid", mid, "name", u.optString("uname"), "description", u.optString("description"),
                "face", u.optString("face"), "article", article, "spacename", u.optString("spacename"),
                "attention", StubStore.set(st.follows, mid).size());
    }

    static Resp history(StubStore st, Req r, boolean clear) throws JSONException {
        int mid = r.mid();
        if (mid == 0) return notLoggedIn();
        if (clear) {
            st.history.remove(mid);
            return Resp.ok();
        }
        List<JSONObject> l = new ArrayList<JSONObject>();
        Map<Integer, Long> h = st.history.get(mid);
        if (h != null) {
            for (Integer aid : StubStore.newestFirst(h.keySet())) {
                JSONObject v = st.videos.get(aid);
                if (v != null) l.add(videoItem(st, v).put("view_at", h.get(aid)));
            }
        }
        return Resp.ok("list", array(l));
    }

    static Resp dynamic(StubStore st, Req r) throws JSONException {
        int mid = r.mid();
        if (mid == 0) return notLoggedIn();
        Set<Integer> fids = StubStore.set(st.follows, mid);
        Set<Integer> spids = StubStore.set(st.spFollows, mid);
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject v : st.videos.values()) {
            int spid = v.optInt("spid");
            if (!fids.contains(v.optInt("mid")) && !(spid != 0 && spids.contains(spid))) continue;
            JSONObject u = st.user(v.optInt("mid"));
            JSONObject sp = st.specials.get(spid);
            // a special's row: "title" is the special's name, "stitle" the episode's title
            l.add(new JSONObject().put("timestamp", v.optLong("pubdate")).put("aid", v.getInt("aid"))
                    .put("title", sp != null ? sp.optString("title") : v.optString("title"))
                    .put("msg", v.optString("description"))
                    .put("uname", st.uname(v.optInt("mid"))).put("mid", v.optInt("mid"))
                    .put("face", u == null ? "" : u.optString("face")).put("cover", v.optString("pic"))
                    .put("spid", spid).put("episode", v.optString("episode"))
                    .put("stitle", v.optString("title")));
        }
        Collections.sort(l, StubStore.byDesc("timestamp"));
        int size = r.pageSize(20);
        return Resp.ok("pages", StubStore.pages(l.size(), size), "list", map(StubStore.page(l, r.page(), size)));
    }

    static JSONObject room(StubStore st, StubServer s, JSONObject room) throws JSONException {
        int mid = room.optInt("mid");
        JSONObject u = st.user(mid);
        int watching = s != null && s.live() != null ? s.live().online(room.optInt("cid")) : 0;
        JSONObject o = new JSONObject();
        o.put("room_id", room.getInt("room_id")).put("cover", room.optString("cover")).put("title", room.optString("title"));
        o.put("mid", mid).put("uname", st.uname(mid)).put("face", u == null ? "" : u.optString("face"));
        o.put("attention", room.optInt("attention") + followersOf(st, mid)).put("online", room.optInt("online") + watching);
        o.put("comment", room.optInt("comment") + count(st.danmaku.get(room.optInt("cid"))));
        o.put("sch_id", room.optInt("sch_id", room.getInt("room_id"))).put("start_at", date(room.optLong("start")));
        o.put("status", room.optString("status", "LIVE"));
        return o;
    }

    static int count(List<?> l) {
        return l == null ? 0 : l.size();
    }

    static int followersOf(StubStore st, int mid) {
        int n = 0;
        for (Set<Integer> s : st.follows.values()) if (s.contains(mid)) n++;
        return n;
    }

    static Resp roomList(StubStore st, StubServer s, Req r) throws JSONException {
        String status = r.param("status", "LIVE");
        String kw = StubServer.lower(r.param("keyword")).trim();
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (JSONObject room : st.liveRooms.values()) {
            if (!status.equalsIgnoreCase(room.optString("status", "LIVE"))) continue;
            if (kw.length() > 0 && !matches(kw, room.optString("title"), st.uname(room.optInt("mid")))) continue;
            l.add(room(st, s, room));
        }
        Collections.sort(l, StubStore.byDesc("attention".equals(r.param("order")) ? "attention" : "online"));
        int size = r.pageSize(25);
        return Resp.ok("pages", StubStore.pages(l.size(), size), "list", array(StubStore.page(l, r.page(), size)));
    }

    static Resp roomInfo(StubStore st, StubServer s, Req r) throws JSONException {
        JSONObject room = st.liveRooms.get(r.intParam("room_id", 0));
        if (room == null) return Resp.error(-404, "no such room");
        JSONObject o = room(st, s, room);
        JSONObject tag = new JSONObject(), tagIds = new JSONObject();
        JSONArray tags = room.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            tag.put(String.valueOf(i), tags.getString(i));
            tagIds.put(String.valueOf(i), i + 1);
        }
        o.put("meta", new JSONObject().put("description", room.optString("description")).put("typeid", room.optInt("typeid"))
                .put("check_status", "VERIFY").put("tag", tag).put("tag_ids", tagIds));
        o.put("schedule", new JSONObject().put("sch_id", o.getInt("sch_id")).put("title", room.optString("title"))
                .put("start_at", o.getString("start_at")).put("start", room.optLong("start")).put("cid", room.optInt("cid"))
                .put("aid", room.optInt("aid")).put("stream_id", room.optInt("stream_id", room.getInt("room_id")))
                .put("online", o.getInt("online")).put("status", o.getString("status")));
        return Resp.ok("data", o);
    }
}
