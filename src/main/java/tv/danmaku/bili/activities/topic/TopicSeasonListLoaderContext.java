/*
 * Carries the season list result and any exception between the loader and its listener.
 */
package tv.danmaku.bili.activities.topic;

import android.os.Bundle;

import org.apache.http.HttpException;

import tv.danmaku.bili.api.BiliTopicSeasonList;
import tv.danmaku.bili.loaders.AbsDataLoaderContext;

public class TopicSeasonListLoaderContext extends
		AbsDataLoaderContext<BiliTopicSeasonList> {

	public TopicSeasonListLoaderContext(Bundle configuration, Object cookie) {
		super(configuration, cookie);
	}

	public boolean isNetworkError() {
		// Only an HttpException counts; IOException, JSONException and BiliApiException recorded
		// by the loader do not.
		return mException != null && (mException instanceof HttpException);
	}
	
	@Override
	public boolean isValidResult() {
		// Null data is never valid; otherwise the list decides.
		return mData == null ? false : mData.isValidResult();
	}
}
