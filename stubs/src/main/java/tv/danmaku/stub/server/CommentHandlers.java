/*
 * Stand-in for the product's comment services (test/start harness only): video comments with
 * replies and likes, the danmaku XML per cid, and danmaku posting for videos and live rooms (live
 * posts also go out to the live comment TCP clients of the room).
 */
package tv.danmaku.stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CommentHandlers {
    static void register(final StubServer s) {
        final StubStore st = s.store();
        s.route("/feedback", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return feedback(st, r); }
        });
        s.route("/feedback/post", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return feedbackPost(st, r); }
        });
        s.route("/feedback/agreement", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception {
                JSONObject c = st.findComment(r.intParam("aid", 0), r.intParam("rid", 0));
                if (c == null) return Resp.error(-404, "no such comment");
                JSONObject target = c.optLong("fbid") == r.intParam("rid", 0) ? c : reply(c, r.intParam("rid", 0));
                target.put("good", target.optInt("good") + 1);
                return Resp.ok("good", target.getInt("good"));
            }
        });
        s.route("^/(\\d+)\\.xml|^/dm,(.+)", false, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return danmakuXml(st, r); }
        });
        s.route("/comment/post", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return post(st, s, r, false); }
        });
        s.route("/api/sendmsg", true, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return post(st, s, r, true); }
        });
    }

    static JSONObject reply(JSONObject thread, long fbid) {
        JSONArray replies = thread.optJSONArray("replies");
        for (int i = 0; i < replies.length(); i++) {
            if (replies.optJSONObject(i).optLong("fbid") == fbid) return replies.optJSONObject(i);
        }
        return thread;
    }

    static JSONObject feedbackItem(StubStore st, JSONObject c, boolean withReplies) throws JSONException {
        int mid = c.optInt("mid");
        JSONObject u = st.user(mid);
        JSONObject o = new JSONObject().put("mid", mid).put("lv", c.optInt("lv")).put("good", c.optInt("good"))
                .put("fbid", c.getLong("fbid")).put("msg", c.optString("msg")).put("create", c.optLong("create"))
                .put("nick", st.uname(mid)).put("face", u == null ? "" : u.optString("face"));
        JSONArray replies = c.optJSONArray("replies");
        o.put("reply_count", replies == null ? 0 : replies.length());
        JSONArray out = new JSONArray();
        for (int i = 0; withReplies && replies != null && i < replies.length(); i++) {
            out.put(feedbackItem(st, replies.getJSONObject(i), false));
        }
        return o.put("reply", out);
    }

    static Resp feedback(StubStore st, Req r) throws JSONException {
        int aid = r.intParam("aid", 0);
        if (!st.videos.containsKey(aid)) return Resp.error(-404, "no such video");
        List<JSONObject> threads = st.comments.get(aid);
        List<JSONObject> l = new ArrayList<JSONObject>();
        long replyId = r.intParam("replyID", 0);
        if (replyId != 0) {
            JSONObject thread = st.findComment(aid, replyId);
            if (thread == null) return Resp.error(-404, "no such comment");
            JSONArray replies = thread.getJSONArray("replies");
            for (int i = 0; i < replies.length(); i++) l.add(feedbackItem(st, replies.getJSONObject(i), false));
        } else if (threads != null) {
            for (JSONObject c : threads) l.add(feedbackItem(st, c, true));
            Collections.reverse(l);
        }
        if ("good".equals(r.param("order"))) Collections.sort(l, StubStore.byDesc("good"));
        int size = r.pageSize(20);
        JSONObject o = new JSONObject().put("code", 0).put("page", r.page()).put("pages", StubStore.pages(l.size(), size))
                .put("results", l.size()).put("list", ApiHandlers.array(StubStore.page(l, r.page(), size)));
        if (r.page() == 1 && replyId == 0) {
            List<JSONObject> hot = new ArrayList<JSONObject>();
            for (JSONObject c : l) if (c.optInt("good") > 0) hot.add(c);
            Collections.sort(hot, StubStore.byDesc("good"));
            o.put("hotList", ApiHandlers.array(hot.subList(0, Math.min(3, hot.size()))));
        }
        return Resp.json(o);
    }

    static Resp feedbackPost(StubStore st, Req r) throws JSONException {
        int mid = r.mid();
        if (mid == 0) return ApiHandlers.notLoggedIn();
        int aid = r.intParam("aid", 0);
        if (!st.videos.containsKey(aid)) return Resp.error(-404, "no such video");
        String msg = r.param("msg", "").trim();
        if (msg.length() == 0) return Resp.error(-2, "empty comment");
        long quote = r.intParam("quoteID", 0);
        if (quote != 0 && st.findComment(aid, quote) == null) return Resp.error(-404, "no such comment");
        long rid = st.addComment(aid, new JSONObject().put("mid", mid).put("msg", msg), quote);
        return Resp.ok("rid", rid);
    }

    private static final Pattern XML_PATH = Pattern.compile("/(\\d+)\\.xml|/dm,(.+)");

    static Resp danmakuXml(StubStore st, Req r) throws JSONException {
        Matcher m = XML_PATH.matcher(r.path);
        m.matches();
        int cid = -1;
        if (m.group(1) != null) {
            cid = Integer.parseInt(m.group(1));
        } else {
            JSONObject page = MediaHandlers.pageByVid(st, m.group(2));
            if (page != null) cid = page.getInt("cid");
        }
        List<JSONObject> list = st.danmaku.get(cid);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><i><chatserver>chat.")
                .append(r.host.substring(r.host.indexOf('.') + 1)).append("</chatserver><chatid>").append(cid)
                .append("</chatid><mission>0</mission><maxlimit>1500</maxlimit><source>k-v</source>\n");
        if (list != null) {
            for (JSONObject d : list) {
                sb.append("<d p=\"").append(d.optString("time", "0")).append(',').append(d.optInt("mode", 1)).append(',')
                        .append(d.optInt("size", 25)).append(',').append(d.optLong("color", 0xffffff)).append(',')
                        .append(d.optLong("date")).append(',').append(d.optInt("pool")).append(',')
                        .append(d.optInt("mid")).append(',').append(d.getLong("dmid")).append("\">")
                        .append(escape(d.optString("msg"))).append("</d>\n");
            }
        }
        sb.append("</i>");
        return Resp.text("text/xml; charset=utf-8", sb.toString());
    }

    static JSONObject liveRoomByCid(StubStore st, int cid) {
        for (JSONObject room : st.liveRooms.values()) if (room.optInt("cid") == cid) return room;
        return null;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", " ");
    }

    static Resp post(StubStore st, StubServer s, Req r, boolean live) throws JSONException {
        int mid = 0;
        if (r.query.containsKey("access_key")) {
            mid = r.mid();
            if (mid == 0) return ApiHandlers.notLoggedIn();
        }
        int cid = r.intParam("cid", 0);
        JSONObject room = liveRoomByCid(st, cid);
        if (live ? room == null : st.videoByCid(cid) == null) return Resp.error(-404, "no such cid");
        String msg = r.param("msg", "").trim();
        if (msg.length() == 0) return Resp.error(-2, "empty danmaku");
        JSONObject d = new JSONObject().put("time", r.param("playTime", "0")).put("mode", r.intParam("mode", 1))
                .put("size", r.intParam("fontsize", 25)).put("color", r.intParam("color", 0xffffff))
                .put("pool", r.intParam("pool", 0)).put("mid", mid).put("msg", msg).put("rnd", r.param("rnd", ""));
        long dmid = st.addDanmaku(cid, d);
        if (live && s.live() != null) s.live().broadcastDanmaku(cid, d, st.uname(mid));
        return Resp.ok("dmid", dmid);
    }
}
