/*
 * Loader context for the data of one live room, remembering which room id was requested.
 */
package tv.danmaku.bili.activities.live;

import android.os.Bundle;

import tv.danmaku.bili.api.BiliLiveVideoData;
import tv.danmaku.bili.loaders.AbsDataLoaderContext;

public class LiveDataLoaderContext extends AbsDataLoaderContext<BiliLiveVideoData> {
    public LiveDataLoaderContext(int roomId, Bundle args, Object tag) {
        super(args, tag);
        mRoomId = roomId;
    }

	public int mRoomId;
	
	@Override
	public boolean isValidResult() {
		// A result for the requested room is accepted outright; a null result or one for another
		// room falls back to the base class check.
		if (mData == null || mData.mRoomId != mRoomId) {
			return super.isValidResult();
		} else {
			return true;
		}
	}
}
