/*
 * Drives one support-library Loader for a fragment, an activity or a custom holder, and turns each
 * finished result into a success, a failure or a delayed retry. A ContextHolder supplies the
 * Context and LoaderManager, which may be null once the host is gone. startLoad calls
 * launchLoader, which restarts the loader with this object as its callbacks. onCreateLoader then
 * delegates to the four-argument factory, and onLoadFinished branches on the context's mResult.
 * mIsBusy is set on launch and cleared when a result arrives, except while a retry is pending;
 * after close() the listener is gone and outcomes are dropped.
 */
package tv.danmaku.bili.loaders;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.lang.ref.WeakReference;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;

/**
 * 本类所有与UI相关的方法都在主线程执行
 *
 */
public abstract class AbsDataLoaderLauncher<T extends AbsDataLoaderContext<?>> implements LoaderManager.LoaderCallbacks<T> {
    private static final String TAG = AbsDataLoaderLauncher.class.getSimpleName();
    /**
     * Either getter may return null when the host is no longer usable; launchLoader treats a null
     * LoaderManager as "cannot launch".
     */
    public static interface ContextHolder {
        public Context getContext();
        public LoaderManager getLoaderManager();
    }

    /**
     * onRetry's return value decides whether a NeedRetry result is retried, but only while the
     * retry cap in onLoadFinished still allows it.
     */
    public static interface BaseLauncherListener<T extends AbsDataLoaderContext<?>> {
        public boolean onRetry(Context context, Loader<T> loader, T loaderContext, int tryCounter);
        public void notifySucceededToLoadData(Context context, T loaderContex);
        public void notifyFailedToLoadeData(Context context, Loader<T> loader, T loaderContext);
    }

    /**
     * Holds the fragment weakly so this launcher never keeps it alive; both getters return null
     * once it is collected.
     */
    private class FragmentHolder implements ContextHolder {
        private WeakReference<Fragment> mWeakFragemnt;

        public FragmentHolder(Fragment fragment) {
            mWeakFragemnt = new WeakReference<Fragment>(fragment);
        }

        @Override
        public Context getContext() {
            Fragment fragment = mWeakFragemnt.get();
            return fragment == null ? null : fragment.getActivity();
        }

        @Override
        public LoaderManager getLoaderManager() {
            LoaderManager result = null;

            Fragment fragment = mWeakFragemnt.get();
            // Asks only an added, attached fragment for its LoaderManager; an
            // IllegalStateException from getLoaderManager is swallowed and yields null.
            if (fragment != null && fragment.isAdded() && !fragment.isDetached()) {
                try {
                    result = fragment.getLoaderManager();
                } catch (IllegalStateException e) {
                }
            }

            return result;
        }
    }

    /**
     * Holds the activity weakly; both getters return null once it has been collected.
     */
    private class ActivityHolder implements ContextHolder {
        private WeakReference<FragmentActivity> mWeakActivity;

        public ActivityHolder(FragmentActivity activity) {
            mWeakActivity = new WeakReference<FragmentActivity>(activity);
        }

        @Override
        public Context getContext() {
            return mWeakActivity.get();
        }

        @Override
        public LoaderManager getLoaderManager() {
            LoaderManager result = null;

            FragmentActivity activity = mWeakActivity.get();
            if (activity != null) {
                result = activity.getSupportLoaderManager();
            }

            return result;
        }

    }

    /**
     * Retry delay grows linearly with the retry count: the first retry waits 2000 ms and the
     * second 4000 ms, unless the context asks for more.
     */
    private static final int NETWORK_RETRY_DELAY_UNIT = 2000;// ms
    /**
     * At most two retries follow the first attempt; a third NeedRetry result is reported as a
     * failure.
     */
    private static final int NETWORK_MAX_RETRY = 2;

    private ContextHolder mContextHolder;
    private BaseLauncherListener<T> mListener;
    private int mLoaderId;
    /**
     * True from launch until a result arrives, and also while a retry is scheduled;
     * AbsMultiDataLoaderLauncher reads it to find idle launchers.
     */
    private boolean mIsBusy;

    /**
     * Counts consecutive retries; only a Succeeded result resets it to 0.
     */
    private int mTryCounter;

    /**
     * Bound to the looper of the thread that constructs the launcher, so delayed retries run on
     * that thread.
     */
    private Handler mHandler = new Handler();

    protected abstract boolean getEnableVerbose();

    /**
     * Builds the real loader; the tag is whatever the caller passes, and the base callback always
     * passes null.
     */
    public abstract Loader<T> onCreateLoader(Context context, int id, Bundle args, Object tag);

    public AbsDataLoaderLauncher(
            Fragment fragment,
            BaseLauncherListener<T> listener,
            int loaderId) {
        initLauncher(new FragmentHolder(fragment), listener, loaderId);
    }

    public AbsDataLoaderLauncher(
            FragmentActivity activity,
            BaseLauncherListener<T> listener,
            int loaderId) {
        initLauncher(new ActivityHolder(activity), listener, loaderId);
    }

    public AbsDataLoaderLauncher(
            ContextHolder holder,
            BaseLauncherListener<T> listener,
            int loaderId) {
        initLauncher(holder, listener, loaderId);
    }

    private final void initLauncher(ContextHolder holder, BaseLauncherListener<T> listener, int loaderId) {
        mContextHolder = holder;
        mListener = listener;
        mLoaderId = loaderId;
    }

    public void startLoad(Bundle args) {
        if (getEnableVerbose()) {
            DebugLog.v(TAG, "load first page");
        }
        launchLoader(args);
    }

    /**
     * Only detaches the listener; a running loader keeps going, and its result is then discarded,
     * while onRetry falls back to allowing retries.
     */
    public void close() {
        mListener = null;
    }

    /**
     * Returns false, without touching the busy flag, when no LoaderManager is available.
     * restartLoader replaces any earlier loader with the same id, and null args become an empty
     * Bundle.
     */
    protected boolean launchLoader(Bundle args) {
        boolean didLaunch = true;

        LoaderManager loaderManager = mContextHolder.getLoaderManager();
        if (loaderManager == null) {
            didLaunch = false;
        } else {
            // Marked busy before restartLoader so that isBusy reports true from the moment the
            // load is requested.
            mIsBusy = true;

            if (args == null) {
                loaderManager.restartLoader(mLoaderId, new Bundle(), this);
            } else {
                loaderManager.restartLoader(mLoaderId, args, this);
            }
        }

        return didLaunch;
    }


    public final int getLoaderId() { return mLoaderId; }
    public final boolean isBusy() { return mIsBusy; }

    @Override
    public Loader<T> onCreateLoader(int id, Bundle args) {
        Loader<T> loader = null;
        Context context = getContext();
        if (context != null) {
            loader = onCreateLoader(context, id, args, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<T> loader, T loaderContext) {
        Assure.checkNotNull(loaderContext);

        mIsBusy = false;

        // Keeps the original arguments so that a retry relaunches with exactly the arguments the
        // failed attempt used.
        final Bundle args = loaderContext.mArgs;
        Context context = getContext();
        if (context != null) {
            switch (loaderContext.mResult) {
            case Succeeded:
                mTryCounter = 0;
                onSucceededToLoadData(context, loaderContext);
                break;
            case NotStart:
                // NotStart should never reach here; Assure reports it, and it is then treated as
                // an ordinary failure.
                Assure.throwMessage("onLoadFinished() LoadContext.mResult NotStart");
                onFailedToLoadeData(context, loader, loaderContext);
                break;
            case NeedRetry:
                // The listener is consulted with the count before incrementing, even on the last
                // allowed attempt. Trace: count 0 retries after 2000 ms, count 1 after 4000 ms,
                // and count 2 fails even if the listener says yes.
                boolean shouldRetry = onRetry(context, loader, loaderContext, mTryCounter);
                if (shouldRetry && mTryCounter < NETWORK_MAX_RETRY) {
                    mTryCounter++;
                    if (getEnableVerbose()) {
                        DebugLog.wfmt(
                                TAG, "onLoadFinished failed(%d), retry after %d ms",
                                mTryCounter, mTryCounter * NETWORK_RETRY_DELAY_UNIT);
                    }
                    long delay = mTryCounter * NETWORK_RETRY_DELAY_UNIT;
                    // The context can raise the floor: with a minimum of 5000 ms, the first retry
                    // waits 5000 ms instead of 2000 ms.
                    if (loaderContext.mRetryMinimuDelayMilli > delay) {
                        delay = loaderContext.mRetryMinimuDelayMilli;
                    }
                    // Stays busy during the wait so that a pool does not hand this launcher a new
                    // task.
                    mIsBusy = true;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If the host is gone when the delay expires, only the busy flag is
                            // cleared; the listener hears nothing.
                            if (!launchLoader(args)) {
                                mIsBusy = false;
                            }
                        }
                    }, delay);
                } else {
                    onFailedToLoadeData(context, loader, loaderContext);
                }
                break;
            default:
                onFailedToLoadeData(context, loader, loaderContext);
                break;
            }  // end of switch
        }
    }

    protected void onFailedToLoadeData(Context context, Loader<T> loader, T loaderContext) {
        if (mListener != null) {
            mListener.notifyFailedToLoadeData(context, loader, loaderContext);
        }
    }

    @Override
    public void onLoaderReset(Loader<T> loader) {}

    protected void onSucceededToLoadData(Context context, T loaderContext) {
        if (mListener != null) {
            mListener.notifySucceededToLoadData(context, loaderContext);
        }
    }

    /**
     * With no listener attached, retries are allowed by default.
     */
    protected boolean onRetry(Context context, Loader<T> loader, T loaderContext, int tryCounter) {
        if (mListener != null) {
            return mListener.onRetry(context, loader, loaderContext, tryCounter);
        }
        return true;
    }

    protected ContextHolder getContextHolder() { return mContextHolder; }
    protected final Context getContext() { return mContextHolder.getContext(); }
    /**
     * Returns null instead of throwing when the host context is gone.
     */
    protected final String getString(int resId) {
        Context context = getContext();
        return context == null ? null : context.getString(resId);
    }
    protected final BaseLauncherListener<T> getLaunchListener() { return mListener; }
}
