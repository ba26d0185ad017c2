/*
 * Stand-in for the product's web servers (test/start harness only): one answer of the API
 * stand-in server (status, headers, body).
 */
package tv.danmaku.stub.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class Resp {
    static final Charset UTF8 = Charset.forName("UTF-8");

    public int status = 200;
    public String type = "text/plain; charset=utf-8";
    public byte[] body = new byte[0];
    /** a file to send instead of body (byte ranges apply) */
    public File file;
    public final Map<String, String> headers = new LinkedHashMap<String, String>();
    /** a file body goes out at about this many bytes a second, as over a slow link (0: at once) */
    public long bytesPerSecond;

    public static Resp json(JSONObject o) {
        return text("application/json; charset=utf-8", o.toString());
    }

    public static Resp text(String type, String s) {
        Resp r = new Resp();
        r.type = type;
        r.body = s.getBytes(UTF8);
        return r;
    }

    public static Resp bytes(String type, byte[] b) {
        Resp r = new Resp();
        r.type = type;
        r.body = b;
        return r;
    }

    public static Resp file(String type, File f) {
        Resp r = new Resp();
        r.type = type;
        r.file = f;
        return r;
    }

    public static Resp status(int status, String text) {
        Resp r = text("text/plain; charset=utf-8", text);
        r.status = status;
        return r;
    }

    public static Resp redirect(String location) {
        Resp r = status(302, "");
        r.headers.put("Location", location);
        return r;
    }

    /** {"code":code,"message":msg,"error":msg} — the API's error shape (callers read either key) */
    public static Resp error(int code, String msg) {
        try {
            return json(new JSONObject().put("code", code).put("message", msg).put("error", msg).put("msg", msg));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {"code":0} plus the given pairs */
    public static Resp ok(Object... pairs) {
        try {
            JSONObject o = new JSONObject().put("code", 0);
            for (int i = 0; i + 1 < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
            return json(o);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
