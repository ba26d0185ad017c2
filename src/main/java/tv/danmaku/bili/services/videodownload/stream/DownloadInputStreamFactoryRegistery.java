/*
 * Maps a normalized from/type-tag key to a stream factory, with three shared factories registered
 * when the map is built. Any pair that has no entry gets a new generic HTTP factory. Both parts of
 * a key are trimmed, lower-cased in the US locale and joined with a hyphen, so lookups ignore case
 * and surrounding spaces.
 */
package tv.danmaku.bili.services.videodownload.stream;

import java.util.HashMap;
import java.util.Locale;

public class DownloadInputStreamFactoryRegistery {

    private static DownloadInputStreamFactoryRegistery sInstance;

    /**
     * An anonymous HashMap subclass whose instance initializer registers each built-in factory
     * under the key built from that factory's own from and type tag.
     */
    private HashMap<String, BaseDownloadInputStreamFactory> mMapNameToFactory = new HashMap<String, BaseDownloadInputStreamFactory>() {
        private static final long serialVersionUID = 1699367234882379631L;

        {
            registerFactory(SinaFlvDownloadInputStreamFactory.getInstance());
            registerFactory(SinaMp4DownloadInputStreamFactory.getInstance());
            registerFactory(QQAnyDownloadInputStreamFactory.getInstance());
        }

        private final void registerFactory(BaseDownloadInputStreamFactory factory) {
            put(buildFactoryKey(factory.getFrom(), factory.getTypeTag()), factory);
        }

    };

    protected DownloadInputStreamFactoryRegistery() {
    }

    public static DownloadInputStreamFactoryRegistery getInstance() {
        if (sInstance != null) {
            return sInstance;
        }

        sInstance = new DownloadInputStreamFactoryRegistery();
        return sInstance;
    }

    /**
     * Returns null unchanged, so only non-null input is normalized.
     */
    public static String trim(String string) {
        return string != null ? string.trim().toLowerCase(Locale.US) : string;
    }

    /**
     * Example: " Site " and "FLV " give "site-flv". A null from makes the StringBuilder
     * constructor throw NullPointerException, while a null typeTag is appended as "null".
     */
    public static String buildFactoryKey(String from, String typeTag) {
        StringBuilder builder = new StringBuilder(trim(from));
        builder.append("-");
        builder.append(trim(typeTag));
        return builder.toString();
    }

    /**
     * For unregistered pairs a new factory is created on every call; it is not cached in the map.
     */
    public BaseDownloadInputStreamFactory getFactory(String from, String typeTag) {
        BaseDownloadInputStreamFactory factory = mMapNameToFactory.get(buildFactoryKey(from, typeTag));
        if (factory == null) {
            return new HttpDownloadInputStreamFactory(from, typeTag);
        }

        return factory;
    }

}
