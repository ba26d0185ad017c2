/*
 * Retained fragment that runs one loader (LOADER_ID_DEFAULT), starting it on each resume, and
 * posts the final result on the fragment's event bus client. When a result reports NeedRetry, it
 * restarts the loader after a growing delay until the try limit is reached, then posts the failed
 * result anyway. onLoadFinished and the delayed retry runnable share mCurrentTryCounter and
 * mLastLoadedData, and the counter goes back to zero whenever a result is posted. BaseRequest
 * objects passed to onRequest let outside code ask for an init or a restart.
 */
package tv.danmaku.bili.widget.fragments.loader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.loaders.AbsDataLoaderContext;
import tv.danmaku.bili.widget.fragments.AppFragment;
import tv.danmaku.ijk.media.player.pragma.DebugLog;

public abstract class AppLoaderFragment<T extends AbsDataLoaderContext<?>> extends AppFragment
        implements LoaderManager.LoaderCallbacks<T> {
    private static String TAG = "AppLoaderFragment";

    protected static final int LOADER_ID_DEFAULT = 1;

    protected static final int LOADER_ID_CUSTOM_BEGIN = 10000;

    /**
     * Upper bound on finished loads per sequence; setMaxTryCounter keeps it at least 1, and a
     * value of 1 posts the first result with no retry.
     */
    private int mMaxTryCounter = 1;

    /**
     * Counts finished loads since a result was last posted, so each load gets its full number of
     * tries.
     */
    private int mCurrentTryCounter = 0;

    /**
     * Result kept for later use: loadData returns it instead of starting a loader, and the retry
     * runnable posts it if the fragment has lost its activity.
     */
    private T mLastLoadedData;

    /**
     * Handler bound to the looper of the thread that builds the fragment, so delayed retries run
     * on that thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes preserves the try counter and the
        // cached result.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // initLoader reuses an existing loader with this id rather than creating a new one, so
        // each resume reconnects to it.
        initLoader();
    }

    public void restartLoader() {
        // Unlike initLoader, this discards the current loader's data and starts a fresh load.
        getLoaderManager().restartLoader(LOADER_ID_DEFAULT, null, this);
    }

    protected void initLoader() {
        getLoaderManager().initLoader(LOADER_ID_DEFAULT, null, this);
    }

    /**
     * Callers must handle null: with nothing cached, the loader is started and the data arrives
     * later through the event bus.
     */
    protected T loadData() {
        if (mLastLoadedData != null) {
            return mLastLoadedData;
        } else {
            initLoader();
            return null;
        }
    }

    public void setMaxTryCounter(int tryCounter) {
        // Zero or negative counts become 1, meaning no retries.
        if (tryCounter <= 0) {
            mMaxTryCounter = 1;
        } else {
            mMaxTryCounter = tryCounter;
        }
    }
    
    public void onRequest(BaseRequest request) {
        switch (request.mAction) {
            case InitLoader:
                initLoader();
                break;
            case RestartLoader:
                restartLoader();
                break;
        }
    }

    @Override
    public void onLoadFinished(Loader<T> loader, final T data) {
        Assure.checkNotNull(data);

        // The counter is raised before the switch, so the first finished load makes it 1.
        mCurrentTryCounter++;

        switch (data.mResult) {
            case NeedRetry: {
                // With mMaxTryCounter 3, the first NeedRetry gives counter 1 and a retry after
                // 2000 ms, and the second gives 2 and a retry after 3000 ms. The third gives 3,
                // which is not below 3, so the result is posted.
                if (mCurrentTryCounter < mMaxTryCounter) {
                    // back off one more second per attempt
                    final long delay = 1000 + mCurrentTryCounter * 1000;
                    final Activity activity = getActivity();
                    if (activity != null) {
                        DebugLog.wfmt(TAG, "failed, retry after %d milliseconds", delay);
                        // Stored so the runnable can still post this failed result if the fragment
                        // detaches before the delay ends.
                        mLastLoadedData = data;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again at run time because the fragment may have detached
                                // during the delay.
                                if (getActivity() == null || getLoaderManager() == null) {
                                    mCurrentTryCounter = 0;
                                    getEventBusClient().post(mLastLoadedData);
                                    DebugLog.wfmt(TAG, "retry abort: null load manager");
                                } else {
                                    DebugLog.wfmt(TAG, "retry start");
                                    restartLoader();
                                }
                            }
                        }, delay);
                    } else {
                        DebugLog.wfmt(TAG, "retry abort: null activity");
                        // With no activity, no retry is scheduled; the failure is posted at once
                        // and the counter is cleared for the next load.
                        mCurrentTryCounter = 0;
                        getEventBusClient().post(data);
                    }
                } else {
                    DebugLog.wfmt(TAG, "retry abort: exceed retry limit");
                    mCurrentTryCounter = 0;
                    getEventBusClient().post(data);
                }
                break;
            }
            default: {
                // Any result other than NeedRetry ends the retry sequence and becomes the cached
                // value for loadData.
                mCurrentTryCounter = 0;
                mLastLoadedData = data;
                getEventBusClient().post(data);
                break;
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<T> loader) {
        DebugLog.wfmt(TAG, "task reset");
    }
    
    /**
     * Message telling the fragment, through onRequest, which loader action to take.
     */
    public static class BaseRequest {
        public enum Action {
            InitLoader,
            RestartLoader
        }
        
        public Action mAction;
        
        public BaseRequest(Action action) {
            mAction = action;
        }
    }

}
