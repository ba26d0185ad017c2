/*
 * Creates and queries BP orders through the API. createOrder POSTs a form-encoded body and returns
 * the server's order number, while queryOrder and queryOrders use GET and map the JSON into
 * BPOrder objects. A non-zero "code" throws BiliApiException. JSON parse failures are printed and
 * turned into a null result, so callers must treat null as a failed parse.
 */
package tv.danmaku.bili.api.bp;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.bili.api.BiliApi;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpManager;

public class PayApi {
    /**
     * 创建订单
     *
     * @param avid 视频
     * @param bpNum 提交的bp数量
     * @return 订单号
     * @throws IOException
     * @throws HttpException
     * @throws BiliApiException
     */
    public static String createOrder(Context context, int avid, int bpNum) throws IOException, HttpException, BiliApiException {
        // Delegates with hidden set to false and with nick and message left null, which the full
        // overload sends as empty strings.
        return createOrder(context, avid, bpNum, false, null, null);
    }

    public static String createOrder(Context context, int avid, int bpNum, boolean hidden, String nick, String msg) throws IOException, HttpException, BiliApiException {
        // Also rejects zero, since the check is less than or equal to zero.
        if (bpNum <= 0) {
            throw new IllegalArgumentException("negative bp num");
        }
        BLAUriBuilder builder = BLAUriBuilder.parse("https://api.bilibili.com").path("bp/create_order");
        builder.setCurrentToken(context);

        HttpPost httpPost = builder.buildHttpPost();
        List<BasicNameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("aid", String.valueOf(avid)));
        data.add(new BasicNameValuePair("bp_num", String.valueOf(bpNum)));
        data.add(new BasicNameValuePair("hidden", hidden ? "1" : "0"));
        // Null nick and message become empty strings, so the form always carries all five fields.
        data.add(new BasicNameValuePair("nick", nick == null ? "" : nick));
        data.add(new BasicNameValuePair("message", msg == null ? "" : msg));
        // UTF-8 is a charset every Java platform must support, so the ignored catch only satisfies
        // the checked exception declared by UrlEncodedFormEntity.
        try {
            HttpEntity entity = new UrlEncodedFormEntity(data, "UTF-8");
            httpPost.setEntity(entity);
        } catch (UnsupportedEncodingException ignore) {}
        String orderNo = null;
        // Only JSONException is caught. A BiliApiException thrown inside the try still reaches the
        // caller, while a parse failure leaves orderNo null.
        try {
            JSONObject response = HttpManager.executeForJsAsJSONObject(context, httpPost);
            int code = response.optInt("code");
            if (code != 0) {
                throw new BiliApiException(code, response.optString("message"));
            }
            // getString throws when "order_no" is absent, which the catch below turns into a null
            // return.
            orderNo = response.getString("order_no");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderNo;
    }

    /**
     * Looks up a single order by id with an authenticated GET. It returns null if the response or
     * its "data" object cannot be parsed.
     */
    public static BPOrder queryOrder(Context context, String orderId) throws BiliApiException, IOException, HttpException {
        BLAUriBuilder builder = BLAUriBuilder.parse("https://api.bilibili.com")
                .path("bp/query_order")
                .appendQueryParameter("order_id", orderId);
        builder.setCurrentToken(context);
        HttpGet httpGet = builder.buildHttpGet();
        BPOrder order = null;
        try {
            JSONObject response = HttpManager.executeForJsAsJSONObject(context, httpGet);
            int code = response.optInt("code");
            if (code != 0) {
                throw new BiliApiException(code, response.optString("message"));
            }
            JSONObject dataJson = response.getJSONObject("data");
            order = new BPOrder();
            order.setDataFromApi(dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return order;
    }

    /**
     * Loads the token explicitly instead of calling setCurrentToken, so a missing login fails
     * before any request is sent.
     */
    public static BPOrderList queryOrders(Context context, int page) throws IOException, HttpException, BiliApiException {
        BLAToken token = BLAClient.defaultClient(context).loadToken();
        if (token == null) {
            // Uses a fixed code of -403 with no server message.
            throw new BiliApiException(-403);
        }
        BLAUriBuilder builder = BLAUriBuilder.parse("https://api.bilibili.com").path("bp/orders");
        builder.appendQueryParameter("page", String.valueOf(page));
        builder.setToken(token);

        HttpGet httpGet = builder.buildHttpGet();
        BPOrderList orderList = null;
        try {
            JSONObject response = HttpManager.executeGetForJSONObject(context, httpGet);
            int code = response.optInt("code");
            if (code != 0) {
                throw new BiliApiException(code, response.optString("message"));
            }
            // The list is read from the top level of the response. If it is missing, the exception
            // carries code 0, because this line is reached only after the code check passed.
            ArrayList<JSONObject> array = BiliApi.getBiliArray(response, "list");
            if (array == null) {
                throw new BiliApiException(code, "Null List");
            }
            List<BPOrder> orders = new ArrayList<>();
            for (JSONObject json : array) {
                BPOrder order = new BPOrder();
                order.setDataFromApi(json);
                orders.add(order);
            }
            orderList = new BPOrderList();
            orderList.mList = orders;
            // mPage echoes the requested page rather than a value from the server. mTotalPages
            // comes from "pages" and falls back to 0 if it is absent.
            orderList.mPage = page;
            orderList.mTotalPages = response.optInt("pages");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orderList;
    }
}
