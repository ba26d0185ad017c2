/*
 * Builds an alternative vsrc URL from a video URL, and probes a URL for a large media response.
 * resolveAlterUrl copies the path onto the vsrc host, unless a UMeng variable vetoes it. isAllowed
 * sends GETs through the shared client manager, following up to ten redirects.
 * resolveAlternativeUrl combines the two for one video id.
 */
package tv.danmaku.bili.api.mediaresource.resolver.qq;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;

import tv.danmaku.bili.http.EasyHttpClient;
import tv.danmaku.bili.http.HttpManager;
import tv.danmaku.bili.http.helpers.HttpMessageReader;
import tv.danmaku.bili.umeng.UMengVar;
import tv.danmaku.media.resource.ResolveException;

public class QQAnyResolver_deprecated  {
	/**
	 * An empty vid, or no alternative URL built, returns defaultUrl unchanged.
	 */
	private final String resolveAlternativeUrl(Context context, String vid, String defaultUrl) throws ResolveException {
		if(!TextUtils.isEmpty(vid)) {
			final String qq_alterUrl = resolveAlterUrl(context, vid, defaultUrl);
			try {
				if(TextUtils.isEmpty(qq_alterUrl)) {
					return defaultUrl;
				} else if(isAllowed(context, defaultUrl)) {
					return qq_alterUrl;
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			return qq_alterUrl;
		}
		return defaultUrl;
	}
	
	public static String resolveAlterUrl(Context context, String vid, String defaultUrl) {
		String ret = null;
		Uri uri = Uri.parse(defaultUrl);

		String originHost = uri.getHost();
		String originPath = uri.getPath();
		String sdtfrom = uri.getQueryParameter("sdtfrom");
		// A URL without host or path yields null.
		if(TextUtils.isEmpty(originHost) || TextUtils.isEmpty(originPath)) {
			return ret;
		}
		
		// When sdtfrom is missing or the host is not vhot2, the UMeng QQResolveMethod variable can
		// veto the rewrite: Svr returns null, any other value goes on.
		if(TextUtils.isEmpty(sdtfrom) || !originHost.equalsIgnoreCase("vhot2.qqvideo.tc.qq.com")) {
			final UMengVar.QQResolveMethod method = UMengVar.getVar_QQResolveMethod(context);
			switch (method) {
			case Svr:
				return ret;
			default:
				break;
			}
		}
		
		if(TextUtils.isEmpty(sdtfrom)) {
			sdtfrom = "2";
		}
		Uri.Builder aBuilder = Uri.parse("http://vsrc.store.qq.com").buildUpon();
		aBuilder.path(originPath);
		aBuilder.appendQueryParameter("channel", "vhot2");
		aBuilder.appendQueryParameter("sdtfrom", sdtfrom);
		aBuilder.appendQueryParameter("r", String.valueOf((int)(Math.random() * 256)));
		aBuilder.appendQueryParameter("rfc", "v10");
		ret = aBuilder.toString();
		
		return ret;
	}
	
	public static boolean isAllowed(Context context, String url)
			throws ClientProtocolException, IOException {
		boolean allowed = false;

		ClientConnectionManager clientManager = HttpManager.sDefaultClientManager;
		HttpParams params = HttpManager.getManualRedirectParams("Mozilla/5.0 (Macintosh; Intel Mac OS X 10.7; rv:16.0) Gecko/20100101 Firefox/16.0");
		EasyHttpClient aClient = HttpManager.createClient(context, clientManager, params);
		// Each pass sends one request. A 302 or 303 swaps url for its Location and loops, so at
		// most ten requests are made before false is returned.
		int tries = 10;
		while (tries-- > 0) {
			HttpGet aGet = new HttpGet(url);
			HttpResponse response = aClient.execute(aGet);
			try {
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				long length = HttpMessageReader.getContentLength(response, -1L);
				// True only for 200 or 206 with a declared length above 1 MiB (1,048,576 bytes);
				// an unknown length reads as -1 and fails.
				if ((statusCode == HttpStatus.SC_OK || statusCode == 206)
						&& length > 1024 * 1024) {
					allowed = true;
					break;
				} else if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY
						|| statusCode == HttpStatus.SC_SEE_OTHER) {
					// 跟随重定向继续检查
					url = HttpMessageReader.getLocation(response);
					if (TextUtils.isEmpty(url)) {
						break;
					}
				} else {
					break;

				}
			} finally {
				// Runs on every outcome, including each break, so no response is left open before
				// the next request or the return.
				aGet.abort();
			}
		}
		return allowed;

	}
}
