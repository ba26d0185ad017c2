/*
 * Loads a live room's data on a background thread and records the outcome in a
 * LiveDataLoaderContext built from the room id, args and tag. loadInBackground fetches through
 * BiliLiveApi, then marks the context as succeeded, to abort, or to retry. The same context object
 * is returned, so the caller reads mData, mException and the state from it.
 */
package tv.danmaku.bili.activities.live;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.bili.api.BiliLiveApi;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.loaders.AbsDataLoader;

public class LiveRoomApiLoder extends AbsDataLoader<LiveDataLoaderContext> {
    static final int MAX_RETRY = 3;

    public LiveRoomApiLoder(Context context, int roomId, Bundle args, Object tag) {
        super(context, new LiveDataLoaderContext(roomId, args, tag));
    }

    @Override
    protected boolean isEnableVerbose() {
        return true;
    }

    @Override
    public LiveDataLoaderContext loadInBackground() {
        LiveDataLoaderContext ctx = getLoaderContext();
        try {
            // The response is stored before it is validated, so mData is set even when the result
            // is then judged invalid.
            ctx.mData = BiliLiveApi.getLiveRoomData(getContext(), ctx.mRoomId, null);
            if (ctx.isValidResult()) {
                ctx.setSucceeded();
            } else {
                // A response that arrives but fails isValidResult is marked abort rather than
                // retry, unlike the exception paths below.
                ctx.setNeedAbort();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Each failure path keeps the exception on the context and asks for a retry, so
            // network, HTTP, JSON and API errors are all treated alike.
            ctx.mException = e;
            ctx.setNeedRetry();
        } catch (HttpException e) {
            e.printStackTrace();
            ctx.mException = e;
            ctx.setNeedRetry();
        } catch (JSONException e) {
            e.printStackTrace();
            ctx.mException = e;
            ctx.setNeedRetry();
        } catch (BiliApiException e) {
            e.printStackTrace();
            ctx.mException = e;
            ctx.setNeedRetry();
        }
        return ctx;
    }
}
