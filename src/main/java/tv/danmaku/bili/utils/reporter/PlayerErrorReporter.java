/*
 * Reports a video playback failure: reportPlayerError starts a thread that builds a GET query from
 * fixed app fields, the device's Android release and model, and the fields of the given info, then
 * sends it and drops the reply. Exceptions while sending are swallowed, so a failed report does
 * not reach the caller.
 */
package tv.danmaku.bili.utils.reporter;

import android.content.Context;
import android.os.Build;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PlayerErrorReporter {
	
	public static class VideoPlayerErrorInfo {
		public Context context;
		public String segment;
		public String playtime;
		public String length_video;
		public String addr_video_parse;
		public String errorCode;
		public String avid;
		public String page;
		public String expectedQuality;
		public String log;
	}
	
	/**
	 * Every field is URL-encoded as UTF-8 inside one try, so a null avid, page, expectedQuality,
	 * log, addr_video_parse or errorCode makes encode throw, the stack trace is printed, and the
	 * returned query stops just before that field.
	 */
	public static String buildUpContent(String uriAPI, VideoPlayerErrorInfo info) {
		String appType = "2";
		String actionname = "play_error_report";
		StringBuffer buildContent = new StringBuffer();
		buildContent.setLength(0);
		buildContent.append(uriAPI);
		
		try {
			String appVersion = "BiliDroid/3.3.0";
			buildContent.append("type=" + URLEncoder.encode(appType, "utf-8")
					+ "&");
			buildContent.append("ver=" + URLEncoder.encode(appVersion, "utf-8")
					+ "&");
			buildContent.append("platform=" + URLEncoder.encode("3", "utf-8")
					+ "&");
			buildContent.append("actionname="
					+ URLEncoder.encode(actionname, "utf-8") + "&");
			buildContent.append("pf_ver="
					+ URLEncoder.encode(Build.VERSION.RELEASE, "utf-8")
					+ "&");
			buildContent.append("ver=" + URLEncoder.encode(appVersion, "utf-8")
					+ "&");
			buildContent.append("model="
					+ URLEncoder.encode(Build.MODEL, "utf-8") + "&");
			buildContent.append("avid="
					+ URLEncoder.encode(info.avid, "utf-8") + "&");
			buildContent.append("page="
					+ URLEncoder.encode(info.page, "utf-8") + "&");
			buildContent.append("expectedQuality="
					+ URLEncoder.encode(info.expectedQuality, "utf-8") + "&");
			buildContent.append("log="
					+ URLEncoder.encode(info.log, "utf-8") + "&");
			buildContent.append("addr_video_parse="
					+ URLEncoder.encode(info.addr_video_parse, "utf-8"));
			// This pair starts with its own ampersand because the addr_video_parse pair above ends
			// without one.
			buildContent.append("&errorCode="
					+ URLEncoder.encode(info.errorCode, "utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buildContent.toString();
	}

	/**
	 * Sends the query synchronously; the finally shuts the client down whether or not execute
	 * throws, and the outer catch hides every failure.
	 */
	private static void reportOther(VideoPlayerErrorInfo info) {
		try {
			String uriAPI = "http://infoc.example/get?";

			String uri = buildUpContent(uriAPI, info);

			HttpGet get = new HttpGet(uri);
			HttpClient httpClient_get = new DefaultHttpClient();
			try {
				HttpResponse httpResponse_get = httpClient_get.execute(get);
				httpResponse_get.getStatusLine().getStatusCode();
			} finally {
				httpClient_get.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns right after starting the thread, so the report runs in the background and the caller
	 * gets no result.
	 */
	public static void reportPlayerError(final VideoPlayerErrorInfo info) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					reportOther(info);
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
