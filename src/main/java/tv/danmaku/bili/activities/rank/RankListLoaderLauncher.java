/*
 * Creates the paged loader for a ranking list and keeps the list to a single page. The type and
 * tid from the fragment are passed to each RankListApiLoader with a page size of 20, and the
 * loader is told to fetch from the server rather than prefer the cache.
 */
package tv.danmaku.bili.activities.rank;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;

public class RankListLoaderLauncher extends VideoListLoaderLauncher {
	
	private static final int DEFAULT_PAGE_SIZE = 20;
	
	private static final boolean ENABLE_VERBOSE = false;
	private static final String TAG = RankListLoaderLauncher.class.getSimpleName();
	private int mType;

	private int mTid;
	
	public RankListLoaderLauncher(Fragment fragment,
			LauncherListener listener,int loaderId, int type, int tid) {
		super(fragment, listener, loaderId);
		mType = type;
		mTid = tid;
	}

	@Override
	protected Loader<VideoListLoaderContext> onCreatePagedLoader(Context context, int id, Bundle args, Object
			intentObject,int page) {
		// Rejects a null context, a loader id of 0 or less, and a page number below 1.
		Assure.checkNotNull(context);
		Assure.checkTrue(id > 0);
		Assure.checkTrue(page >= 1);
		final RankListApiLoader loader = new RankListApiLoader(context, args, intentObject,page, DEFAULT_PAGE_SIZE, mType,mTid);
		// Remote data is preferred, so each load goes to the server.
		loader.setDoesPreferCacheToRemote(false);
		return loader;
	}
	
	@Override
	protected void onSucceededToLoadData(Context context, VideoListLoaderContext data) {
		// Rankings are one page only; the flags are cleared before the base class handles the data,
		// so no further page is requested and the list shows its end.
		setHasMorePage(false);
		data.mHasMorePage = false;
		super.onSucceededToLoadData(context, data);
	}

	@Override
	public boolean getEnableVerbose() {
		return ENABLE_VERBOSE;
	}

	

}
