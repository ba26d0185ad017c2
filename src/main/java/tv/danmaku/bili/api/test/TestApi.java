/*
 * Probes configured test URLs in the background and reports each probe's elapsed time and outcome
 * through a UMeng event. A caller passes an event name, such as entering the index. The nested
 * VisitDatas is built once from JSON obtained through UMengVar and maps that name to its URL list.
 * Each URL is then fetched on its own new thread. A fetch makes at most two request attempts and
 * accepts only status 200 or 206, then drains the body so the reported time covers the whole
 * download.
 */
package tv.danmaku.bili.api.test;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.bili.services.videodownload.exceptions.DownloadException;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.umeng.UMengVar;
import tv.danmaku.org.apache.commons.io.IOUtils;

public class TestApi {
    
    private static final String TAG = "TestApi";
    private static TestApi sInstance;
    
    /**
     * Lazily creates one shared instance; the context passed on the first call is kept for every
     * later call.
     */
    public static TestApi getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new TestApi(context);
        }
        return sInstance;
    }
    
    private Context mContext;
    
    public TestApi(Context context) {
        mContext = context;
    }
    
    /**
     * Creates VisitDatas on first use, then starts one background fetch per URL with the body
     * fully read. An unknown name, or a name with no configured URLs, yields null and nothing is
     * started.
     */
    public void asyncVisit(String name){
        DebugLog.i(TAG, "asyncVisit:" + name);
        if(mVisitDatas == null) {
            mVisitDatas = VisitDatas.getInstance(mContext);
        }
        
        String[] urls = mVisitDatas.getUrls(name);
        DebugLog.i(TAG, "asyncVisit urls:" + urls);
        if(urls != null) {
            for(int i = 0; i < urls.length; i ++) {
                asyncVisit(urls[i],true);
            }
        }
    }
    
    /**
     * Fire-and-forget: the thread is not kept, so the caller gets no result or completion signal,
     * only the analytics event that visit reports.
     */
    protected void asyncVisit(final String url, final boolean readStream){
        new Thread(){
            public void run() {
                visit(url,readStream);
                DebugLog.i(TAG, "asyncVisit url:" + url);
            };
        }.start();
    }
    
    private VisitDatas mVisitDatas = null;
    
    /**
     * Does nothing for a null or empty URL. Time is measured from before the first attempt, so
     * retry back-off delays count toward the reported time.
     */
    public void visit(String url, boolean readStream) {
        if(TextUtils.isEmpty(url)) {
            return;
        }
        
        HttpClient client = HttpManager.createClient(mContext);
        HttpGet httpGet = new HttpGet(url);
        InputStream in = null;
        
        try {
            long stime = System.currentTimeMillis();
            in = getInputContent(client, httpGet);
            // A null stream means both attempts failed or the status was neither 200 nor 206; this
            // is reported as a failure.
            if(in == null) {
                long time = System.currentTimeMillis() - stime;
                UMeng.feedEvent_ApiTest(mContext, time, url, false);
                return;
            }
            
            // With readStream false a successful response reports no event at all; only the
            // failure path reports.
            if(!readStream) {
                return;
            }

            // Reads and discards the body in 10 KB chunks until end of stream, so the success time
            // includes the full transfer rather than just the headers.
            byte[] buffer = new byte[10 * 1024];
            while (in.read(buffer) > -1){
            }
            long time = System.currentTimeMillis() - stime;
            UMeng.feedEvent_ApiTest(mContext, time, url, true);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (DownloadException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns, so an opened stream is closed even
            // when no event is sent.
            if (in != null) {
                IOUtils.closeQuietly(in);
            }
        }
    }
    
    /**
     * 获取Http输入流
     * 
     * @param httpClient
     * @param httpGet
     * @return
     * @throws DownloadException
     * @throws IllegalStateException
     * @throws IOException
     */
    private InputStream getInputContent(HttpClient httpClient, HttpGet httpGet)
            throws DownloadException, IllegalStateException, IOException {
        // Any status other than 200 or 206 returns null and leaves the entity unread.
        InputStream content = null;
        HttpResponse response = execute(httpClient, httpGet);
        if (response != null) {
            StatusLine status = response.getStatusLine();
            int code = status.getStatusCode();
            if (code == 206 || code == 200) {
                HttpEntity entity = response.getEntity();
                content = entity.getContent();
            }
        }
        return content;
    }
    
    /**
     * 执行网络请求
     * 
     * @param httpClient
     * @param httpGet
     * @return
     */
    private HttpResponse execute(HttpClient httpClient, HttpGet httpGet) {
        // The limit is checked before each attempt, so at most two requests are sent. Trace: count
        // 1 fails with an IOException and sleeps 1 s; count 2 fails and sleeps 2 s; count 3
        // returns null.
        int count = 1;
        while (true) {
            try {
                if (count >= 3) {
                    return null;
                }
                return httpClient.execute(httpGet);
            } catch (IOException e) {
                // Releases the connection; the next attempt uses a new request for the same URI.
                httpGet.abort();
                httpGet = new HttpGet(httpGet.getURI());
                try {
                    // The back-off grows with the attempt number.
                    Thread.sleep(count * 1000L);
                } catch (InterruptedException e1) {
                }
            } catch (Exception e) {
                
            } catch (Error e) {
                
            }
            // Also reached after non-IO exceptions and errors, which retry at once without
            // sleeping or renewing the request.
            count++;
        }
    }
    
    /**
     * Holds the URL lists for the four event names, parsed once into the public arrays. An array
     * stays null when its key is missing, is empty or is not an array.
     */
    public static class VisitDatas {
        
        private static VisitDatas sInstance;
        
        public static final String NAME_ENTER_SP = "enter_sp";
        public static final String NAME_PLAY_VIDEO = "play_video";
        public static final String NAME_ENTER_LIST = "enter_list";
        public static final String NAME_ENTER_INDEX = "enter_index";
        
        public String[] urlsEnterSP;
        public String[] urlsPlayVideo;
        public String[] urlsEnterIndex;
        public String[] urlsEnterList;
        
        /**
         * Built-in sample whose keys match the NAME_ constants; the constructor replaces it with
         * the value from UMengVar before parsing.
         */
        String TEST_API_DATA = "{" +
                "play_video:[\"http://203.0.113.10:8080/indexRefresh/concernBangumi?userId=123&bangumiId=356\"]," +
                "enter_sp:[\"http://203.0.113.10:8080/indexRefresh/getConcernedBangumi?userId=123\",\"http://203.0.113.10:8080/indexRefresh/getBangumiInfo.do?bangumiId=1\"]," +
                "enter_index:[\"http://203.0.113.10:8080/indexRefresh/getBangumi.do?userId=123&page=1&pagesize=10\"]," +
                "enter_list:[\"http://203.0.113.10:8080/indexRefresh/getBangumi.do?userId=123&page=1&pagesize=10\"]" +
                "}";
        
        public static VisitDatas getInstance(Context context) {
            if(sInstance == null) {
                sInstance = new VisitDatas(context);
            }
            return sInstance;
        }
        
        public VisitDatas(Context context) {
            TEST_API_DATA = UMengVar.getVar_TestApiData(context);
            initDatas(TEST_API_DATA);
        }
        
        /**
         * Exact, case-sensitive match against the four names; any other value, including null,
         * returns null.
         */
        public String[] getUrls(String name) {
            if(NAME_PLAY_VIDEO.equals(name)) {
                return urlsPlayVideo;
            } else if(NAME_ENTER_SP.equals(name)) {
                return urlsEnterSP;
            } else if(NAME_ENTER_INDEX.equals(name)) {
                return urlsEnterIndex;
            } else if(NAME_ENTER_LIST.equals(name)) {
                return urlsEnterList;
            }
            return null;
        }
        
        /**
         * Empty input, invalid JSON, or a root that is not a JSON object leaves every array unset.
         */
        private void initDatas(String data) {
            if(TextUtils.isEmpty(data)) {
                return;
            }
            
            Object oRoot = null;
            try {
                oRoot = new JSONTokener(data).nextValue();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            if(oRoot == null) {
                return;
            }
            if(oRoot instanceof JSONObject) {
                JSONObject jRoot = (JSONObject)oRoot;
                try {
                    readFromJSONObject(jRoot);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        
        private void readFromJSONObject(JSONObject root) throws JSONException {
            urlsPlayVideo = getArray(root, NAME_PLAY_VIDEO);
            urlsEnterSP = getArray(root, NAME_ENTER_SP);
            urlsEnterIndex = getArray(root, NAME_ENTER_INDEX);
            urlsEnterList = getArray(root, NAME_ENTER_LIST);
        }
        
        /**
         * Each element is read with getString. For example, play_video:[] yields null rather than
         * a zero-length array.
         */
        private String[] getArray(JSONObject root, String name) throws JSONException {
            JSONArray jarr = root.optJSONArray(name);
            if(jarr == null || jarr.length() <= 0) {
                return null;
            }
            String[] urls = new String[jarr.length()];
            for(int i = 0; i < jarr.length(); i ++) {
                urls[i] = jarr.getString(i);
            }
            return urls;
        }
    }
}
