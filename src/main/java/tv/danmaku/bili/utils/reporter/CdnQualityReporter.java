/*
 * Times one download request and reports its throughput. The constructor records the URL, the
 * first host label and the start time; reportCdnQuality stamps the end time, then on a new thread
 * computes the speed and sends it with fixed app fields as a GET query. The info object is shared
 * between the caller and that thread.
 */
package tv.danmaku.bili.utils.reporter;

import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class CdnQualityReporter {
	
	public static class CdnQualityInfo {
		public String ip;
		public String url;
		public String node;
		public String speed;
		public String location;
		public long startTime;
		public long endTime;
		public long length;
		@Override
		public String toString() {
			// The trailing seconds figure is integer division of elapsed milliseconds, so 4,500 ms
			// prints as 4.
			return "CdnQualityInfo [ip=" + ip + ", url=" + url + ", node="
					+ node + ", speed=" + speed + ", location=" + location
					+ ", startTime=" + startTime + ", endTime=" + endTime
					+ ", length=" + length + "Seconds " + (endTime-startTime)/1000 + "]";
		}
		
		
	}
	
	private CdnQualityInfo info = new CdnQualityInfo();
	
	public CdnQualityInfo getInfo() {
		// Recreates the info if setInfo was given null, so callers can write fields on the result.
		if (info == null) {
			info = new CdnQualityInfo();
		}
		return info;
	}
	
	public void setInfo(CdnQualityInfo info) {
		this.info = info;
	}

	private void reportOther(CdnQualityInfo info) {
		HttpClient httpClient_get = new DefaultHttpClient();
		try {
			String uriAPI = "http://infoc.example/get?";

			String uri = buildUpContent(uriAPI, info);

			HttpGet get = new HttpGet(uri);

			HttpResponse httpResponse_get = httpClient_get.execute(get);
			httpResponse_get.getStatusLine().getStatusCode();
		} catch (Exception e) {
		} finally {
			httpClient_get.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Fields are appended in order inside one try; if info.url or info.speed is null, URLEncoder
	 * throws, the stack trace is printed, and the returned query stops just before that field.
	 */
	public String buildUpContent(String uriAPI, CdnQualityInfo info) {
		String appType = "2";
		String actionname = "cdn_quality_diagnostics";
		String appVersion = "BiliDroid/3.3.0";
		
		StringBuffer buildContent = new StringBuffer();
		buildContent.setLength(0);
		buildContent.append(uriAPI);

		try {
			buildContent.append("type=" + URLEncoder.encode(appType, "utf-8")
					+ "&");
			buildContent.append("ver=" + URLEncoder.encode(appVersion, "utf-8")
					+ "&");
			buildContent.append("actionname="
					+ URLEncoder.encode(actionname, "utf-8") + "&");
			buildContent.append("url=" + URLEncoder.encode(info.url, "utf-8")
					+ "&");
			buildContent.append("speed=" + URLEncoder.encode(info.speed, "utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buildContent.toString();
	}
	
	public CdnQualityReporter(HttpRequestBase requestBase, InputStream in) {
		info.url = requestBase.getURI().toString();
		String hostString = requestBase.getURI().getHost();
		// node is the host up to its first dot, e.g. "cn-sh.example.com" gives "cn-sh"; a host
		// with no dot makes indexOf return -1 and substring throw.
		info.node = hostString.substring(0,hostString.indexOf("."));
		info.startTime = System.currentTimeMillis();
	}
	
	public void reportCdnQuality() {
		try {
			// The end time is taken on the calling thread before the worker starts, so thread
			// start-up delay does not count toward the elapsed time.
			info.endTime = System.currentTimeMillis();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						info.ip = "";
						info.location = "";
						long time = Math.max(1, info.endTime- info.startTime);
						// This gives whole kilobytes per second from the elapsed milliseconds:
						// 3,145,728 bytes over 4.5 s gives 3,072,000 / 4500 = 682. A run under
						// one millisecond counts as one millisecond.
						info.speed = info.length*1000/1024/time +"";
						reportOther(info);
					} catch (Exception e) {
					}
				}
			}).start();
		} catch (Exception e) {
			
		}
	}
}
