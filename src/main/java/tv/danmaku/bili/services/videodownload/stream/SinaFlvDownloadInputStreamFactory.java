/*
 * Opens a resumable FLV download stream, seeking either by adding a "start" query parameter to the
 * URL or by falling back to the parent's request with the original URL plus offset and length.
 * With a positive offset and length it first requests the seek URL and compares the returned total
 * length with the expected remainder. An exact match is wrapped as is. A small surplus below
 * MAX_ADJUST_LENGTH is skipped first. Anything else is handed back to the callback and replaced by
 * the fallback request.
 */
package tv.danmaku.bili.services.videodownload.stream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadAbortException;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadException;
import tv.danmaku.bili.services.videodownload.exceptions.ErrCode;
import tv.danmaku.org.apache.commons.io.IOUtils;
import tv.danmaku.org.apache.commons.lang3.Validate;

public class SinaFlvDownloadInputStreamFactory extends HttpDownloadInputStreamFactory {
  /**
   * Created lazily by getInstance and reused for every later call.
   */
  private static SinaFlvDownloadInputStreamFactory sInstance;
  private static final String TAG = SinaFlvDownloadInputStreamFactory.class.getSimpleName();
  private static final boolean ENABLE_VERBOSE = false;

  private static final String FROM = "sina";
  private static final String TYPE_TAG = "flv";

  protected SinaFlvDownloadInputStreamFactory() {
    super(FROM, TYPE_TAG);
  }

  public static SinaFlvDownloadInputStreamFactory getInstance() {
    if (sInstance != null) {
      return sInstance;
    }
    sInstance = new SinaFlvDownloadInputStreamFactory();
    return sInstance;
  }

  // backend 服务器目前还做不到精确的文件头, 不精确指的是命中/start时, 只能接近返回/start,
  // 1. 如果返回的/start小于提供的, 尝试调整进度
  // 2. 如果返回的/start大于提供的, 必须回退到走Range
  private static final int MAX_ADJUST_LENGTH = 32 * 1024;

  @Override
  public BaseDownloadInputStream requestDownload(DownloadInputStreamFactoryCallback callback, Context context, String keyName, String url, long offset,
      long length) throws DownloadException, InterruptedException, DownloadAbortException {
    // A negative offset fails here before any request is made.
    Validate.isTrue(offset >= 0);

    BaseDownloadInputStream ret;
    boolean try_range = false;
    // Zero offset or non-positive length means a plain download from the beginning, so the parent
    // is called with 0, 0.
    if (offset <= 0 || length <= 0) {
      try_range = false;
    } else {
      try_range = true;
    }
    if (!try_range) {
      ret = super.requestDownload(callback, context, keyName, url, 0, 0);
    } else {
      Uri.Builder builder = Uri.parse(url).buildUpon();
      builder.appendQueryParameter("start", String.valueOf(offset));
      String seekUrl = builder.build().toString();

      // 结果总体分两种:
      // 1. 带start参数请求
      //   a. 真实size与期望一致, 直接返回(ret).
      //   b. 真实size比期望大且差值小于MAX_ADJUST_LENGTH, 调整stream(ret), 构造新stream返回
      // 2. 否则回退到对原始url的Range请求.
      BaseDownloadInputStream orig = null;
      try {
        orig = super.requestDownload(callback, context, keyName, seekUrl, 0, 0);

        // For offset 1000 and length 5000, try_size is 4000; a stream reporting 4100 gives diff
        // 100, which is below 32768, so 100 bytes are skipped.
        long try_size = length - offset;
        long actual_size = orig.getTotalLength();
        long diff = actual_size - try_size;
        if (diff == 0) {
          DebugLog.wfmt(TAG, "sina flv stream: no need to adjust");
          ret = new HttpDownloadInputStream(null, orig, offset, length);
          orig = null;
        } else if (diff > 0 && diff < MAX_ADJUST_LENGTH) {
          DebugLog.dfmt(TAG, "sina flv stream: adjust %d size", diff);
          try {
            // Discards the surplus leading bytes so the stream's first remaining byte lines up
            // with offset.
            orig.skip(diff);
          } catch (IOException e) {
            throw new DownloadException(ErrCode.E_VIDEO_STREAM_ADJUST_ERROR, "adjust error");
          }

          ret = new HttpDownloadInputStream(null, orig, offset, length);
          orig = null; // 此处的orig被ret借用, 置空以免在finally中被关闭
        } else {
          DebugLog.wfmt(TAG, "sina flv stream: unable to adjust %d on seeked stream", diff);
          // Reached when the stream is shorter than expected (negative diff) or the surplus is too
          // large to skip; the callback takes the stream, and clearing orig stops finally from
          // closing it again.
          callback.recycleCloseable(orig);
          orig = null;
          // Lets a cancelled download stop before a second network request is made.
          callback.checkCancellation();
          DebugLog.wfmt(TAG, "sina flv stream: try http range seek", diff);
          ret = super.requestDownload(callback, context, keyName, url, offset, length);
        }
      } finally {
        // Closes orig only when it is still set, which happens when an exception such as a failed
        // skip left it unclaimed.
        IOUtils.closeQuietly(orig);
      }
    }

    return ret;
  }
}
