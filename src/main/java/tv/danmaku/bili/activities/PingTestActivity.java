/*
 * Runs a network diagnostic screen. On start, if a connection is up, GetMyIpTask fetches the
 * device's public IP and location from a JSONP endpoint and only then enables the test button.
 * PingTestTask resolves each host in HOSTS and checks whether it is reachable, appending each
 * Result to ResultListAdapter as it completes, and enables the post button when done. PostTask
 * serialises the local IP, location and all results into one JSON form field and posts it. Each
 * button disables itself when clicked, so the test runs once and a post can be retried only after
 * it fails.
 */
package tv.danmaku.bili.activities;

import android.annotation.TargetApi;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.ConnectivityManagerHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.http.HttpManager;

public class PingTestActivity extends AppActionBarActivity {
    static final String TAG = "Ping";

    /**
     * Hosts are probed in this order, and rows appear in the same order because PingTestTask
     * publishes them one by one.
     */
    static String[] HOSTS = new String[] {
            "www.bilibili.com",
            "interface.bilibili.com",
            "comment.bilibili.com",
            "static-s.bilibili.com",
            "api.bilibili.com",
            "app.bilibili.com",
            "secure.bilibili.com",
            "static.hdslb.com",
            "i0.hdslb.com",
    };

    View mBtnTest;
    View mBtnPost;
    TextView mLocalIpView;
    String localIp;
    String geo;
    ProgressBar mPBar;
    ListView mListView;
    ResultListAdapter mAdapter;

    /**
     * Shared handler for both buttons; the clicked view is disabled after its action starts.
     */
    View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case  R.id.test: {
                    new PingTestTask().execute(HOSTS);
                }
                break;

                case R.id.post: {
                    postResult();
                }
                break;
            }
            v.setEnabled(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bili_app_iptest);

        mLocalIpView = (TextView) findViewById(R.id.local_ip);
        mPBar = (ProgressBar) findViewById(R.id.progress);
        mListView = (ListView) findViewById(R.id.log);

        mAdapter = new ResultListAdapter();
        mListView.setAdapter(mAdapter);

        mBtnTest = findViewById(R.id.test);
        mBtnPost = findViewById(R.id.post);

        // Without a connected network only a message is shown: no click listeners are attached, so
        // neither button does anything.
        NetworkInfo info = ConnectivityManagerHelper.getActivieNetworkInfo(getApplicationContext());
        if (info == null || !info.isConnected()) {
            mLocalIpView.setText("你的设备还没有联网呢！！！");

            mBtnTest.setEnabled(false);
            mPBar.setVisibility(View.INVISIBLE);
        } else {
            mBtnTest.setOnClickListener(mClick);
            mBtnPost.setOnClickListener(mClick);

            new GetMyIpTask().execute();
        }
    }

    void postResult() {
        Toast.makeText(getApplicationContext(), "正在提交测试结果...", Toast.LENGTH_LONG).show();

        // Copies the adapter's list into a new array sized by getCount, so the background task
        // iterates a fixed set of results.
        Result[] res = mAdapter.results.toArray(new Result[mAdapter.getCount()]);

        new PostTask().execute(res);
    }

    /**
     * Activity.isDestroyed exists from API 17; older versions use the flag set in onDestroy.
     * PostTask checks this before touching views.
     */
    @Override
    public boolean isDestroyed() {
        if (Build.VERSION.SDK_INT >= 17) {
            return super.isDestroyed();
        } else {
            return mDestoryed;
        }
    }

    private boolean mDestoryed;
    @Override
    protected void onDestroy() {
        mDestoryed = true;
        super.onDestroy();
    }

    /**
     * Outcome for one host. resolvedTime stays -1 only when the lookup failed; spentTime stays -1
     * when there is no address, the host did not answer within the timeout, or the check threw.
     */
    static class Result {
        String host;
        InetAddress remoteAddr = null;
        int resolvedTime = -1;
        int spentTime = -1;

        Result(String host) {
            this.host = host;
        }

        JSONObject toJSON() throws JSONException {
            JSONObject jo = new JSONObject();
            // A failed lookup reports the configured host name and an empty IP.
            jo.put("remote_host", remoteAddr == null ? host : remoteAddr.getHostName());
            jo.put("remote_ip", remoteAddr == null ? "" : remoteAddr.getHostAddress());
            jo.put("time_spent", spentTime);
            jo.put("lookup", resolvedTime);
            return jo;
        }
    }

    static class ViewHolder {
        TextView hostName;
        TextView hostIp;
        TextView resolvedTime;
        TextView spentTime;

        ViewHolder(View itemView) {
            hostName = (TextView) itemView.findViewById(R.id.host_name);
            hostIp = (TextView) itemView.findViewById(R.id.host_ip);
            resolvedTime = (TextView) itemView.findViewById(R.id.resolved_time);
            spentTime = (TextView) itemView.findViewById(R.id.spent_time);
        }

        void setResult(Result r) {
            // With no address the lookup failed, so both timings show a dash; a failed
            // reachability check shows a dash only for the spent time.
            if (r.remoteAddr == null) {
                hostName.setText(r.host);
                hostIp.setText("域名查找失败");
                resolvedTime.setText("-");
                spentTime.setText("-");
            } else {
                hostName.setText(r.remoteAddr.getHostName());
                hostIp.setText(r.remoteAddr.getHostAddress());
                resolvedTime.setText(r.resolvedTime + "ms");
                spentTime.setText(r.spentTime < 0 ? "-" : r.spentTime + "ms");
            }
        }
    }

    static class ResultListAdapter extends BaseAdapter {
        List<Result> results;

        ResultListAdapter() {
            results = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Result getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        void add(Result result) {
            results.add(result);
            notifyDataSetChanged();
        }

        /**
         * Recycles convertView and caches its ViewHolder in the view tag, so findViewById runs
         * once per inflated row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                itemView = inflater.inflate(R.layout.bili_app_iptest_result_item, parent, false);
            }

            ViewHolder holder = (ViewHolder) itemView.getTag();
            if (holder == null) {
                holder = new ViewHolder(itemView);
                itemView.setTag(holder);
            }

            Result item = getItem(position);
            holder.setResult(item);
            return itemView;
        }
    }

    class GetMyIpTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected void onPreExecute() {
            mBtnTest.setEnabled(false);
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // The reply is JSONP; the extraction below keeps only the text from the first {
            // through the last }, so cb({...}) yields just the object.
            HttpGet g = new HttpGet("http://interface.bilibili.cn/dns_test?callback=cb");

            g.addHeader("User-Agent", "Mozilla/5.0 BiliDroid/3.3.0");

            try {
                String s = HttpManager.executeForString(getApplicationContext(), g);

                int start = s.indexOf("{");
                int end = s.lastIndexOf("}") + 1;

                // Returns null when there is no object to parse. For example, a body with no
                // closing brace gives end 0, which is below start unless { is the first character;
                // in that case the empty substring fails JSON parsing and is caught.
                if (start < 0 || end < start) {
                    return null;
                }

                s = s.substring(start, end);

                JSONObject jo = new JSONObject(s);

                return new String[]{jo.optString("ip"), jo.optString("geo")};
            } catch (Exception e) {
                Log.w(TAG, "get local ip failed !!");
            } finally {
                if (g != null) {
                    // Aborting in finally releases the request's connection whether or not the
                    // call succeeded.
                    g.abort();
                }
            }


            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // On success the test button is enabled. On failure it stays disabled from
            // onPreExecute, so no test can run.
            if (result != null) {
                localIp = result[0];
                geo = result[1];

                mLocalIpView.setText(String.format("本机IP: %s, %s", localIp, geo));

                mBtnTest.setEnabled(true);
            } else {
                mLocalIpView.setText("本机IP获取失败了，请检查你的网络");
            }

            mPBar.setVisibility(View.INVISIBLE);
        }
    }

    class PostTask extends AsyncTask<Result, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            mPBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Result... params) {
            // Body shape is {local_ip, geo, ping_test:[...]}, with one entry per Result from
            // toJSON; if a JSONException occurs, the partly filled object is still posted.
            JSONObject jo = new JSONObject();

            try {
                jo.put("local_ip", localIp);
                jo.put("geo", geo);

                JSONArray jsonArr = new JSONArray();
                for (Result r : params) {
                    jsonArr.put(r.toJSON());
                }

                jo.put("ping_test", jsonArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String s = jo.toString();

            HttpPost request = null;

            try {
                // The whole JSON text is sent as a single url-encoded form field named data.
                request = new HttpPost("http://mobile-stat.acgvideo.com:8080/diagnostics");

                ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
                nvps.add(new BasicNameValuePair("data", s));

                HttpEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
                request.setEntity(entity);

                HttpManager.executeForNothing(getApplicationContext(), request);
                // Success here only means executeForNothing returned without throwing.
                return true;
            } catch (Exception e) {
                DebugLog.printCause(e);
            } finally {
                if (request != null) {
                    request.abort();
                }
            }

            return false;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        protected void onPostExecute(Boolean result) {
            // The toast uses the application context and is shown even after destruction; views
            // are touched only while the activity lives, and the post button is re-enabled only
            // after a failure.
            String s = result ? "测试结果提交完成" : "测试结果提交失败了！！";
            Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
            if (!isDestroyed()) {
                mPBar.setVisibility(View.INVISIBLE);
                if (!result) {
                    mBtnPost.setEnabled(true);
                }
            }
        }
    }

    class PingTestTask extends AsyncTask<String, Result, Void> {
        @Override
        protected void onPreExecute() {
            mPBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Hosts are probed one after another, and each result is published as soon as it is
            // ready, so rows appear one at a time.
            for (String host: params) {
                publishProgress(ping(host));
            }
            return null;
        }

        /**
         * Times the DNS lookup and the reachability check separately with wall-clock milliseconds.
         * For example, a lookup taking 40 ms and a reply after 120 ms give resolvedTime 40 and
         * spentTime 120.
         */
        private Result ping(String host) {
            Result result = new Result(host);

            long t0 = System.currentTimeMillis();

            try {
                result.remoteAddr = InetAddress.getByName(host);
                result.resolvedTime = (int) (System.currentTimeMillis() - t0);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }

            if (result.remoteAddr != null) {
                try {
                    t0 = System.currentTimeMillis();
                    // isReachable waits up to 5000 ms; a false result leaves spentTime at -1,
                    // which is shown as a dash.
                    if (result.remoteAddr.isReachable(5000)) {
                        result.spentTime = (int) (System.currentTimeMillis() - t0);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    result.spentTime = -1;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Void result) {
            mBtnTest.setEnabled(false);
            mBtnPost.setEnabled(true);
            mPBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onProgressUpdate(Result... values) {
            // Each publishProgress call passes exactly one Result, so only values[0] is read.
            mAdapter.add(values[0]);
        }
    }
}
