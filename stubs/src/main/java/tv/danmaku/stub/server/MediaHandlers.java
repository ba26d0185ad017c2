/*
 * Stand-in for the product's media, promo and upgrade servers and for the other hosts the code
 * names (test/start harness only): playurl per cid whose segment URLs it serves itself (byte
 * ranges in StubServer.send), the partner video API the sohu resolver reads, images, promo index
 * and lists, the script upgrade manifest and files (size + md5), the latest app version for the
 * update SDK, category list, configs, DNS
 * test and the report sinks, which accept and count.
 */
package tv.danmaku.stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class MediaHandlers {
    static void register(final StubServer s) {
        final StubStore st = s.store();
        StubServer.Handler playurl = new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return playurl(st, r); }
        };
        s.route("/playurl", false, playurl);
        s.route("/v_cdn_play", false, playurl);
        s.route("^/media/[^/]+", false, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception {
                String name = r.path.substring("/media/".length());
                File f = st.media(name);
                return f == null ? Resp.status(404, "no such media " + name) : Resp.file(mime(name), f);
            }
        });
        s.route("^/.+\\.(png|jpg|jpeg|gif|webp)", false, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return image(st, r); }
        });
        s.route("^/v4/video/info/[^/]+\\.json", false, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return sohu(st, r); }
        });
        s.route("^/[^/]+\\.mp4", false, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception {
                // the partner video hosts (QQResolveApi): /<vid>.mp4 of a page with that vid
                JSONObject p = pageByVid(st, r.path.substring(1, r.path.length() - ".mp4".length()));
                JSONArray segs = p == null ? null : p.has("mp4") ? p.getJSONArray("mp4") : p.optJSONArray("segments");
                File f = segs == null || segs.length() == 0 ? null : st.media(segs.getJSONObject(0).getString("file"));
                return f == null ? Resp.status(404, "no such video") : Resp.file("video/mp4", f);
            }
        });
        s.route("^/promo/android3/[^/]+", false, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return promo(st, r); }
        });
        s.route("^/mdata/android3/.+", false, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return upgrade(st, r); }
        });
        s.route("/app_update", false, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception {
                // the update SDK's server: the latest app version the store holds
                JSONObject latest = new JSONObject();
                for (JSONObject a : st.appVersions) {
                    if (a.optInt("version_code") > latest.optInt("version_code")) latest = a;
                }
                return Resp.json(latest);
            }
        });
        s.route("/category.json", false, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return categories(st); }
        });
        s.route("/config", false, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception {
                JSONObject config = st.config.optJSONObject(r.host.substring(0, Math.max(0, r.host.indexOf('.'))));
                return Resp.json(config == null ? new JSONObject() : config);
            }
        });
        s.route("/dns_test", false, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception {
                String ip = r.exchange.getRemoteAddress().getAddress().getHostAddress();
                String json = new JSONObject().put("ip", ip).put("geo", "stand-in network").toString();
                return Resp.text("application/javascript", r.param("callback", "cb") + "(" + json + ")");
            }
        });
        s.route("^/video/av(\\d+)/.*|/", false, new StubServer.Handler() {
            public Resp handle(Req r) throws Exception { return page(st, r); }
        });
        StubServer.Handler sink = new StubServer.Handler() {
            public Resp handle(Req r) throws Exception {
                String key = r.host + r.path;
                Integer n = st.reports.get(key);
                st.reports.put(key, n == null ? 1 : n + 1);
                return Resp.ok();
            }
        };
        for (String path : new String[] {"/get", "^/collect/.+", "/crashdump/submit", "/diagnostics", "^/pl/.*", "^/env/.*"}) {
            s.route(path, false, sink);
        }
        s.route("/player", true, sink);
    }

    static String mime(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".flv")) return "video/x-flv";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    /** the segments of a cid: [{file,length}] of its video page (mp4 list for type=mp4) or live room */
    static JSONArray segments(StubStore st, int cid, boolean mp4) {
        JSONObject v = st.videoByCid(cid);
        JSONObject holder = v != null ? StubStore.pageByCid(v, cid) : CommentHandlers.liveRoomByCid(st, cid);
        if (holder == null) return null;
        JSONArray segs = mp4 ? holder.optJSONArray("mp4") : null;
        return segs != null ? segs : holder.optJSONArray("segments");
    }

    static Resp playurl(StubStore st, Req r) throws JSONException {
        int cid = r.intParam("cid", 0);
        boolean mp4 = "mp4".equals(r.param("type"));
        JSONArray segs = segments(st, cid, mp4);
        JSONObject v = st.videoByCid(cid);
        JSONObject page = v == null ? null : StubStore.pageByCid(v, cid);
        boolean json = "json".equals(r.param("otype"));
        if (segs == null || segs.length() == 0) {
            String msg = segs == null ? "no such cid" : "no media for this cid";
            if (json) return Resp.json(new JSONObject().put("result", "error").put("message", msg));
            return Resp.text("text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><video><result>error</result><message>"
                    + msg + "</message></video>");
        }
        String from = page == null ? "live" : page.optString("from", "local");
        JSONArray durl = new JSONArray();
        long total = 0;
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><video><result>suee</result>");
        StringBuilder durlXml = new StringBuilder();
        for (int i = 0; i < segs.length(); i++) {
            JSONObject seg = segs.getJSONObject(i);
            String name = seg.getString("file");
            File f = st.media(name);
            long size = f == null ? 0 : f.length();
            String url = "http://cdn.example/media/" + name + "?cid=" + cid;
            String backup = "http://media.example/media/" + name + "?cid=" + cid;
            total += seg.optLong("length");
            durl.put(new JSONObject().put("order", i + 1).put("length", seg.optLong("length")).put("size", size)
                    .put("url", url).put("backup_url", new JSONArray().put(backup)));
            durlXml.append("<durl><order>").append(i + 1).append("</order><length>").append(seg.optLong("length"))
                    .append("</length><size>").append(size).append("</size><url>").append(CommentHandlers.escape(url))
                    .append("</url><backup_url><url>").append(CommentHandlers.escape(backup)).append("</url></backup_url></durl>");
        }
        String format = mp4 ? "mp4" : "flv";
        if (json) {
            return Resp.json(new JSONObject().put("result", "suee").put("from", from).put("format", format)
                    .put("timelength", total).put("accept_format", "flv,mp4").put("durl", durl));
        }
        x.append("<timelength>").append(total).append("</timelength><format>").append(format)
                .append("</format><accept_format>flv,mp4</accept_format><accept_quality>2,1</accept_quality><from>")
                .append(from).append("</from><seek_param>start</seek_param><seek_type>offset</seek_type>").append(durlXml);
        if (page != null && page.has("letv_vid")) {
            x.append("<stream>letv</stream><letv_vid>").append(page.optString("letv_vid")).append("</letv_vid><letv_vtype>")
                    .append(page.optString("letv_vtype")).append("</letv_vtype>");
        }
        return Resp.text("text/xml; charset=utf-8", x.append("</video>").toString());
    }

    private static final Pattern SIZE = Pattern.compile("(\\d{1,4})x(\\d{1,4})");

    /** a file of that name from the data directory, else a PNG of one colour taken from the path */
    static Resp image(StubStore st, Req r) throws IOException {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        File f = st.media(name);
        if (f != null) return Resp.file(mime(name), f);
        int w = 160, h = 100;
        Matcher m = SIZE.matcher(r.path);
        if (m.find()) {
            w = Math.max(1, Integer.parseInt(m.group(1)));
            h = Math.max(1, Integer.parseInt(m.group(2)));
        }
        String hex = StubServer.md5Hex(r.path.getBytes("UTF-8"));
        Color c = new Color(Integer.parseInt(hex.substring(0, 6), 16));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Resp.bytes("image/png", out.toByteArray());
    }

    /** the video page whose vid is vid (or "aid|vid") */
    static JSONObject pageByVid(StubStore st, String vid) {
        for (JSONObject v : st.videos.values()) {
            JSONArray pages = v.optJSONArray("pages");
            for (int i = 0; pages != null && i < pages.length(); i++) {
                String pv = pages.optJSONObject(i).optString("vid");
                if (pv.length() > 0 && (pv.equals(vid) || pv.endsWith("|" + vid))) return pages.optJSONObject(i);
            }
        }
        return null;
    }

    static Resp sohu(StubStore st, Req r) throws JSONException {
        String vid = r.path.substring(r.path.lastIndexOf('/') + 1, r.path.length() - ".json".length());
        JSONObject p = pageByVid(st, vid);
        if (p == null) return Resp.json(new JSONObject().put("status", 404).put("statusText", "no such video"));
        JSONArray segs = p.optJSONArray("segments");
        StringBuilder urls = new StringBuilder(), bytes = new StringBuilder(), secs = new StringBuilder();
        for (int k = 0; segs != null && k < segs.length(); k++) {
            JSONObject seg = segs.getJSONObject(k);
            File f = st.media(seg.getString("file"));
            String sep = k == 0 ? "" : ",";
            urls.append(sep).append("http://cdn.example/media/").append(seg.getString("file"));
            bytes.append(sep).append(f == null ? 0 : f.length());
            secs.append(sep).append(seg.optLong("length") / 1000.0);
        }
        JSONObject data = new JSONObject();
        for (String d : new String[] {"nor", "high", "super"}) {
            data.put("url_" + d + "_mp4", urls.toString()).put("clips_bytes_" + d, bytes.toString())
                    .put("clips_duration_" + d, secs.toString());
        }
        return Resp.json(new JSONObject().put("status", 200).put("statusText", "OK").put("data", data));
    }

    static final String[] PROMO_SECTIONS = {"bangumi", "banner", "game"};

    static Resp promo(StubStore st, Req r) throws JSONException {
        String file = r.path.substring("/promo/android3/".length());
        Matcher idx = Pattern.compile("ver\\.android3\\.(\\w+)\\.ver").matcher(file);
        if (idx.matches()) {
            JSONObject o = new JSONObject();
            for (String sec : PROMO_SECTIONS) {
                JSONObject p = st.promos.get(sec);
                o.put(sec, new JSONObject().put("ver", p == null ? 0 : p.optInt("ver"))
                        .put("url", "http://" + r.host + "/promo/android3/" + sec + "." + idx.group(1) + ".json"));
            }
            return Resp.json(o);
        }
        Matcher list = Pattern.compile("(\\w+)\\.(\\w+)\\.json").matcher(file);
        if (!list.matches()) return Resp.status(404, "no such promo file");
        JSONObject p = st.promos.get(list.group(1));
        if (p == null) return Resp.json(new JSONObject().put("version", -404).put("error", "no such promo section"));
        JSONArray items = new JSONArray();
        JSONArray seeded = p.optJSONArray("list");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject item = new JSONObject(seeded.getJSONObject(i).toString());
            JSONObject v = st.videos.get(item.optInt("avid"));
            if (v != null && item.optString("title").length() == 0) item.put("title", v.optString("title"));
            if (v != null && item.optString("imageurl").length() == 0) item.put("imageurl", v.optString("pic"));
            JSONObject sp = st.specials.get(item.optInt("spid"));
            if (sp != null) {
                item.put("spname", sp.optString("title"));
                item.put("endepcount", String.valueOf(ApiHandlers.episodes(st, sp.getInt("spid"), 0).size()));
            }
            Matcher apk = Pattern.compile("/media/([^/?]+)").matcher(item.optString("apkurl"));
            File apkFile = apk.find() ? st.media(apk.group(1)) : null;
            if (apkFile != null) item.put("apksize", String.valueOf(apkFile.length())); // bytes of the served APK
            if (item.optString("imagekey").length() == 0) {
                item.put("imagekey", StubServer.md5Hex(item.optString("imageurl").getBytes()).substring(0, 16));
            }
            items.put(item);
        }
        return Resp.json(new JSONObject().put("ver", p.optInt("ver")).put("version", p.optInt("ver")).put("list", items));
    }

    /** a gift of a promo item's gift_list */
    static JSONObject findGift(StubStore st, String id) {
        for (JSONObject p : st.promos.values()) {
            JSONArray items = p.optJSONArray("list");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONArray gifts = items.optJSONObject(i).optJSONArray("gift_list");
                for (int k = 0; gifts != null && k < gifts.length(); k++) {
                    if (id.equals(gifts.optJSONObject(k).optString("id"))) return gifts.optJSONObject(k);
                }
            }
        }
        return null;
    }

    static byte[] upgradeBytes(StubStore st, JSONObject file) throws IOException, JSONException {
        if (file.has("file")) {
            File f = st.media(file.getString("file"));
            return f == null ? new byte[0] : Req.readAll(new java.io.FileInputStream(f));
        }
        return file.optString("content").getBytes("UTF-8");
    }

    static Resp upgrade(StubStore st, Req r) throws Exception {
        String rest = r.path.substring("/mdata/android3/".length());
        String base = "http://" + r.host + "/mdata/android3/";
        JSONArray files = st.upgrade.optJSONArray("files");
        if (rest.equals("android3.ver")) {
            return Resp.json(new JSONObject().put("upgrade", new JSONObject().put("url", base + "upgrade.json")
                    .put("ver", st.upgrade.optInt("version"))));
        }
        if (rest.equals("upgrade.json")) {
            JSONArray list = new JSONArray();
            for (int i = 0; files != null && i < files.length(); i++) {
                JSONObject f = files.getJSONObject(i);
                byte[] b = upgradeBytes(st, f);
                list.put(new JSONObject().put("type", f.optString("type", "file")).put("path", f.getString("path"))
                        .put("url", base + "files/" + f.getString("path")).put("md5", StubServer.md5Hex(b))
                        .put("size", b.length).put("ver", f.optInt("ver", st.upgrade.optInt("version"))));
            }
            return Resp.json(new JSONObject().put("version", st.upgrade.optInt("version")).put("list", list));
        }
        for (int i = 0; rest.startsWith("files/") && files != null && i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            if (rest.substring("files/".length()).equals(f.getString("path"))) {
                return Resp.bytes("application/octet-stream", upgradeBytes(st, f));
            }
        }
        return Resp.status(404, "no such upgrade file");
    }

    static Resp categories(StubStore st) throws JSONException {
        JSONArray root = new JSONArray();
        JSONObject child = new JSONObject();
        for (Map.Entry<Integer, Set<Integer>> e : st.categories.entrySet()) {
            root.put(new JSONObject().put("tid", e.getKey()).put("typename", st.typenames.optString(String.valueOf(e.getKey()))));
            JSONArray kids = new JSONArray();
            for (Integer k : e.getValue()) kids.put(new JSONObject().put("tid", k).put("typename", st.typenames.optString(String.valueOf(k))));
            child.put(String.valueOf(e.getKey()), kids);
        }
        return Resp.json(new JSONObject().put("root", root).put("child", child));
    }

    static Resp page(StubStore st, Req r) throws JSONException {
        Matcher m = Pattern.compile("/video/av(\\d+)/.*").matcher(r.path);
        String title = r.host;
        if (m.matches()) {
            JSONObject v = st.videos.get(Integer.parseInt(m.group(1)));
            if (v == null) return Resp.status(404, "no such video");
            title = v.optString("title");
        }
        return Resp.text("text/html; charset=utf-8", "<html><head><title>" + CommentHandlers.escape(title)
                + "</title></head><body><h1>" + CommentHandlers.escape(title) + "</h1></body></html>");
    }
}
