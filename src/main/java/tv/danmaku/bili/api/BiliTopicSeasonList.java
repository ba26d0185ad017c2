/*
 * Combines a topic record with its list of seasons from one sp API response. setJSONDataFromSpApi
 * fills the topic and rebuilds the list from the "season" array. It adds a fallback default season
 * when a bangumi topic has none. sort then moves the default season to index 0.
 */
package tv.danmaku.bili.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class BiliTopicSeasonList {

	private final static String FIELD_SEASON = "season";

	public BiliTopicData mTopicData = new BiliTopicData();
	public ArrayList<BiliTopicSeason> mList = new ArrayList<BiliTopicSeason>();

	public BiliTopicSeasonList() {

	}

	// moves the default season to the front
	public final void sort(Context context) {
		if (mList != null && !mList.isEmpty()) {
			int size = mList.size();
			if (size > 1) {
				BiliTopicSeason season;
				for (int i = 0; i < size; i++) {
					season = mList.get(i);
					if (season.mDefault && i != 0) {
						// When the default is last, the whole list is reversed, e.g. [A,B,C*]
						// becomes [C*,B,A]; otherwise only that entry moves, e.g. [A,B*,C] becomes
						// [B*,A,C].
						if (i == size - 1) {
							Collections.reverse(mList);
						} else {
							mList.remove(i);
							mList.add(0, season);
						}
					}
				}
			}
		}
	}

	public final void setJSONDataFromSpApi(Context context, JSONObject d) {
		mTopicData.setJSONDataFromSpApi(context, d);
		// Cleared first so calling this again replaces the seasons instead of appending to them.
		mList.clear();
		ArrayList<JSONObject> jArray = BiliApi.getBiliArray(d, FIELD_SEASON);
		if (jArray != null) {
			for (JSONObject jSeason : jArray) {
				BiliTopicSeason aSeason = new BiliTopicSeason();
				aSeason.setJSONDataFromSpApi(jSeason);
				mList.add(aSeason);
			}
		}
		// The fallback is added only for bangumi topics; a non-bangumi topic with no seasons keeps
		// an empty list.
		if (mTopicData.mIsBangumi && mList.isEmpty()) {
			BiliTopicSeason aSeason = BiliTopicSeason
					.getDefaultSeason(context);
			mList.add(aSeason);
		}
	}

	/**
	 * mList is public and non-final, so this returns false only if outside code set it to null.
	 */
	public final boolean isValidResult() {
		return (mList != null);
	}

}
