/*
 * Stands in for the device's charset lookup (Android resolves charset names through ICU, which
 * ignores case and the '-', '_' and ' ' delimiters, so "UTF_8" names UTF-8 there). The JVM host
 * only knows the canonical names and registered aliases; this provider answers the other spellings
 * ICU accepts with the JVM's own charset. Registered in META-INF/services.
 */
package tv.danmaku.stub.host;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class IcuCharsetAliases extends CharsetProvider {
    private static String key(String name) {
        return name.replaceAll("[-_ ]", "").toLowerCase(Locale.US);
    }

    @Override
    public Iterator<Charset> charsets() {
        return Collections.<Charset>emptyList().iterator();
    }

    @Override
    public Charset charsetForName(String charsetName) {
        String wanted = key(charsetName);
        for (Map.Entry<String, Charset> e : Charset.availableCharsets().entrySet()) {
            if (key(e.getKey()).equals(wanted)) {
                return e.getValue();
            }
            for (String alias : e.getValue().aliases()) {
                if (key(alias).equals(wanted)) {
                    return e.getValue();
                }
            }
        }
        return null;
    }
}
