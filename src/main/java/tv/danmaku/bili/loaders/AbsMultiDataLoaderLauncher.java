/*
 * Runs a queue of load tasks over a pool of loader ids, with one inner launcher per id, so that
 * several loads can run at once. pushTail and pushHead add a task (args plus tag), trim the queue
 * to mQueueMaxSize and call launchHead. launchHead starts the head task on the lowest id whose
 * launcher is absent or idle. Each inner launcher asks this object to create its loader, passing
 * its task's tag, and reports back to this object as its listener. This object forwards each
 * outcome to the outer listener and calls launchHead again, so queued tasks drain as slots free
 * up.
 */
package tv.danmaku.bili.loaders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;

public abstract class AbsMultiDataLoaderLauncher<T extends AbsDataLoaderContext<?>>
        extends AbsDataLoaderLauncher<T>
        implements AbsDataLoaderLauncher.BaseLauncherListener<T> {
    private static final String TAG = AbsMultiDataLoaderLauncher.class.getSimpleName();

    private static class LoaderTask {
        public Bundle mArgs;
        public Object mTag;

        public LoaderTask(Bundle args, Object tags) {
            mArgs = args;
            mTag = tags;
        }
    }

    /**
     * Holds the parent weakly, and copies the parent's verbose flag once at construction.
     */
    private static class InnerLoaderLauncher<T extends AbsDataLoaderContext<?>>
            extends AbsDataLoaderLauncher<T> {
        private WeakReference<AbsMultiDataLoaderLauncher<T>> mWeakParentLauncher;
        private Object mTag;
        private boolean ENABLE_VERBOSE;

        public InnerLoaderLauncher(Fragment fragment, AbsMultiDataLoaderLauncher<T> parentLauncher,
                BaseLauncherListener<T> listener, int loaderId) {
            super(fragment, listener, loaderId);

            mWeakParentLauncher = new WeakReference<AbsMultiDataLoaderLauncher<T>>(parentLauncher);
            ENABLE_VERBOSE = parentLauncher.getEnableVerbose();
        }

        public InnerLoaderLauncher(ContextHolder contextHolder,
                AbsMultiDataLoaderLauncher<T> parentLauncher,
                BaseLauncherListener<T> listener, int loaderId) {
            super(contextHolder, listener, loaderId);

            mWeakParentLauncher = new WeakReference<AbsMultiDataLoaderLauncher<T>>(parentLauncher);
            ENABLE_VERBOSE = parentLauncher.getEnableVerbose();
        }

        /**
         * The tag must be stored before super.startLoad, because restartLoader creates the loader
         * through onCreateLoader, which reads mTag.
         */
        public final void startLoad(Bundle args, Object tag) {
            mTag = tag;
            super.startLoad(args);
        }

        @Override
        protected final boolean getEnableVerbose() {
            return ENABLE_VERBOSE;
        }

        @Override
        public final Loader<T> onCreateLoader(Context context, int id, Bundle args, Object tag) {
            AbsDataLoaderLauncher<T> parentLauncher = getParentLauncher();
            return parentLauncher == null ? null :
                parentLauncher.onCreateLoader(context, id, args, mTag);
        }

        private final AbsDataLoaderLauncher<T> getParentLauncher() {
            return mWeakParentLauncher.get();
        }
    }

    /**
     * A sorted set, so launchHead scans ids in ascending order and the lowest free id wins.
     */
    private TreeSet<Integer> mLoaderIdRegistry = new TreeSet<Integer>();
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, InnerLoaderLauncher<T>> mLauncherPool =
            new HashMap<Integer, InnerLoaderLauncher<T>>();
    private LinkedList<LoaderTask> mTaskQueue = new LinkedList<LoaderTask>();
    /**
     * Effectively unbounded by default; a new limit takes effect only at the next push.
     */
    private int mQueueMaxSize = Integer.MAX_VALUE;

    public AbsMultiDataLoaderLauncher(Fragment fragment, BaseLauncherListener<T> listener,
            int loaderId, int loaderIdEnd) {
        super(fragment, listener, loaderId);
        // The range is half-open: loaderId 10 with loaderIdEnd 13 registers ids 10, 11 and 12.
        addExtraLoaderRange(loaderId, loaderIdEnd);
    }

    @Override
    public final void startLoad(Bundle args) {
        // Loads must go through pushTail or pushHead so that they are queued with a tag.
        Assure.throwMessage("incorrect usage");
    }

    public void setQueueMaxSize(int size) { mQueueMaxSize = size; }

    /**
     * Overflow drops the oldest task from the front: with cap 2, queue [A,B] plus C becomes [B,C].
     * A cap of 0 empties the queue, new task included.
     */
    public final void pushTail(Bundle args, Object tag) {
        mTaskQueue.addLast(new LoaderTask(args, tag));
        while (mTaskQueue.size() > mQueueMaxSize) {
            mTaskQueue.removeFirst();
        }
        launchHead();
    }

    /**
     * Overflow drops from the back: with cap 2, queue [A,B] plus C at the head becomes [C,A].
     */
    public final void pushHead(Bundle args, Object tag) {
        mTaskQueue.addFirst(new LoaderTask(args, tag));
        while (mTaskQueue.size() > mQueueMaxSize) {
            mTaskQueue.removeLast();
        }
        launchHead();
    }

    /**
     * Starts at most one task per call; when every id is busy, the task waits until a completion
     * calls launchHead again.
     */
    public final void launchHead() {
        ContextHolder contexHolder = getContextHolder();
        if (contexHolder == null || mTaskQueue.isEmpty()) {
            return;
        }

        Set<Integer> idSet = mLoaderIdRegistry;
        for (int id : idSet) {
            final InnerLoaderLauncher<T> prevLauncher = mLauncherPool.get(id);

            if (prevLauncher == null || !prevLauncher.isBusy()) {
                // A fresh inner launcher, sharing this object's context holder, replaces any idle
                // one for the id, so each launch starts with a zero retry count.
                InnerLoaderLauncher<T> launcher =
                    new InnerLoaderLauncher<T>(contexHolder, this, this, id);
                final InnerLoaderLauncher<T> replacedLauncher = mLauncherPool.put(id, launcher);
                if (replacedLauncher != null && getEnableVerbose()) {
                    final int prevId = replacedLauncher.getLoaderId();
                    DebugLog.wfmt(TAG, "replace previous loader id:%d with new id:%d", prevId, id);
                }

                // A task leaves the queue only once a free slot has been found for it.
                LoaderTask loaderTask = mTaskQueue.removeFirst();
                launcher.startLoad(loaderTask.mArgs, loaderTask.mTag);
                return;
            }
        }

        if (getEnableVerbose()) {
            DebugLog.wfmt(TAG, "enqueue, waiting for free launcher");
        }
    }

    public final void addExtraLoader(int id) {
        // Checks the pool rather than the registry; the sorted set ignores duplicate ids anyway,
        // and new ids are used from the next launchHead.
        if (mLauncherPool.get(id) == null) {
            if (getEnableVerbose()) {
                DebugLog.dfmt(TAG, "addExtraLoader %d", id);
            }
            mLoaderIdRegistry.add(id);
        }
    }

    public final void addExtraLoaderRange(int fromLoaderId, int toLoaderId) {
        for (int i = fromLoaderId; i < toLoaderId; i++) {
            addExtraLoader(i);
        }
    }

    @Override
    public void notifyFailedToLoadeData(Context context, Loader<T> loader, T loaderContext) {
        getLaunchListener().notifyFailedToLoadeData(context, loader, loaderContext);
        launchHead();
    }

    @Override
    public void notifySucceededToLoadData(Context context, T loaderContex) {
        getLaunchListener().notifySucceededToLoadData(context, loaderContex);
        launchHead();
    }

    @Override
    public boolean onRetry(Context context, Loader<T> loader, T loaderContext, int tryCounter) {
        return getLaunchListener().onRetry(context, loader, loaderContext, tryCounter);
    }
}
