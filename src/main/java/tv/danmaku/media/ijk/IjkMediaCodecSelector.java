/*
 * Picks the decoder the player should use for a given MIME type by scanning every codec the
 * platform lists, ranking each matching decoder through IjkMediaCodecInfo.setupCandidate and
 * returning the name of the highest-ranked one. The constructor keeps only the application
 * context, which is used solely to report the matching decoder names and the final choice as
 * events. A null context just skips that reporting. Any case where no acceptable decoder exists
 * ends in a null return.
 */
package tv.danmaku.media.ijk;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaCodecInfo;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 为媒体播放器选择一个可用的编码器
 */
public class IjkMediaCodecSelector implements IjkMediaPlayer.OnMediaCodecSelectListener {
	private static final String TAG = "IjkMediaCodecSelector";
	private Context mAppContext;

	public IjkMediaCodecSelector(Context context) {
		if (context != null) {
			mAppContext = context.getApplicationContext();
		}
	}

	@Override
	public String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level) {
		// MediaCodecList.getCodecCount and getCodecInfoAt need API 16, so older systems get no
		// selection.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			return null;

		if (TextUtils.isEmpty(mimeType))
			return null;

		Log.i(TAG, String.format(Locale.US, "onSelectCodec: mime=%s, profile=%d, level=%d", mimeType, profile, level));

		// Keyed by rank so that lastEntry yields the best candidate; two candidates with equal
		// rank collide, and the one listed later replaces the earlier one.
		TreeMap<Integer, IjkMediaCodecInfo> candidateCodecList = new TreeMap<>();
		int numCodecs = MediaCodecList.getCodecCount();
		// Comma-separated names of every decoder that advertises the MIME type, including those
		// later rejected as candidates; the result ends with a trailing comma.
		StringBuilder supportedCodecList = new StringBuilder();

		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			Log.d(TAG, String.format(Locale.US, "  found codec: %s", codecInfo.getName()));
			if (codecInfo.isEncoder())
				continue;

			String[] types = codecInfo.getSupportedTypes();
			if (types == null)
				continue;

			for (String type : types) {
				if (TextUtils.isEmpty(type))
					continue;

				Log.d(TAG, String.format(Locale.US, "    mime: %s", type));
				// The match ignores case, so a requested type that differs only in letter case
				// still finds the decoder.
				if (!type.equalsIgnoreCase(mimeType))
					continue;

				if (!TextUtils.isEmpty(codecInfo.getName())) {
					supportedCodecList.append(codecInfo.getName());
					supportedCodecList.append(",");
				}

				IjkMediaCodecInfo candidate = IjkMediaCodecInfo.setupCandidate(codecInfo, mimeType);
				if (candidate == null)
					continue;

				candidateCodecList.put(candidate.mRank, candidate);

				Log.i(TAG, String.format(Locale.US, "candidate codec: %s rank=%d", codecInfo.getName(), candidate.mRank));
				candidate.dumpProfileLevels(mimeType);
			}
		} // end for

		Map.Entry<Integer, IjkMediaCodecInfo> bestEntry = candidateCodecList.lastEntry();
		if (bestEntry == null)
			return null;

		IjkMediaCodecInfo bestCodec = bestEntry.getValue();
		if (bestCodec == null || bestCodec.mCodecInfo == null)
			return null;

		// Even the top candidate is refused when its rank is below RANK_LAST_CHANCE, so a weak
		// best match yields null rather than a name.
		if (bestCodec.mRank < IjkMediaCodecInfo.RANK_LAST_CHANCE) {
			Log.w(TAG, String.format(Locale.US, "unaccetable codec: %s", bestCodec.mCodecInfo.getName()));
			return null;
		}

		if (mAppContext != null) {
			String supportedCodecNameList = supportedCodecList.toString();
			if (!TextUtils.isEmpty(supportedCodecNameList))
				UMeng.feedEvent_MediaCodecName(mAppContext, supportedCodecNameList);
			UMeng.feedEvent(mAppContext, bestCodec.mCodecInfo.getName());
		}

		Log.i(TAG, String.format(Locale.US, "selected codec: %s rank=%d", bestCodec.mCodecInfo.getName(), bestCodec.mRank));

		return bestCodec.mCodecInfo.getName();
	}
}
