/*
 * Creates the loader for each page of the dynamic list on behalf of DynamicListFragment. Every
 * page, numbered from 1, is fetched by a DynamicListApiLoader with a fixed page size of 20 and set
 * to use the network before any cache.
 */
package tv.danmaku.bili.activities.dynamic;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderContext;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;

public class DynamicListLoaderLauncher extends VideoListLoaderLauncher {
	private static final String TAG = DynamicListLoaderLauncher.class.getSimpleName();
	private static final int DEFAULT_PAGE_SIZE = 20;
	private static final boolean ENABLE_VERBOSE = false;

	public DynamicListLoaderLauncher(DynamicListFragment fragment, LauncherListener listener, int loaderId) {
		super(fragment, listener, loaderId);
	}

	@Override
	protected Loader<VideoListLoaderContext> onCreatePagedLoader(Context context, int id, Bundle args, Object target,
			int page) {
		// Pages are one-based, so a page of 0 or below fails this assertion.
		Assure.checkTrue(page >= 1);

		DynamicListApiLoader loader = new DynamicListApiLoader(context, args, target, page, DEFAULT_PAGE_SIZE);
		// 默认优先请求网络，开启以下开关则优先使用缓存
		loader.setDoesPreferCacheToRemote(false);
		return loader;
	}

	@Override
	protected boolean getEnableVerbose() {
		return ENABLE_VERBOSE;
	}
}
