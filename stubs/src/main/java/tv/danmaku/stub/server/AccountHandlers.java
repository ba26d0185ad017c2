/*
 * Stand-in for the product's sign-in and member API (test/start harness only): RSA login key and
 * login, member info by access_key, single sign-on redirect, favourites, follows and followed
 * specials per member, gift codes, B-point info and orders (orders stay unpaid).
 */
package tv.danmaku.stub.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * Serves the account routes from the shared StubStore: register binds each path or pattern to a
 * handler, and the handlers take the caller's member id from Req.mid and change the store's
 * per-member sets and maps in place. Login takes two calls in order. First, act=getkey records a
 * new 16-character hash and returns the RSA public key as PEM. The next login must send the
 * password encrypted with that key and prefixed by a recorded hash, which is then removed, so each
 * hash serves one attempt. A member with five failed logins gets -625. B-point ranks merge seeded
 * contributions with orders whose state is paid, while create_order writes only unpaid orders.
 */
class AccountHandlers {
    static void register(StubServer s) {
        final StubStore st = s.store();
        s.route("/login", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception {
                return "getkey".equals(r.param("act")) ? getKey(st) : login(st, r);
            }
        });
        s.route("/myinfo", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return myInfo(st, r); }
        });
        s.route("/login/sso", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception {
                Resp resp = Resp.redirect(r.param("gourl", "/"));
                int mid = r.mid();
                if (mid != 0) resp.headers.put("Set-Cookie", "DedeUserID=" + mid + "; Path=/");
                return resp;
            }
        });
        s.route("^/favourite(/add|/del)?", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return favourite(st, r); }
        });
        s.route("^/friend/attention(/|/add|/del)?", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return attention(st, r); }
        });
        s.route("^/sp/(attention|add|del|list)", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return spFollow(st, r); }
        });
        s.route("/gift/get_code", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return giftCode(st, r); }
        });
        s.route("^/bp/(info|bp_list|create_order|query_order|orders)", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return bp(st, r); }
        });
    }

    static Resp getKey(StubStore st) throws JSONException {
        String hash = st.newKey().substring(0, 16);
        st.loginHashes.add(hash);
        String b64 = Base64.getEncoder().encodeToString(st.loginKey.getPublic().getEncoded());
        StringBuilder pem = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
        for (int i = 0; i < b64.length(); i += 64) {
            if (i > 0) pem.append('\n');
            pem.append(b64, i, Math.min(b64.length(), i + 64));
        }
        pem.append("\n-----END PUBLIC KEY-----\n");
        return Resp.ok("hash", hash, "key", pem.toString());
    }

    static Resp login(StubStore st, Req r) throws JSONException {
        String userid = r.param("userid", "");
        String pwd = r.param("pwd", "");
        String plain;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, st.loginKey.getPrivate());
            plain = new String(cipher.doFinal(Base64.getMimeDecoder().decode(pwd)), "UTF-8");
        } catch (Exception e) {
            return Resp.error(-2, "password could not be decrypted");
        }
        String hash = null;
        for (String h : st.loginHashes) if (plain.startsWith(h)) hash = h;
        if (hash == null) return Resp.error(-105, "login key expired");
        st.loginHashes.remove(hash);
        JSONObject u = st.userByLogin(userid);
        if (u == null) return Resp.error(-626, "no such member");
        int failed = u.optInt("failed_logins");
        if (failed >= 5) return Resp.error(-625, "password retried too many times");
        if (!plain.substring(hash.length()).equals(u.optString("password"))) {
            u.put("failed_logins", failed + 1);
            return Resp.error(-627, "wrong password");
        }
        u.remove("failed_logins");
        String key = st.tokenFor(u.getInt("mid"));
        return Resp.ok("mid", u.getInt("mid"), "access_key", key, "expires", StubStore.now() + 30 * 86400);
    }

    static Resp myInfo(StubStore st, Req r) throws JSONException {
        int mid = r.mid();
        JSONObject u = st.user(mid);
        if (u == null) return Resp.error(-101, "not logged in");
        JSONObject att = new JSONObject();
        int i = 0;
        for (Integer fid : StubStore.set(st.follows, mid)) att.put(String.valueOf(i++), fid);
        return Resp.ok("mid", mid, "uname", u.optString("uname"), "face", u.optString("face"),
                "s_face", u.optString("face"), "rank", u.optInt("rank", 10000), "scores", u.optInt("scores"),
                "coins", u.optInt("coins"), "dynamic", new JSONObject().put("sp", StubStore.set(st.spFollows, mid).size()),
                "attentions", att);
    }

    static Resp favourite(StubStore st, Req r) throws JSONException {
        int mid = r.mid();
        if (mid == 0) return ApiHandlers.notLoggedIn();
        Set<Integer> fav = StubStore.set(st.favourites, mid);
        if (r.path.endsWith("/add") || r.path.endsWith("/del")) {
            int aid = r.intParam("id", 0);
            if (!st.videos.containsKey(aid)) return Resp.error(-404, "alert(\"no such video\");");
            if (r.path.endsWith("/del")) {
                if (!fav.remove(aid)) return Resp.error(-404, "alert(\"not in favourites\");");
                return Resp.ok();
            }
            if (fav.contains(aid)) return Resp.error(-2, "alert(\"already in favourites\");");
            if (fav.size() >= st.favouriteLimit) return Resp.error(-1, "alert(\"favourites are full\");");
            fav.add(aid);
            return Resp.ok();
        }
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (Integer aid : StubStore.newestFirst(fav)) {
            JSONObject v = st.videos.get(aid);
            if (v != null) {
                l.add(new JSONObject().put("aid", aid).put("title", v.optString("title"))
                        .put("author", st.uname(v.optInt("mid"))).put("cover", v.optString("pic")));
            }
        }
        int size = r.pageSize(20);
        JSONObject o = ApiHandlers.map(StubStore.page(l, r.page(), size));
        o.put("code", 0).put("pages", StubStore.pages(l.size(), size)).put("results", l.size());
        return Resp.json(o);
    }

    static Resp attention(StubStore st, Req r) throws JSONException {
        int mid = r.mid();
        if (mid == 0) return ApiHandlers.notLoggedIn();
        Set<Integer> follows = StubStore.set(st.follows, mid);
        if (r.path.endsWith("/add") || r.path.endsWith("/del")) {
            int fid = r.intParam("mid", 0);
            if (st.user(fid) == null) return Resp.error(-404, "no such member");
            if (r.path.endsWith("/add")) {
                if (fid == mid) return Resp.error(-2, "cannot follow yourself");
                if (!follows.add(fid)) return Resp.error(-3, "already followed");
            } else if (!follows.remove(fid)) {
                return Resp.error(-404, "not followed");
            }
            return Resp.ok();
        }
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (Integer fid : StubStore.newestFirst(follows)) {
            JSONObject u = st.user(fid);
            l.add(new JSONObject().put("fid", fid).put("uname", st.uname(fid)).put("face", u == null ? "" : u.optString("face")));
        }
        int size = r.pageSize(20);
        return Resp.ok("pages", StubStore.pages(l.size(), size), "results", l.size(),
                "list", ApiHandlers.map(StubStore.page(l, r.page(), size)));
    }

    static Resp spFollow(StubStore st, Req r) throws JSONException {
        int mid = r.mid();
        if (mid == 0) return ApiHandlers.notLoggedIn();
        Set<Integer> sps = StubStore.set(st.spFollows, mid);
        if (r.path.endsWith("/list")) {
            List<JSONObject> l = new ArrayList<JSONObject>();
            for (Integer spid : StubStore.newestFirst(sps)) {
                JSONObject sp = st.specials.get(spid);
                if (sp != null) {
                    l.add(new JSONObject().put("spid", spid).put("title", sp.optString("title"))
                            .put("cover", sp.optString("cover")).put("create_at", ApiHandlers.date(sp.optLong("pubdate"))));
                }
            }
            int size = r.pageSize(20);
            return Resp.ok("pages", StubStore.pages(l.size(), size), "list", ApiHandlers.array(StubStore.page(l, r.page(), size)));
        }
        int spid = r.intParam("spid", r.intParam("id", 0));
        if (!st.specials.containsKey(spid)) return Resp.error(-404, "no such special");
        if (r.path.endsWith("/del")) {
            if (!sps.remove(spid)) return Resp.error(-404, "not followed");
        } else if (!sps.add(spid)) {
            return Resp.error(-2, "already followed");
        }
        return Resp.ok();
    }

    static Resp giftCode(StubStore st, Req r) throws JSONException {
        int mid = r.mid();
        if (mid == 0) return ApiHandlers.notLoggedIn();
        String id = r.param("gift_id", "");
        JSONObject gift = MediaHandlers.findGift(st, id);
        List<String> codes = st.giftCodes.get(id);
        if (gift == null || codes == null) return Resp.error(-404, "no such gift");
        Map<Integer, String> claims = st.giftClaims.get(id);
        if (claims == null) st.giftClaims.put(id, claims = new HashMap<Integer, String>());
        String card = claims.get(mid);
        if (card == null) {
            if (codes.isEmpty()) return Resp.error(-631, "all codes are given out");
            card = codes.remove(0);
            claims.put(mid, card);
        }
        return Resp.ok("item", gift.optString("name"), "card", card);
    }

    static Resp bp(StubStore st, Req r) throws JSONException {
        String op = r.path.substring("/bp/".length());
        int mid = r.mid();
        if (op.equals("info") || op.equals("bp_list")) {
            int aid = r.intParam("aid", 0);
            List<JSONObject> ranks = bpRanks(st, aid);
            if (op.equals("bp_list")) {
                int size = r.pageSize(20);
                return Resp.ok("pages", StubStore.pages(ranks.size(), size), "list", ApiHandlers.array(StubStore.page(ranks, r.page(), size)));
            }
            long bp = 0, all = 0, ep = 0;
            JSONObject v = st.videos.get(aid);
            int spid = v == null ? 0 : v.optInt("spid");
            for (JSONObject c : st.bpContributions) {
                all += c.optLong("count");
                if (c.optInt("aid") == aid) bp += c.optLong("count");
                JSONObject cv = st.videos.get(c.optInt("aid"));
                if (cv != null && (spid != 0 ? cv.optInt("spid") == spid : c.optInt("aid") == aid)) ep += c.optLong("count");
            }
            Object mine = JSONObject.NULL;
            for (JSONObject rank : ranks) {
                if (rank.optInt("uid") == mid && mid != 0) mine = new JSONObject().put("count", rank.get("count")).put("rank", rank.get("rank"));
            }
            JSONObject data = new JSONObject().put("bp", bp).put("ep_bp", ep).put("users", ranks.size()).put("mine", mine)
                    .put("percent", all == 0 ? 0 : 100.0 * bp / all).put("ep_percent", all == 0 ? 0 : 100.0 * ep / all)
                    .put("list", ApiHandlers.array(ranks.subList(0, Math.min(10, ranks.size()))));
            return Resp.ok("data", data);
        }
        if (mid == 0) return ApiHandlers.notLoggedIn();
        if (op.equals("create_order")) {
            JSONObject v = st.videos.get(r.intParam("aid", 0));
            int num = r.intParam("bp_num", 0);
            if (v == null || v.optInt("allow_bp") != 1) return Resp.error(-404, "this video takes no B-points");
            if (num <= 0) return Resp.error(-400, "bp_num must be positive");
            String no = String.valueOf(StubStore.now()) + st.newId();
            st.bpOrders.put(no, new JSONObject().put("order_id", no).put("aid", v.getInt("aid")).put("bp", num)
                    .put("state", "unpaid").put("trade_id", "").put("create", StubStore.now()).put("mid", mid)
                    .put("hidden", r.intParam("hidden", 0)).put("nick", r.param("nick", "")).put("message", r.param("message", "")));
            return Resp.ok("message", "order created, waiting for payment", "order_no", no);
        }
        if (op.equals("query_order")) {
            JSONObject o = st.bpOrders.get(r.param("order_id", ""));
            if (o == null || o.optInt("mid") != mid) return Resp.error(-404, "no such order");
            return Resp.ok("data", o);
        }
        List<JSONObject> mineOrders = new ArrayList<JSONObject>();
        for (JSONObject o : st.bpOrders.values()) if (o.optInt("mid") == mid) mineOrders.add(o);
        Collections.reverse(mineOrders);
        int size = r.pageSize(20);
        return Resp.ok("pages", StubStore.pages(mineOrders.size(), size), "list", ApiHandlers.array(StubStore.page(mineOrders, r.page(), size)));
    }

    /** contributors of a video, biggest first: seeded contributions plus paid orders */
    static List<JSONObject> bpRanks(StubStore st, int aid) throws JSONException {
        Map<Integer, JSONObject> byUid = new LinkedHashMap<Integer, JSONObject>();
        List<JSONObject> all = new ArrayList<JSONObject>(st.bpContributions);
        for (JSONObject o : st.bpOrders.values()) {
            if ("paid".equals(o.optString("state"))) {
                all.add(new JSONObject().put("aid", o.getInt("aid")).put("uid", o.getInt("mid")).put("count", o.getInt("bp"))
                        .put("hidden", o.optInt("hidden")).put("message", o.optString("message")));
            }
        }
        for (JSONObject c : all) {
            if (c.optInt("aid") != aid) continue;
            int uid = c.optInt("uid");
            JSONObject rank = byUid.get(uid);
            if (rank == null) {
                JSONObject u = st.user(uid);
                byUid.put(uid, rank = new JSONObject().put("uid", uid).put("uname", st.uname(uid))
                        .put("face", u == null ? "" : u.optString("face")).put("count", 0));
            }
            rank.put("count", rank.getInt("count") + c.optInt("count")).put("hidden", c.optInt("hidden"))
                    .put("message", c.optString("message"));
        }
        List<JSONObject> ranks = new ArrayList<JSONObject>(byUid.values());
        Collections.sort(ranks, StubStore.byDesc("count"));
        for (int i = 0; i < ranks.size(); i++) ranks.get(i).put("rank", i + 1);
        return ranks;
    }
}
