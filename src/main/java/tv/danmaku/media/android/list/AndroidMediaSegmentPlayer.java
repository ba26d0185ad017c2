/*
 * Plays one segment of a list on the platform player and keeps its order and list start time, so
 * positions are reported in list time. setSegment plays a file-scheme preferred URL from its local
 * path and otherwise uses the segment's own URL. getCurrentPosition adds the start time, and it
 * returns -1 when no segment is set or no position or duration is known.
 */
package tv.danmaku.media.android.list;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.media.android.AndroidMediaPlayer;
import tv.danmaku.media.resource.Segment;

public class AndroidMediaSegmentPlayer extends AndroidMediaPlayer {
	public static String TAG = AndroidMediaSegmentPlayer.class.getName();
	/** order (index) in list */
	private int mOrder = -1;
	/** start time in list */
	private long mStartTime;
	private Segment mSegment;

	public final int getOrder() {
		return mOrder;
	}

	public final long getStartTime() {
		return mStartTime;
	}

	public final Segment getSegment() {
		return mSegment;
	}

	/**
	 * Must be called before preparing, because it sets the data source. The order and start time
	 * are stored before the source is opened, so they are set even if opening throws.
	 */
	public final void setSegment(int order, long startTime, Segment segment)
			throws IllegalArgumentException, IllegalStateException,
			IOException {
		mOrder = order;
		mStartTime = startTime;
		mSegment = segment;

		String url = segment.getPreferredUrl();
		DebugLog.dfmt(TAG, "set item [%d] %d(%d) %s", order, startTime,
				segment.mDuration, url);

		Uri uri = null;
		if (!TextUtils.isEmpty(url))
			uri = Uri.parse(url);
		if (uri != null) {
			String scheme = uri.getScheme();
			if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase("file")) {
				super.setDataSource(uri.getPath());
				return;
			}
		}

		super.setDataSource(segment.mUrl);
	}

	public final boolean hasSegment() {
		return mSegment != null;
	}
	private String mSourceName;

	@Override
	public long getCurrentPosition() {
		// The list player treats -1 as "keep the cached position". Example: a segment starting at
		// 90000, playing at 5000, reports 95000.
		if (mSegment == null){
			return -1;
		} else {
			long currpos = super.getCurrentPosition();
			if (currpos == -1){
				return -1;
			} else {
				long duration = super.getDuration();
				if(duration <= 0){
					return -1;
				}else if(mOrder > 0 && super.isPrepared() && currpos - duration >= 0){
					// past the end of a later segment: still reported in list time
					return mStartTime + currpos;
				}
				return mStartTime + super.getCurrentPosition();
			}
		}
	}

	public void setSegmentSourceName(String sourceName) {
		mSourceName = sourceName;
	}
}
