/*
 * Requests a code for a gift id and maps every transport failure into a BiliApiException, giving
 * timeouts the E_TIME_OUT code.
 */
package tv.danmaku.bili.api;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.api2.utility.BLAUriBuilder;
import tv.danmaku.bili.http.HttpManager;

public class BiliGiftApi {

	public final static int E_TIME_OUT = -0xf000;

	public static BiliGift callGetGift(Context context, String id) throws BiliApiException {
		BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://api.bilibili.com");
		uriBuilder.path("gift/get_code");
		uriBuilder.setCurrentToken(context);
		uriBuilder.appendQueryParameter("type", "json");
		uriBuilder.appendQueryParameter("gift_id", id);

		BiliGift gift;
		HttpGet request = uriBuilder.buildHttpGet();
		try {
			gift = new BiliGift();
			String rsp = HttpManager.executeForString(context, request);
			gift.parseGiftGetCodeResponse(rsp);
		} catch (SocketTimeoutException e) {
			throw new BiliApiException(E_TIME_OUT, null, e);
		} catch (ConnectTimeoutException e) {
			throw new BiliApiException(E_TIME_OUT, null, e);
		} catch (IOException e) {
			throw new BiliApiException(e);
		} catch (HttpException e) {
			throw new BiliApiException(e);
		} finally {
			// Aborting in finally releases the request on every path, including a BiliApiException
			// raised while parsing.
			request.abort();
		}

		return gift;
	}

}
