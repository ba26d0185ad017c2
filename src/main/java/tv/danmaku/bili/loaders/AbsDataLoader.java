/*
 * AsyncTaskLoader that keeps one loader context for its whole lifetime. On start it delivers the
 * context at once if it already holds data, and it forces a background load when the content
 * changed or no data is present.
 */
package tv.danmaku.bili.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class AbsDataLoader<T extends AbsDataLoaderContext<?>>
		extends AsyncTaskLoader<T> {
	private T mLoaderContext;

	public AbsDataLoader(Context context, T loaderContext) {
		super(context);

		mLoaderContext = loaderContext;
	}

	@Override
	protected void onStartLoading() {
		if (AbsDataLoaderContext.isValidResult(mLoaderContext)) {
			deliverResult(mLoaderContext);
		}

		if (takeContentChanged()
				|| (!AbsDataLoaderContext.isValidResult(mLoaderContext))) {
			forceLoad();
		}
	}

	public final T getLoaderContext() {
		return mLoaderContext;
	}

	protected abstract boolean isEnableVerbose();
}
