/*
 * Loader context for a video's page list: a result is valid only when data was loaded and the page
 * list itself reports that it is valid.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.os.Bundle;

import tv.danmaku.bili.api.BiliVideoPageDataList;
import tv.danmaku.bili.loaders.AbsDataLoaderContext;

public class VideoPageListLoaderContext extends AbsDataLoaderContext<BiliVideoPageDataList> {
    public VideoPageListLoaderContext(Bundle inputData,Object tag) {
        super(inputData,tag);
    }
    
    @Override
    public boolean isValidResult() {
        return mData==null ? false:mData.isValidResult();
    }
}// class VideoPageListLoaderContext
