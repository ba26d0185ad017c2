package tv.danmaku.bili.http;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.HttpParams;

/**
 * A browser-compatible cookie spec that accepts every cookie the server sets (no domain or path
 * validation), like a lenient browser.
 */
@SuppressWarnings("deprecation")
public class EasyCookieSpecFactory implements CookieSpecFactory {

    @Override
    public CookieSpec newInstance(HttpParams params) {
        return new BrowserCompatSpec() {
            @Override
            public void validate(Cookie cookie, CookieOrigin origin) throws MalformedCookieException {
                // accept all
            }
        };
    }
}
