/*
 * Sends one API access failure report as a form-encoded HTTP POST on its own thread. The
 * constructor captures the API address, elapsed time, CDN IP, message and a Context. run() adds
 * the current time and the active network name before posting. Callers start it with start() so
 * the network work stays off the calling thread. Every failure, from a null Context to a network
 * error, is swallowed without retry or logging.
 */
package tv.danmaku.bili.utils;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import tv.danmaku.android.ConnectivityManagerHelper;

public class ApiAccessErrorReporter extends Thread {

    private String api_addr;
    private int cost_time;
    private String cdn_ip;
    private String message;
    private Context context;

    public ApiAccessErrorReporter(String api_addr, int cost_time,
            String cdn_ip, String message, Context context) {
        this.api_addr = api_addr;
        this.cost_time = cost_time;
        this.cdn_ip = cdn_ip;
        this.message = message;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // Without a Context the network name can't be looked up, so nothing is sent.
            if (context == null)
                return;
            String uriAPI = "http://stats.example/collect/api_access_error";
            HttpPost httpRequest = new HttpPost(uriAPI);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("api_addr", api_addr));
            params.add(new BasicNameValuePair("cost_time", "" + cost_time));
            // create_time is the send time in epoch milliseconds, not the time of the failed
            // access.
            params.add(new BasicNameValuePair("create_time", ""
                    + System.currentTimeMillis()));          
            params.add(new BasicNameValuePair("cdn_ip", cdn_ip));
            params.add(new BasicNameValuePair("message", message));

            try {
                // The label "wifi" is normalised to "Wi-Fi". If the lookup throws, for instance a
                // NullPointerException from a null name, a fixed placeholder text is sent instead,
                // so the network field is never left out.
                String network = ConnectivityManagerHelper.getActiveNetworkName(context);
                if (network.equals("wifi")){
                    network = "Wi-Fi";
                }
                params.add(new BasicNameValuePair("network", network));
            } catch (Exception e) {
                params.add(new BasicNameValuePair("network", "get network failed"));
            }
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                httpRequest.setEntity(new UrlEncodedFormEntity(params,
                        "UTF-8"));
                HttpResponse httpResponse = httpClient
                        .execute(httpRequest);
                httpResponse.getStatusLine().getStatusCode();
            } catch (ClientProtocolException e) {
            } catch (UnsupportedEncodingException e) {
            } catch (IOException e) {
            } finally {
                // Each report builds a fresh client, so its connection manager is shut down in
                // finally whether or not the post succeeded.
                httpClient.getConnectionManager().shutdown();
            }
        } catch (Exception e) {
        }
        super.run();
    }
}
