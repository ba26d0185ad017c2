/*
 * A filter stream over a download body that also reports the byte offset it starts at and the full
 * length of the resource.
 */
package tv.danmaku.bili.services.videodownload.stream;

import java.io.FilterInputStream;
import java.io.InputStream;

public abstract class BaseDownloadInputStream extends FilterInputStream {

    public BaseDownloadInputStream(InputStream in) {
        super(in);
    }

    public abstract long getStartOffset();

    public abstract long getTotalLength();

}
