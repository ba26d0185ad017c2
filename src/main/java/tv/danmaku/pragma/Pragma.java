package tv.danmaku.pragma;

/**
 * Build-time constants of the app.
 */
public final class Pragma {
    /**
     * The user agent of a desktop Chrome, for sites that serve full-quality media only to
     * browsers.
     */
    public static final String BILI_HTTP_UA_CHROME = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.95 Safari/537.36";

    /**
     * The agent the platform's HTTP stack sends, used when the system property http.agent is
     * not set.
     */
    public static final String SYSTEM_HTTP_UA = "Dalvik/1.6.0 (Linux; U; Android 4.4.2)";
}
