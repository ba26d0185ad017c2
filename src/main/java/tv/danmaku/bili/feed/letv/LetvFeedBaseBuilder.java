/*
 * Shared base for report builders. Subclasses fill the sorted mParameters map in their
 * constructors. asyncFeed then turns that map into query parameters on mUriBuilder, records a
 * numbered trace in mVerboseBuilder and sends one GET request on a background thread. A non-2xx
 * response or an I/O error is shown only as a short Toast on the main thread, and no result is
 * returned to the caller.
 */
package tv.danmaku.bili.feed.letv;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public abstract class LetvFeedBaseBuilder {

    /**
     * Because this is a TreeMap, query parameters are emitted in alphabetical key order, and a
     * later put with an existing key replaces the earlier value.
     */
    public TreeMap<String, String> mParameters = new TreeMap<String, String>();
    
    public Uri.Builder mUriBuilder;
    public StringBuilder mVerboseBuilder;
    public String mFeedName;

    /**
     * Only the application context is kept, so the background task and the Toast never hold on to
     * the caller's Activity.
     */
    public final Context mAppContext;
    
    /**
     * A placeholder sent for any value that is unknown or empty.
     */
    public static final String DEFAULT_VALUE = "-";

    /**
     * create a new LetvFeed builder<br/>
     * 
     * <br/>
     * we will union parameter:<br/>
     * - p1 "3", position "common"<br/>
     * - p2 "32",position "common"<br/>
     * - p3 "-", position "common"<br/>
     * - lc "-", position "common"<br/>
     * - uuid, position "common"<br/>
     * - random number, position "common"<br/>
     * 
     * @param context a context instance
     * @param feedName feed name
     * @param uuid UUID string
     * @param uriBuilder URI builder with correct entry
     */
    public LetvFeedBaseBuilder(Context context, String feedName, String uuid, Uri.Builder uriBuilder) {
        mAppContext = context.getApplicationContext();
        mFeedName = feedName;
        mUriBuilder = uriBuilder;
        // union parameters
        mParameters.put("p1", "3");
        mParameters.put("p2", "32");
        mParameters.put("p3", "-");
        mParameters.put("lc", "-");
        mParameters.put("uuid", uuid);
        // Each builder gets its own random value in the range from 0 up to 1, fixed at
        // construction, so re-sending the same builder reuses it.
        mParameters.put("r", String.valueOf(Math.random()));
    }

    /**
     * Empty keys are skipped, and null or empty values are sent as "-". For example, {a=null, b=x}
     * appends a=- and b=x and traces "[1]a=-" and "[2]b=x", followed by a separator line and the
     * full URI. Parameters are appended to the existing mUriBuilder, so a second call adds every
     * key again.
     */
    private void build() {
        mVerboseBuilder = new StringBuilder();
        int step = 1;
        for (Map.Entry<String, String> entry: mParameters.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.isEmpty(key)) {
                if (TextUtils.isEmpty(value))
                    value = "-";
                mUriBuilder.appendQueryParameter(key, value);
                mVerboseBuilder.append("[");
                mVerboseBuilder.append(String.valueOf(step++));
                mVerboseBuilder.append("]").append(key).append("=")
                        .append(value).append("\n");
            }
        }
        mVerboseBuilder.append("====================\n");
        mVerboseBuilder.append(mUriBuilder.build().toString())
                .append("\n");
    }

    /**
     * The URI is built before the task starts, so later changes to mParameters do not affect this
     * request. The method returns at once, before the request completes.
     */
    public LetvFeedBaseBuilder asyncFeed() {
        build();
        new AsyncTask<Void, Void, Void>() {

            private String mErrorMessage;

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (!TextUtils.isEmpty(mErrorMessage)) {
                    Toast.makeText(mAppContext, mErrorMessage,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The scheme comes from each subclass's base URI, which is http, so the cast
                    // to HttpURLConnection holds for these builders.
                    URL url = new URL(mUriBuilder.build().toString());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
                        int rspCode = urlConnection.getResponseCode();
                        // Only 200 to 299 count as success. For example, 204 is silent, while 404
                        // produces the message "Http 404".
                        if (rspCode < HttpURLConnection.HTTP_OK
                                || rspCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                            mErrorMessage = String.format(Locale.US,
                                    "Http %d", rspCode);
                        }
                    } finally {
                        // The connection is released even when reading the status code throws.
                        urlConnection.disconnect();
                    }
                } catch (MalformedURLException e) {
                    // The Toast text combines the exception's simple class name and its message.
                    mErrorMessage = String.format(Locale.US, "错误 %s: %s",
                            e.getClass().getSimpleName(), e.getMessage());
                    e.printStackTrace();
                } catch (IOException e) {
                    mErrorMessage = String.format(Locale.US, "错误 %s: %s",
                            e.getClass().getSimpleName(), e.getMessage());
                    e.printStackTrace();
                }

                return null;
            }

        }.execute();

        return this;
    }
}
