/*
 * Sends one add-to-favorites request off the main thread and reports the outcome as a short toast.
 * doInBackground picks which API to call from whether the video has special data, and records any
 * failure in fields. onPostExecute then reads those fields on the main thread to choose the
 * message, so the fields are the only link between the two phases.
 */
package tv.danmaku.bili.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.PatternHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.exception.BiliApiException;

public class AsyncAddToFavoriteList extends AsyncTask<BiliVideoData, Void, Void> {
    private Context mAppContext;

    private Exception mException;
    private BiliApiException mBiliApiStowException;

    /**
     * Keeps the application context rather than the caller's, since it is used again after the
     * background work ends.
     */
    public AsyncAddToFavoriteList(Context context) {
        mAppContext = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(BiliVideoData... params) {
        // Requires at least one element; only params[0] is used and any extra elements are
        // ignored.
        Assure.checkNotEmptyArray(params);

        BiliVideoData data = params[0];
        try {
            // Videos with special data add attention to the special by its spid instead of adding
            // the avid to favorites.
            if (data.mSpecialData == null) {
                BiliFavoriteVideoApi.add(mAppContext, data.mAvid);
            } else {
                BiliSpVideoApi.attention(mAppContext, data.mSpecialData.mSpid);
            }
        } catch (IOException e) {
            DebugLog.printStackTrace(e);
            mException = e;
        } catch (HttpException e) {
            DebugLog.printStackTrace(e);
            mException = e;
        } catch (BiliApiException e) {
            DebugLog.printStackTrace(e);
            mBiliApiStowException = e;
            mException = e;
        } catch (JSONException e) {
            DebugLog.printStackTrace(e);
            mException = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        String echoDetail;
        // Priority is the API error code first, then any other recorded exception, otherwise
        // success.
        if (mBiliApiStowException != null) {
            switch (mBiliApiStowException.mCode) {
            case -101:
                echoDetail = mAppContext.getString(
                        R.string.BiliApiStowAdd_failed_not_login);
                break;

            case -1:
                echoDetail = mAppContext.getString(
                        R.string.BiliApiStowAdd_failed_favorite_list_is_full);
                break;

            default:
                // For any other code, the message is searched for text inside alert("..."). A
                // message containing alert("xyz"); yields xyz, which fills the fmt1 format string;
                // no match gives the unknown-error text.
                String exceptionMessage = mBiliApiStowException.getMessage();
                PatternHelper patternHelper = new PatternHelper("alert\\(\"(.*?)\"\\);");
                String rspBody = patternHelper.getFirstMatchString(exceptionMessage);
                if (TextUtils.isEmpty(rspBody)) {
                    echoDetail = mAppContext.getString(R.string.BiliApiStowAdd_failed_unknown_error);
                } else {
                    String fmt = mAppContext.getString(R.string.BiliApiStowAdd_failed_fmt1);
                    echoDetail = String.format(fmt, rspBody);
                }
                break;
            }
            ToastHelper.showToastShort(mAppContext, echoDetail);
        } else if (mException != null) {
            echoDetail = mAppContext.getString(R.string.BiliApiStowAdd_failed_unknown_error);
            ToastHelper.showToastShort(mAppContext, echoDetail);
        } else {
            echoDetail = mAppContext.getString(R.string.BiliApiStowAdd_succeeded);
            ToastHelper.showToastShort(mAppContext, echoDetail);
        }
    }
}
