/*
 * Converts a season name to a season number through a fixed table of ten names mapped to "1"
 * through "10". getSeasonValue goes through a lazily created shared instance and falls back to the
 * caller's default when the name is empty, unknown or unparsable.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.TreeMap;

import tv.danmaku.android.util.DebugLog;

public class BiliTopicSeasonEvaluator {

	/**
	 * Created on first getInstance call and shared afterwards.
	 */
	private static BiliTopicSeasonEvaluator sInstance;
	public TreeMap<String, String> mSeasonPatternMap;

	public static int getSeasonValue(Context context, String seasonName,
			int defaultSeason) {
		int season = defaultSeason;
		BiliTopicSeasonEvaluator instance = BiliTopicSeasonEvaluator
				.getInstance(context);
		if (instance != null) {
			season = instance.getSeasonIntValue(seasonName, defaultSeason);
		}
		return season;
	}
	
	public static synchronized BiliTopicSeasonEvaluator getInstance(
			Context context) {
		// synchronized so two threads calling first cannot create two instances.
		return (sInstance != null) ? sInstance : (sInstance = new BiliTopicSeasonEvaluator());
	}

	public BiliTopicSeasonEvaluator() {
		mSeasonPatternMap = new TreeMap<String, String>(
				String.CASE_INSENSITIVE_ORDER);
		mSeasonPatternMap.put("第一季", "1");
		mSeasonPatternMap.put("第二季", "2");
		mSeasonPatternMap.put("第三季", "3");
		mSeasonPatternMap.put("第四季", "4");
		mSeasonPatternMap.put("第五季", "5");
		mSeasonPatternMap.put("第六季", "6");
		mSeasonPatternMap.put("第七季", "7");
		mSeasonPatternMap.put("第八季", "8");
		mSeasonPatternMap.put("第九季", "9");
		mSeasonPatternMap.put("第十季", "10");
	}

	public final int getSeasonIntValue(String seasonName, int defaultSeason) {
		if (!TextUtils.isEmpty(seasonName)) {
			// The whole name must match a key: "第二季" maps to "2" and returns 2, while a name with
			// any extra text returns defaultSeason.
			String season = mSeasonPatternMap.get(seasonName);
			if (!TextUtils.isEmpty(season)) {
				try {
					// If the mapped text were not a number, the exception is logged and
					// defaultSeason is returned unchanged.
					defaultSeason = Integer.valueOf(season);
				} catch (NumberFormatException e) {
					DebugLog.printStackTrace(e);
				}
			}
		}
		return defaultSeason;
	}

}
