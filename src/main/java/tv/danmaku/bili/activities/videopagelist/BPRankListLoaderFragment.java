/*
 * Keeps the rank list loader in a headless fragment so loading survives the screen that shows it.
 * Screens add it once by tag with initFragment, then post Request events through the event bus;
 * onRequest hands them to the base class, which calls initLoader or restartLoader. ApiLoader
 * fetches the list for the "aid" argument in the background and marks the context as succeeded,
 * needing a retry, or to be aborted.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;

import com.squareup.otto.Subscribe;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.bp.BPRankListApi;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.eventbus.EventBusClient;
import tv.danmaku.bili.loaders.AbsDataLoader;
import tv.danmaku.bili.widget.fragments.loader.AppLoaderFragment;

public class BPRankListLoaderFragment extends AppLoaderFragment<BPRankListLoaderContext> {
    private static final String TAG = "BPRankListLoaderFragment";
    /**
     * Single fixed tag, so there is one loader fragment per fragment manager regardless of the
     * video id.
     */
    private static final String TAG_DATA_LOADER = "BPRankListLoaderFragment.data_loader";

    @Override
    public Loader<BPRankListLoaderContext> onCreateLoader(int id, Bundle args) {
        return new ApiLoader(getApplicationContext(), id, args, null);
    }

    public static void initFragment(FragmentManager fm, int aid) {
        String tag = TAG_DATA_LOADER;
        if (fm.findFragmentByTag(tag) == null) {
            // State loss is allowed because this may run during onCreate after state was saved;
            // losing the add only means it is added again next time.
            fm.beginTransaction().add(newInstance(aid), tag).commitAllowingStateLoss();
        }
    }


    static BPRankListLoaderFragment newInstance(int aid) {
        BPRankListLoaderFragment f = new BPRankListLoaderFragment();
        Bundle args = new Bundle();
        args.putInt("aid", aid);
        f.setArguments(args);
        return f;
    }

    public static void initLoader(EventBusClient client) {
        // The request travels over the event bus, so it reaches the loader fragment only while
        // that fragment is subscribed.
        client.post(new Request(AppLoaderFragment.BaseRequest.Action.InitLoader));
    }

    public static void restartLoader(EventBusClient client) {
        client.post(new Request(AppLoaderFragment.BaseRequest.Action.RestartLoader));
    }

    @Subscribe
    public void onRequest(Request request) {
        super.onRequest(request);
    }


    @Override
    protected void initLoader() {
        // Fixed loader id 1 with the fragment's arguments, which carry the "aid" the loader reads.
        getLoaderManager().initLoader(1, getArguments(), this);
    }

    @Override
    public void restartLoader() {
        // Discards the previous result and loads again with the same id and arguments.
        getLoaderManager().restartLoader(1, getArguments(), this);
    }

    static class ApiLoader extends AbsDataLoader<BPRankListLoaderContext> {
        public ApiLoader(Context context, int id, Bundle args, Object tag) {
            super(context, new BPRankListLoaderContext(args, tag));
        }

        @Override
        protected boolean isEnableVerbose() {
            return false;
        }

        @Override
        public BPRankListLoaderContext loadInBackground() {
            final BPRankListLoaderContext loaderContext = getLoaderContext();

            try {
                // The video id comes from the arguments stored by newInstance.
                loaderContext.mData = BPRankListApi.getRankListInfo(getContext(), loaderContext.mArgs.getInt("aid"));

                if (loaderContext.isValidResult()) {
                    loaderContext.setSucceeded();
                } else {
                    // A well-formed but unusable response, such as an empty list, is not retried.
                    loaderContext.setNeedAbort();
                }
            } catch (IOException e) {
                loaderContext.mException = e;
                DebugLog.printStackTrace(e);
                // Network and parse failures are treated as temporary and flagged for a retry.
                loaderContext.setNeedRetry();
            } catch (JSONException e) {
                loaderContext.mException = e;
                DebugLog.printStackTrace(e);
                loaderContext.setNeedRetry();
            } catch (HttpException e) {
                loaderContext.mException = e;
                DebugLog.printStackTrace(e);
                loaderContext.setNeedRetry();
            } catch (BiliApiException e) {
                DebugLog.printStackTrace(e);
                loaderContext.mException = e;
                // An error reported by the API itself is treated as final, so no retry is asked
                // for.
                loaderContext.setNeedAbort();
            }

            return loaderContext;
        }
    }

    private static class Request extends AppLoaderFragment.BaseRequest {
        public Request(AppLoaderFragment.BaseRequest.Action action) {
            super(action);
        }
    }
}
