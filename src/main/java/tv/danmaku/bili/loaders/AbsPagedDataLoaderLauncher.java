/*
 * Loads numbered pages through a single loader id, handing the page number to the subclass's paged
 * loader factory. startLoadPage sets an absolute page (1 or more) and startLoadNextPage increments
 * it; both relaunch the loader, and onCreateLoader reads mPageToLoad when the loader is created.
 * Result hooks update state: any failure sets the error flag and ends cache continuation, and a
 * success that was not served from cache also ends it. The more-pages flag changes only through
 * setHasMorePage.
 */
package tv.danmaku.bili.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;

public abstract class AbsPagedDataLoaderLauncher<T extends AbsPagedDataLoaderContext<?>> extends
        AbsDataLoaderLauncher<T> {
    private static final String TAG = AbsPagedDataLoaderLauncher.class.getSimpleName();

    /**
     * Starts at 0, so a first startLoadNextPage loads page 1.
     */
    private int mPageToLoad;
    private boolean mHasMorePage = true;
    private boolean mIsError;
    /**
     * Stays true until a non-cached success or any failure.
     */
    private boolean mIsCacheContinuing = true;

    protected abstract Loader<T> onCreatePagedLoader(
            Context context, int id, Bundle args, Object tag, int page);

    public AbsPagedDataLoaderLauncher(
            Fragment fragment,
            BaseLauncherListener<T> listener,
            int loaderId) {
        super(fragment, listener, loaderId);
    }

    public void startLoadPage(int page, Bundle args) {
        Assure.checkTrue(page >= 1);

        mPageToLoad = page;
        if (getEnableVerbose()) {
            DebugLog.vfmt(TAG, "load page %d", mPageToLoad);
        }
        launchLoader(args);
    }

    public void startLoadNextPage() {
        startLoadNextPage(null);
    }

    public void startLoadNextPage(Bundle args) {
        // Increments unconditionally; hasMorePage is not checked here.
        mPageToLoad++;
        if (getEnableVerbose()) {
            DebugLog.vfmt(TAG, "load page %d", mPageToLoad);
        }
        launchLoader(args);
    }

    public int getPageToLoad() {
        return mPageToLoad;
    }

    public final boolean isError() {
        return mIsError;
    }

    public final void clearError() {
        mIsError = false;
    }

    public final void setCacheContinuing(boolean isContinuing) {
        mIsCacheContinuing = isContinuing;
    }

    public final boolean isCacheContinuing() {
        return mIsCacheContinuing;
    }

    public final boolean hasMorePage() {
        return mHasMorePage;
    }

    public final void setHasMorePage(boolean hasMorePage) {
        mHasMorePage = hasMorePage;
    }

    @Override
    public Loader<T> onCreateLoader(Context context, int id, Bundle args, Object tag) {
        // A retry relaunches through here, so it reloads whatever page is current when the loader
        // is recreated.
        return onCreatePagedLoader(context, id, args, tag, mPageToLoad);
    }

    @Override
    protected void onSucceededToLoadData(Context context, T loaderContext) {
        if (!loaderContext.mIsCachedResult) {
            mIsCacheContinuing = false;
        }

        super.onSucceededToLoadData(context, loaderContext);
    }

    @Override
    protected void onFailedToLoadeData(Context context, Loader<T> loader, T loaderContext) {
        mIsError = true;
        mIsCacheContinuing = false;

        super.onFailedToLoadeData(context, loader, loaderContext);
    }
}
