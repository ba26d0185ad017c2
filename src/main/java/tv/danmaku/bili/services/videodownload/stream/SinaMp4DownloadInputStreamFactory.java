/*
 * Provides a shared factory for "sina" "mp4" downloads that keeps the parent HTTP behaviour but
 * reports a fixed media-player user agent string.
 */
package tv.danmaku.bili.services.videodownload.stream;

public class SinaMp4DownloadInputStreamFactory extends HttpDownloadInputStreamFactory {
  private static SinaMp4DownloadInputStreamFactory sInstance;

  private static final String FROM = "sina";
  private static final String TYPE_TAG = "mp4";

  protected SinaMp4DownloadInputStreamFactory() {
    super(FROM, TYPE_TAG);
  }

  /**
   * Created on the first call and returned unchanged afterwards.
   */
  public static SinaMp4DownloadInputStreamFactory getInstance() {
    if (sInstance != null) {
      return sInstance;
    }
    sInstance = new SinaMp4DownloadInputStreamFactory();
    return sInstance;
  }

  /**
   * Replaces whatever user agent the parent would report with this constant.
   */
  @Override
  public String getHttpUserAgent() {
    return "AppleCoreMedia/1.0.0.9A405 (iPod; U; CPU OS 5_0_1 like Mac OS X; zh_cn)";
  }
}
