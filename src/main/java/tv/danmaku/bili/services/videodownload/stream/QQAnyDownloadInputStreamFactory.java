/*
 * Registered factory for one fixed from and type-tag pair that keeps all the HTTP behavior of its
 * parent; getInstance creates the single instance on the first call and returns that same instance
 * afterwards.
 */
package tv.danmaku.bili.services.videodownload.stream;

public class QQAnyDownloadInputStreamFactory extends HttpDownloadInputStreamFactory {

    private static final String FROM = "qq";
    private static final String TYPE_TAG = "any";

    private static QQAnyDownloadInputStreamFactory sInstance;

    protected QQAnyDownloadInputStreamFactory() {
        super(FROM, TYPE_TAG);
    }

    public static QQAnyDownloadInputStreamFactory getInstance() {
        if (sInstance != null) {
            return sInstance;
        }

        sInstance = new QQAnyDownloadInputStreamFactory();
        return sInstance;
    }

}
