/*
 * Diagnoses external storage on the device and shows the findings in one text view that every step
 * appends to. onCreate writes a report of the system, each storage volume, and which volumes the
 * helper picked as primary and secondary. The first button runs a write test on the secondary
 * download directory, and that test's result decides whether the second button, a download into
 * the same storage, is enabled. A third button posts the helper's dump together with everything on
 * screen to a collection endpoint. All three background tasks share the helper and the text view,
 * each reading back the current text and appending to it.
 */
package tv.danmaku.bili.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import tv.danmaku.android.PackageManagerHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.bili.services.videodownload.manager.VideoDownloadEnvironmentManager;
import tv.danmaku.bili.utils.ExternalStorageHelper;
import tv.danmaku.org.apache.commons.io.IOUtils;

public class ExternalStorageTestActivity extends AppActionBarActivity implements View.OnClickListener {
    /**
     * Flag values printed for each volume's boolean properties.
     */
    private static final String YES = "YES";
    private static final String NO = "NO";

    /**
     * Storage helper built from the application context; the report and every task read volume
     * state through it.
     */
    private ExternalStorageHelper helper;
    /**
     * Running log: each step sets it to its old text plus a new fragment, so the output builds up
     * in the order the steps happen.
     */
    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_app_external_sd_test);

        mTextView = (TextView) findViewById(R.id.text);

        helper = ExternalStorageHelper.getStorageHelper(getApplicationContext());

        List<ExternalStorageHelper.StorageVolume> vList = helper.getVolumeList();
        StringBuilder sb = new StringBuilder();

        sb.append("------System-----\n").append(Build.MODEL).append(", \t").append('v')
                .append(Build.VERSION.RELEASE).append("\n");

        sb.append("----Storage----\n");
        // One block per volume with its path, description, flags, current state and the helper's
        // size text; an empty list leaves this section with just its heading.
        for (ExternalStorageHelper.StorageVolume v : vList) {
            sb.append("Path:\t").append(v.getPath())
            .append("\nDesc:\t").append(v.getDescription())
            .append("\nPrimay:\t").append(v.isPrimary() ? YES : NO)
            .append("\nRemovalbe:\t").append(v.isRemovable() ? YES : NO)
            .append("\nEmulated:\t").append(v.isEmulated() ? YES : NO)
            .append("\nState:\t").append(helper.getStorageState(v))
            .append("\nA/T:\t").append(v.getDisplaySize())
            .append("\n-----\n");
        }
        // Next come the volumes the helper chose as primary and secondary, so the choice can be
        // compared with the full list above.
        sb.append("----识别结果-----\n");
        ExternalStorageHelper.StorageVolume vs = helper.getSecondary();
        ExternalStorageHelper.StorageVolume vp = helper.getPrimary();
        // The primary path, when there is a primary volume, is appended whether or not it is ready,
        // and the marker only prefixes it. The secondary shows either its path or the marker.
        sb.append("主存储:\t").append(vp != null && helper.isPrimaryExternalReady() ? "" : "不可用").append(vp != null ? vp.getPath() : "")
            .append("\n副存储:\t").append(vs != null && helper.isSecondaryExternalReady() ? vs.getPath() : "不可用");
        mTextView.setText(sb.toString());

        // All three buttons share this activity as their listener; onClick tells them apart by
        // view id.
        findViewById(R.id.btn).setOnClickListener(this);
        findViewById(R.id.btn2).setOnClickListener(this);
        findViewById(R.id.post).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn:
                    // Disabled so the write test can't start twice; nothing in this class enables
                    // it again.
                    v.setEnabled(false);
                new StorageTestTask().execute();
                break;
            case R.id.btn2:
                    // The download button is also disabled while its task runs; only the write
                    // test's result enables it again.
                    v.setEnabled(false);
                new DownloadTestTask().execute("http://media.example/1332924.xml");
                break;
            case R.id.post:
                // The upload button stays enabled, so each click starts another DumpLogTask.
                new DumpLogTask().execute();
                break;
        }
    }

    // Progress codes: 1xx a step has started, 200 success, 400 no secondary storage, 401 failure
    private class StorageTestTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            mTextView.setText(mTextView.getText().toString() + "\n" + "....开始测试...");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without a ready secondary volume the test stops at once and returns false, which
            // leaves the download button disabled in onPostExecute.
            if (!helper.isSecondaryExternalReady()) {
                publishProgress(400);
                return false;
            } else {
                publishProgress(100);
                // force is true here, while the message for code 100 asks again with false only to
                // print the path.
                File file = getSecondaryDownloadStorageDirectory(getApplicationContext(), true);

                if (file != null) {
                    // A 200 after a started step appends " Success!" to that step's line; here it
                    // marks the directory as obtained before the write begins.
                    publishProgress(200);
                    publishProgress(101);
                    File aFile = new File(file, "test.tmp");
                    FileOutputStream fos = null;
                    BufferedReader reader = null;
                    try {
                        fos = new FileOutputStream(aFile);
                        // Writes a short line and closes the stream explicitly, then nulls it so
                        // the finally block has nothing left to close.
                        fos.write(("test\n").getBytes());
                        fos.close();
                        fos = null;

                        publishProgress(200);
                        publishProgress(102);

                        // The read step only opens and closes the file; getting through close
                        // without an IOException counts as success.
                        reader = new BufferedReader(new FileReader(aFile));
                        reader.close();
                        reader = null;
                    } catch (IOException e) {
                        // An IOException from the write or the open marks the current step failed;
                        // the closeQuietly calls below release whichever stream was still open.
                        publishProgress(401);
                    } finally {
                        IOUtils.closeQuietly(fos);
                        IOUtils.closeQuietly(reader);
                    }
                    publishProgress(200);
                } else {
                    publishProgress(401);
                }
            }
            // True whenever the secondary volume was ready, whatever the individual steps
            // reported, so the download test is enabled after any attempted run.
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread; each code maps to one fragment appended to the log, and
            // unknown codes are ignored.
            switch (values[0]) {
                case 100:
                    mTextView
                            .setText(mTextView.getText().toString() + "\n创建文件夹." + getSecondaryDownloadStorageDirectory(getApplicationContext(), false));
                    break;
                case 101:
                    mTextView.setText(mTextView.getText().toString() + "\n写入文件夹...");
                    break;
                case 102:
                    mTextView.setText(mTextView.getText().toString() + "\n读取文件夹...");
                    break;
                case 200:
                    mTextView.setText(mTextView.getText().toString() + " Success!");
                    break;
                case 401:
                    mTextView.setText(mTextView.getText().toString() + " Failed");
                    break;
                case 400:
                    mTextView.setText(mTextView.getText().toString() + "\n副存储不存在或不可读");
                    break;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // After the test, the raw mount table and the vold configuration are appended so the
            // log also shows what the system itself reports.
            String dump = mTextView.getText().toString();
            dump += "\n" + "Over!";

            dump += "\n----/proc/mounts----\n" + loadMounts();
            dump += "\n----/etc/vold.fstab----\n" + loadVoldFstab();

            mTextView.setText(dump);

            // The boolean returned by doInBackground becomes the download button's enabled state.
            findViewById(R.id.btn2).setEnabled(result.booleanValue());
        }
    }

    private class DownloadTestTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            mTextView.setText(mTextView.getText().toString() + "\n" + "....下载测试...");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The same secondary download directory as the write test, asked for with force
                // false, plus a test subdirectory that goes to the download manager to get the
                // actual parent directory.
                File file = getSecondaryDownloadStorageDirectory(getApplicationContext(), false);
                file = new File(file, "test");
                File dirname = VideoDownloadEnvironmentManager.getDirectory(true, file);
                URL url = new URL(params[0]);
                // getFile keeps the URL path and any query; a URL ending in /a.xml gives "/a.xml",
                // which File joins under dirname as a.xml.
                String filename = url.getFile();
                File targetFile = new File(dirname, filename);

                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                // A desktop browser User-Agent header is sent with the request.
                urlc.setRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.107 Safari/537.36");
                // Only status 200 downloads; any other status reports failure and returns false
                // without reading the body.
                if (urlc.getResponseCode() == 200) {
                    publishProgress(100);
                    InputStream in = urlc.getInputStream();
                    FileOutputStream fos = new FileOutputStream(targetFile);
                    int length = -1;
                    byte[] buffer = new byte[8192];
                    publishProgress(101);
                    // Copies in 8192-byte chunks until read returns -1 at the end of the stream,
                    // writing exactly the count read each time.
                    while ((length = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, length);
                    }
                    in.close();
                    in = null;
                    fos.close();
                    fos = null;

                    publishProgress(200);
                } else {
                    publishProgress(401);
                    return false;
                }
            } catch (final IOException e) {
                publishProgress(401);
                // The exception text is posted to the UI thread because doInBackground runs on a
                // worker thread and must not touch the view.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTextView.setText(mTextView.getText() + "\n----------\n" + e.toString());
                    }
                });
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
                case 100:
                    mTextView.setText(mTextView.getText().toString() + "\nDownloading..");
                    break;
                case 101:
                    mTextView.setText(mTextView.getText().toString() + "\n写文件..");
                    break;
                case 102:
                    mTextView.setText(mTextView.getText().toString() + "\n读文件..");
                    break;
                case 200:
                    mTextView.setText(mTextView.getText().toString() + " Success!");
                    break;
                case 401:
                    mTextView.setText(mTextView.getText().toString() + " Failed!");
                    break;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Appended whether the download succeeded or failed; the result isn't shown
            // separately.
            mTextView.setText(mTextView.getText().toString() + "\n Done!");
        }
    }

    /**
     * Delegates to the download environment manager; the tasks pass force true for the write test
     * and false when they only show or reuse the path.
     */
    public File getSecondaryDownloadStorageDirectory(Context context, boolean force) {
        return VideoDownloadEnvironmentManager.getSecondaryDownloadStorageDirectory(context, force);
    }

    private class DumpLogTask extends AsyncTask<Void, Void, Void> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute, which always runs because
         * doInBackground catches every exception.
         */
        private ProgressDialog dialog;

        private static final String COLLECT_MOUNT = "http://collector.example/collect/mount";

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ExternalStorageTestActivity.this);
            dialog.setMessage("正在提交...");
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpPost post = null;
            try {
                post = new HttpPost(COLLECT_MOUNT);
                ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

                // Form fields: device model, SDK level, app version code, and the log text.
                nvps.add(new BasicNameValuePair("device", Build.MODEL));
                nvps.add(new BasicNameValuePair("sdk_version", String.valueOf(Build.VERSION.SDK_INT)));
                nvps.add(new BasicNameValuePair("app_version", String.valueOf(PackageManagerHelper.getVersionCode(ExternalStorageTestActivity.this))));

                // The data field is the helper's dump, a separator, then the full text on screen,
                // which includes any test output so far.
                String log = helper.dump();
                log += "\n" + "------log-------";
                log += "\n" + mTextView.getText().toString();
                nvps.add(new BasicNameValuePair("data", log));

                // Encoded as UTF-8 so the non-ASCII text in the log survives form encoding.
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
                post.setEntity(entity);
                HttpManager.executeForNothing(getApplicationContext(), post);
            } catch (Exception e) {
                // A failure is only logged and the request aborted; the user still sees the
                // completion toast.
                DebugLog.printCause(e);
                if (post != null) {
                    post.abort();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = null;
            Toast.makeText(getApplicationContext(), "提交完成", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the kernel mount table line by line and drops empty lines; any error, including a
     * missing file, is appended as text, so the caller always gets a string.
     */
    private static String loadMounts() {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;

            while ((line = reader.readLine()) != null) {
                if (TextUtils.isEmpty(line))
                    continue;
                sb.append(line).append("\n");
            }
        } catch (Throwable e) {
            sb.append("error:").append(e.toString());
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return sb.toString();
    }

    private String loadVoldFstab() {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new FileReader("/etc/vold.fstab"));
            String line;

            while ((line = reader.readLine()) != null) {
                if (TextUtils.isEmpty(line))
                    continue;
                // Comment lines starting with '#' are dropped too; the empty check above comes
                // first, so charAt(0) never runs on an empty line.
                if (line.charAt(0) == '#')
                    continue;
                sb.append(line).append("\n");
            }
        } catch (Throwable e) {
            sb.append("error:").append(e.toString());
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return sb.toString();
    }
}
