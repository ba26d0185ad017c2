/*
 * Stand-in for the product's web servers (test/start harness only): the API stand-in server's
 * own store (members, videos with pages, specials/bangumi, comments, danmaku, live rooms, promos,
 * gift codes, B-point orders, upgrade files, report counters). Seeded from stubdata/seed.json or
 * by the caller (load() takes the same JSON shape); every answer is computed from it.
 */
package tv.danmaku.stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds every record as mutable JSON objects in public maps keyed by numeric ids, filled by load()
 * from a seed object whose keys name the collections, after which callers read and change those
 * same objects in place. Comments and danmaku given without an id get one from a single counter
 * that starts after 900000. tokenFor maps a random 32-hex-character access key to a member id,
 * which midOfKey reads back. The synchronized methods share the store's monitor, but the public
 * maps themselves have no locking of their own.
 */
public class StubStore {
    public final Map<Integer, JSONObject> users = new LinkedHashMap<Integer, JSONObject>();
    public final Map<Integer, JSONObject> videos = new LinkedHashMap<Integer, JSONObject>();
    public final Map<Integer, JSONObject> specials = new LinkedHashMap<Integer, JSONObject>();
    public final Map<Integer, JSONObject> liveRooms = new LinkedHashMap<Integer, JSONObject>();
    /** root category tid -> child tids */
    public final Map<Integer, Set<Integer>> categories = new LinkedHashMap<Integer, Set<Integer>>();
    /** aid -> top-level comments (each with "replies") */
    public final Map<Integer, List<JSONObject>> comments = new HashMap<Integer, List<JSONObject>>();
    /** cid -> danmaku {time,mode,size,color,date,pool,mid,dmid,msg} */
    public final Map<Integer, List<JSONObject>> danmaku = new HashMap<Integer, List<JSONObject>>();
    /** promo section (bangumi, banner, game) -> {ver, list} */
    public final Map<String, JSONObject> promos = new LinkedHashMap<String, JSONObject>();
    /** gift id -> codes not handed out yet */
    public final Map<String, List<String>> giftCodes = new HashMap<String, List<String>>();
    /** gift id -> mid -> code handed out */
    public final Map<String, Map<Integer, String>> giftClaims = new HashMap<String, Map<Integer, String>>();
    /** B-point contributions {aid,uid,count,hidden,message} and orders by order_no */
    public final List<JSONObject> bpContributions = new ArrayList<JSONObject>();
    public final Map<String, JSONObject> bpOrders = new LinkedHashMap<String, JSONObject>();
    public final Map<Integer, Set<Integer>> favourites = new HashMap<Integer, Set<Integer>>();
    public final Map<Integer, Set<Integer>> follows = new HashMap<Integer, Set<Integer>>();
    public final Map<Integer, Set<Integer>> spFollows = new HashMap<Integer, Set<Integer>>();
    /** mid -> aid -> last view time (s) */
    public final Map<Integer, Map<Integer, Long>> history = new HashMap<Integer, Map<Integer, Long>>();
    public final Map<String, Integer> tokens = new HashMap<String, Integer>();
    /** tid -> category name; first host label -> config JSON (config.example, infoc.example) */
    public JSONObject typenames = new JSONObject();
    public JSONObject config = new JSONObject();
    /** app versions the update server knows: {version_code, version, update_log} */
    public final List<JSONObject> appVersions = new ArrayList<JSONObject>();
    /** upgrade manifest {version, files:[{path, content}]} */
    public JSONObject upgrade = new JSONObject();
    /** host+path -> number of reports accepted */
    public final Map<String, Integer> reports = new HashMap<String, Integer>();
    /** getkey hashes handed out and not used yet */
    public final Set<String> loginHashes = new LinkedHashSet<String>();
    public int favouriteLimit = 200;
    /** directory of media clips and keystore (system property bili.stub.data) */
    public File dataDir;

    final KeyPair loginKey;
    final SecureRandom random = new SecureRandom();
    private int nextId = 900000;

    public StubStore() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024, random);
            loginKey = gen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String dir = System.getProperty("bili.stub.data");
        if (dir != null && dir.length() > 0) dataDir = new File(dir);
    }

    /** a store seeded from the stubdata/seed.json resource */
    public static StubStore seeded() {
        StubStore store = new StubStore();
        InputStream in = StubStore.class.getResourceAsStream("/stubdata/seed.json");
        if (in != null) {
            try {
                store.load(new JSONObject(new String(Req.readAll(in), "UTF-8")));
                in.close();
            } catch (Exception e) {
                throw new IllegalStateException("stubdata/seed.json: " + e, e);
            }
        }
        return store;
    }

    public synchronized int newId() {
        return ++nextId;
    }

    public String newKey() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    public synchronized int midOfKey(String accessKey) {
        if (accessKey == null) return 0;
        Integer mid = tokens.get(accessKey);
        return mid == null ? 0 : mid;
    }

    /** signs a member in from test code, as a login would; returns the access key */
    public synchronized String tokenFor(int mid) {
        String key = newKey();
        tokens.put(key, mid);
        return key;
    }

    /** B-point orders stay unpaid; only test code may mark one paid */
    public synchronized void markOrderPaid(String orderNo) throws JSONException {
        JSONObject o = bpOrders.get(orderNo);
        if (o != null) o.put("state", "paid").put("trade_id", "T" + orderNo);
    }

    public synchronized int reportCount(String hostAndPath) {
        Integer n = reports.get(hostAndPath);
        return n == null ? 0 : n;
    }

    public File media(String name) {
        if (dataDir == null || name.contains("/") || name.startsWith(".")) return null;
        File f = new File(dataDir, name);
        return f.isFile() ? f : null;
    }

    // ---- seeding ----

    /** adds everything in a seed object (same shape as stubdata/seed.json) */
    public synchronized StubStore load(JSONObject seed) throws JSONException {
        JSONObject cats = seed.optJSONObject("categories");
        if (cats != null) {
            for (Iterator<String> it = cats.keys(); it.hasNext(); ) {
                String k = it.next();
                Set<Integer> kids = new LinkedHashSet<Integer>();
                JSONArray a = cats.getJSONArray(k);
                for (int i = 0; i < a.length(); i++) kids.add(a.getInt(i));
                categories.put(Integer.parseInt(k), kids);
            }
        }
        for (JSONObject u : objects(seed, "users")) users.put(u.getInt("mid"), u);
        for (JSONObject v : objects(seed, "videos")) addVideo(v);
        for (JSONObject s : objects(seed, "specials")) specials.put(s.getInt("spid"), s);
        for (JSONObject r : objects(seed, "live")) liveRooms.put(r.getInt("room_id"), r);
        for (JSONObject c : objects(seed, "comments")) addComment(c.getInt("aid"), c, 0);
        for (JSONObject d : objects(seed, "danmaku")) addDanmaku(d.getInt("cid"), d);
        for (JSONObject b : objects(seed, "bp")) bpContributions.add(b);
        for (JSONObject a : objects(seed, "appVersions")) appVersions.add(a);
        JSONObject promo = seed.optJSONObject("promo");
        if (promo != null) {
            for (Iterator<String> it = promo.keys(); it.hasNext(); ) {
                String k = it.next();
                promos.put(k, promo.getJSONObject(k));
            }
        }
        for (JSONObject g : objects(seed, "gifts")) {
            List<String> codes = new ArrayList<String>();
            JSONArray a = g.optJSONArray("codes");
            for (int i = 0; a != null && i < a.length(); i++) codes.add(a.getString(i));
            giftCodes.put(g.getString("id"), codes);
        }
        loadSets(seed.optJSONObject("favourites"), favourites);
        loadSets(seed.optJSONObject("follows"), follows);
        loadSets(seed.optJSONObject("spFollows"), spFollows);
        if (seed.has("upgrade")) upgrade = seed.getJSONObject("upgrade");
        if (seed.has("typenames")) typenames = seed.getJSONObject("typenames");
        if (seed.has("config")) config = seed.getJSONObject("config");
        return this;
    }

    public StubStore load(String seedJson) throws JSONException {
        return load(new JSONObject(seedJson));
    }

    public synchronized void addVideo(JSONObject v) throws JSONException {
        JSONArray pages = v.optJSONArray("pages");
        if (pages == null) v.put("pages", pages = new JSONArray());
        if (pages.length() == 0) pages.put(new JSONObject().put("cid", v.getInt("aid") * 10 + 1));
        for (int i = 0; i < pages.length(); i++) {
            JSONObject p = pages.getJSONObject(i);
            if (!p.has("page")) p.put("page", i + 1);
            if (!p.has("part")) p.put("part", "P" + (i + 1));
        }
        videos.put(v.getInt("aid"), v);
    }

    /** adds a comment to a video (parentFbid 0 = top level); returns its fbid */
    public synchronized long addComment(int aid, JSONObject c, long parentFbid) throws JSONException {
        if (!c.has("fbid")) c.put("fbid", newId());
        if (!c.has("create")) c.put("create", now());
        JSONArray seedReplies = c.optJSONArray("replies");
        c.put("replies", new JSONArray());
        List<JSONObject> list = comments.get(aid);
        if (list == null) comments.put(aid, list = new ArrayList<JSONObject>());
        JSONObject parent = parentFbid == 0 ? null : findComment(aid, parentFbid);
        if (parent != null) {
            parent.getJSONArray("replies").put(c);
        } else {
            c.put("lv", list.size() + 1);
            list.add(c);
        }
        for (int i = 0; seedReplies != null && i < seedReplies.length(); i++) {
            addComment(aid, seedReplies.getJSONObject(i), c.getLong("fbid"));
        }
        return c.getLong("fbid");
    }

    public synchronized JSONObject findComment(int aid, long fbid) {
        List<JSONObject> list = comments.get(aid);
        if (list == null) return null;
        for (JSONObject c : list) {
            if (c.optLong("fbid") == fbid) return c;
            JSONArray r = c.optJSONArray("replies");
            for (int i = 0; r != null && i < r.length(); i++) {
                if (r.optJSONObject(i).optLong("fbid") == fbid) return c;
            }
        }
        return null;
    }

    /** stores one danmaku for a cid; returns its dmid */
    public synchronized long addDanmaku(int cid, JSONObject d) throws JSONException {
        if (!d.has("dmid")) d.put("dmid", newId());
        if (!d.has("date")) d.put("date", now());
        List<JSONObject> list = danmaku.get(cid);
        if (list == null) danmaku.put(cid, list = new ArrayList<JSONObject>());
        list.add(d);
        return d.getLong("dmid");
    }

    // ---- queries shared by the handlers ----

    public JSONObject user(int mid) {
        return users.get(mid);
    }

    public String uname(int mid) {
        JSONObject u = users.get(mid);
        return u == null ? "" : u.optString("uname");
    }

    public JSONObject userByLogin(String login) {
        for (JSONObject u : users.values()) {
            if (login.equals(u.optString("userid")) || login.equals(u.optString("uname"))
                    || login.equals(u.optString("email")) || login.equals(u.optString("tel"))
                    || login.equals(String.valueOf(u.optInt("mid")))) {
                return u;
            }
        }
        return null;
    }

    /** tid of the category with this name (case ignored), or 0 */
    public int tidByName(String name) {
        for (Iterator<String> i = typenames.keys(); i.hasNext(); ) {
            String tid = i.next();
            if (StubServer.lower(typenames.optString(tid)).equals(StubServer.lower(name))) return Integer.parseInt(tid);
        }
        return 0;
    }

    /** tids a category id stands for: itself and its children */
    public Set<Integer> tidsOf(int tid) {
        Set<Integer> set = new LinkedHashSet<Integer>();
        set.add(tid);
        Set<Integer> kids = categories.get(tid);
        if (kids != null) set.addAll(kids);
        return set;
    }

    public JSONObject videoByCid(int cid) {
        for (JSONObject v : videos.values()) {
            if (pageByCid(v, cid) != null) return v;
        }
        return null;
    }

    public static JSONObject pageByCid(JSONObject v, int cid) {
        JSONArray pages = v.optJSONArray("pages");
        for (int i = 0; pages != null && i < pages.length(); i++) {
            if (pages.optJSONObject(i).optInt("cid") == cid) return pages.optJSONObject(i);
        }
        return null;
    }

    public int favouriteCount(int aid) {
        int n = 0;
        for (Set<Integer> s : favourites.values()) if (s.contains(aid)) n++;
        return n;
    }

    public int danmakuCount(JSONObject v) {
        int n = 0;
        JSONArray pages = v.optJSONArray("pages");
        for (int i = 0; pages != null && i < pages.length(); i++) {
            List<JSONObject> l = danmaku.get(pages.optJSONObject(i).optInt("cid"));
            if (l != null) n += l.size();
        }
        return n;
    }

    public int commentCount(int aid) {
        List<JSONObject> l = comments.get(aid);
        int n = 0;
        if (l != null) for (JSONObject c : l) n += 1 + c.optJSONArray("replies").length();
        return n;
    }

    public static Set<Integer> set(Map<Integer, Set<Integer>> map, int key) {
        Set<Integer> s = map.get(key);
        if (s == null) map.put(key, s = new LinkedHashSet<Integer>());
        return s;
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** page (1-based) of a list */
    public static <T> List<T> page(List<T> all, int page, int pageSize) {
        int from = (page - 1) * pageSize;
        if (from >= all.size()) return Collections.emptyList();
        return all.subList(from, Math.min(all.size(), from + pageSize));
    }

    public static int pages(int total, int pageSize) {
        return (total + pageSize - 1) / pageSize;
    }

    /** newest first: the reverse of insertion order */
    public static List<Integer> newestFirst(Set<Integer> ids) {
        List<Integer> l = new ArrayList<Integer>(ids);
        Collections.reverse(l);
        return l;
    }

    public static Comparator<JSONObject> byDesc(final String field) {
        return new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(b.optDouble(field, 0), a.optDouble(field, 0));
            }
        };
    }

    static List<JSONObject> objects(JSONObject seed, String key) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray a = seed.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    private static void loadSets(JSONObject o, Map<Integer, Set<Integer>> into) throws JSONException {
        if (o == null) return;
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            JSONArray a = o.getJSONArray(k);
            Set<Integer> s = set(into, Integer.parseInt(k));
            for (int i = 0; i < a.length(); i++) s.add(a.getInt(i));
        }
    }
}
