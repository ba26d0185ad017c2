/*
 * AsyncTask that passes the stored login token to another device on the local network for
 * scan-to-login. doInBackground takes the device's IP and port, sends a GET to /bili/login with
 * the mid and access key, and reads result and errorcode from the JSON reply. The pre and post
 * steps show toasts for the start, for success, or for failure together with the error code.
 */
package tv.danmaku.bili.activities.login;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.ToastHelper;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.http.EasyHttpClient;
import tv.danmaku.bili.http.HttpManager;

public class AsyncRemoteLogin extends AsyncTask<String, Void, Boolean> {

    private int         mErrorCode;
    private BLAClient   mClient;
    private Context     mContext;

    public AsyncRemoteLogin(Context ctx) {
        mContext = ctx;
        mClient = BLAClient.defaultClient(ctx);
    }

    @Override
    protected void onPreExecute() {
        ToastHelper.showToastShort(mContext, "正在登录...");
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            ToastHelper.showToastShort(mContext, "扫码登录成功~");
        } else {
            ToastHelper.showToastShort(mContext, "扫码登录失败！" + mErrorCode);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Both an IP in params[0] and a port in params[1] are required; with fewer arguments the
        // task fails without any request.
        if (params == null || params.length < 2) {
            return Boolean.FALSE;
        }

        final String remoteIp = params[0];
        final int remotePort = Integer.parseInt(params[1]);
        final BLAToken token = mClient.loadToken();
        // Without a saved token there is nothing to send, so the task fails.
        if (token == null) {
            return Boolean.FALSE;
        }

        HttpGet get = new HttpGet("/bili/login" + "?mid=" + token.mMid + "&access_key=" + token.mAccessKey);
        // -1 marks a failure with no code from the device; it stays -1 on a non-200 status or an
        // exception.
        mErrorCode = -1;
        try {
            // the key goes only to a TV on the local network
            InetAddress remote = InetAddress.getByName(remoteIp);
            // Only site-local addresses such as 192.168.x.x, link-local addresses or loopback
            // addresses pass; any other address returns false before connecting.
            if (!remote.isSiteLocalAddress() && !remote.isLinkLocalAddress() && !remote.isLoopbackAddress()) {
                return Boolean.FALSE;
            }
            EasyHttpClient client = HttpManager.createClient(mContext);
            HttpResponse response = client.execute(new HttpHost(remoteIp, remotePort), get);
            if (response.getStatusLine().getStatusCode() == 200) {
                final String resp = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(resp);
                mErrorCode = json.optInt("errorcode", -1);
                return json.optBoolean("result");
            }
            return Boolean.FALSE;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Aborting in finally releases the request on every path, including the early returns
            // inside the try.
            get.abort();
        }
        return Boolean.FALSE;
    }

}
