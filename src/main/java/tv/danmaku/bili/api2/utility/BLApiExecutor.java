/*
 * Runs one API call through a callback and times it. It reports success or failure, with the
 * duration in whole seconds, through UMeng events. On a failure it also starts an
 * ApiAccessErrorReporter with the callback's URL and the exception message, then rethrows the same
 * exception. Unchecked exceptions from run pass straight through with no reporting.
 */
package tv.danmaku.bili.api2.utility;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.utils.ApiAccessErrorReporter;

public class BLApiExecutor {

    private static final String TAG = BLApiExecutor.class.getSimpleName();

    /**
     * run performs the request and returns its result. getUrl is read only on failure, for the
     * error report.
     */
    public interface ApiRunnable<T> {

        public T run(Context context) 
                throws IOException, JSONException, HttpException, BiliApiException;

        public String getUrl();
    }

    public static <T> T execute(ApiRunnable<T> runnable, Context context) 
                                    throws IOException, JSONException, HttpException, BiliApiException {
        DebugLog.d(TAG, "BLApiExecutor.excute()----");
        T result = null;
        IOException ioException = null;
        JSONException jsonException = null;
        HttpException httpException = null;
        BiliApiException biliApiException = null;
        long stTime = System.currentTimeMillis();
        try {
            result = runnable.run(context);
            // Elapsed milliseconds are divided by 1000 into whole seconds and clamped at 0 if the
            // clock moved back; e.g. 2750 ms is reported as 2.
            int costTime = (int) (Math.max(0, System.currentTimeMillis() - stTime) / 1000);
            UMeng.feedEvent_ApiAccessSucc(context, true);
            UMeng.feedEvent_ApiAccessTime(context, costTime);
            return result;
        } catch (IOException e) {
            ioException = e;
        } catch (JSONException e) {
            jsonException = e;
        } catch (HttpException e) {
            httpException = e;
        } catch (BiliApiException e) {
            biliApiException = e;
        }
            

        // Each catch ends the try, so at most one holder is set; the chain only picks the one that
        // is.
        Exception ex = null;
        if (null != ioException) {
            ex = ioException;
        } else if (null != jsonException) {
            ex = jsonException;
        } else if (null != httpException) {
            ex = httpException;
        } else if (null != biliApiException) {
            ex = biliApiException;
        }
        if (null != ex) {
            int costTime = (int) (Math.max(0, System.currentTimeMillis() - stTime) / 1000);
            DebugLog.e(TAG, ex.getMessage());
            UMeng.feedEvent_ApiAccessSucc(context, false);
            UMeng.feedEvent_ApiAccessTime(context, costTime);
            new ApiAccessErrorReporter(runnable.getUrl(), costTime, "", ex.getMessage(), context).start();

            DebugLog.printStackTrace(ex);
            // Rethrows the original exception object, keeping its type and stack trace for the
            // caller.
            if (null != ioException) {
                throw ioException;
            } else if (null != jsonException) {
                throw jsonException;
            } else if (null != httpException) {
                throw httpException;
            }
            throw biliApiException;
        }

        return null;
    }
}
