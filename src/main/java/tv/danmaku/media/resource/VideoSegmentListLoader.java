package tv.danmaku.media.resource;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.danmaku.android.util.DebugLog;

/**
 * Loads a PlayIndex of segments through a PlayIndex.Resolver, and the segments one by one for
 * the list player and the downloader. The index mrl has the pseudo scheme
 * "http/&lt;source&gt;://host/path" (e.g. http/vsl://...), whose source part is kept as the access
 * source.
 */
public class VideoSegmentListLoader {
    private static final String TAG = VideoSegmentListLoader.class.getSimpleName();

    private static final int INDEX_RETRY_MAX = 3;
    private static final long INDEX_RETRY_DELAY_MS = 1000;
    private static final int SEGMENT_RETRY_MAX = 3;

    private static final Pattern INDEX_MRL_PATTERN = Pattern.compile("^(https?)/([A-Za-z0-9_]+)://(.+)$");

    private final Context mContext;
    private final PlayIndex.Resolver mResolver;
    private PlayIndex mPlayIndex;
    private String mAccessSource;

    public VideoSegmentListLoader(Context context, PlayIndex.Resolver resolver) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mResolver = resolver;
    }

    public void loadIndexWithRetry() throws ResolveException, InterruptedException {
        PlayIndex playIndex = PlayIndex.resolveWithRetry(mContext, mResolver, INDEX_RETRY_MAX, INDEX_RETRY_DELAY_MS);
        synchronized (this) {
            mPlayIndex = playIndex;
        }
    }

    public synchronized PlayIndex getPlayIndex() {
        return mPlayIndex;
    }

    public Segment loadSegment(boolean reloadIndex, int order) throws InterruptedException {
        return loadSegment(reloadIndex, order, null);
    }

    /**
     * With reloadIndex the segment is asked from the resolver (which renews an expired index);
     * otherwise it is taken from the index loaded last. Returns null when it can't be had.
     */
    public Segment loadSegment(boolean reloadIndex, int order, PlayIndex.ResolveCallback callback)
            throws InterruptedException {
        if (callback != null) {
            callback.checkCancellation();
        }
        try {
            PlayIndex playIndex = getPlayIndex();
            if (!reloadIndex && playIndex != null && !playIndex.isExpired()) {
                return playIndex.getSegment(order);
            }
            if (playIndex != null) {
                mResolver.setPlayIndex(playIndex);
            }
            return PlayIndex.resolveSegmentWithRetry(mContext, mResolver, playIndex, order, SEGMENT_RETRY_MAX, callback);
        } catch (ResolveException e) {
            DebugLog.printStackTrace(e);
        } catch (IndexOutOfBoundsException e) {
            DebugLog.printStackTrace(e);
        }
        return null;
    }

    public String getAccsesSource() {
        return mAccessSource;
    }

    public boolean parseIndexMrl(String indexMrl) {
        if (TextUtils.isEmpty(indexMrl)) {
            return false;
        }
        Matcher matcher = INDEX_MRL_PATTERN.matcher(indexMrl);
        if (!matcher.matches()) {
            DebugLog.e(TAG, "unsupported index mrl " + indexMrl);
            return false;
        }
        mAccessSource = matcher.group(2);
        return true;
    }
}
