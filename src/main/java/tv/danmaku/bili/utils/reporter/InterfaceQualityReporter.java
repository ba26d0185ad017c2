/*
 * Samples HTTP API calls and reports either their timing and status or the exception that ended
 * them. A caller stamps the start with beginTimeRequestInterface, then one of the endAndPost
 * methods stamps the end and starts a thread that fills the shared mInfo from the request and the
 * response or exception. That thread asks a static rate check, which fetches the sampling rates
 * from a config URL while they are not positive, and when sampled builds the GET query from mInfo
 * and sends it.
 */
package tv.danmaku.bili.utils.reporter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InterfaceQualityReporter {
	/**
	 * Config endpoint whose JSON body supplies interface_report_rate and interface_error_rate.
	 */
	private static String URL_CONTROLER = "http://infoc.example/config";

	public static class InterfaceQualityInfo {
		public String url;
		public String proxyNode;
		public long startTime;
		public long endTime;
		public int statusCode;
		// java 中的异常描述
		public String exceptionInfo;
	}
	
	/**
	 * Sampling divisor for quality reports; -1 or any value up to 0 means not yet known and makes
	 * the next check fetch the config again. Being static, it is shared by all instances.
	 */
	public static int reportInterfaceRate = -1;
	
	public static int reportExceptionRate = -1;
	
	private String actionname_interface_quality = "interface_quality_diagnostics";
	private String actionname_interface_exception = "interface_exception_diagnostics";
	
	/**
	 * One record per reporter, written by the begin and end methods on the caller thread and by
	 * the report thread, then read by the query builders; begin must be called before an
	 * endAndPost for the time field to mean anything.
	 */
	private InterfaceQualityInfo mInfo = new InterfaceQualityInfo();

	public void beginTimeRequestInterface(long startTime) {
		mInfo.startTime = startTime;
	}
	
	public void endAndPostInterfaceQuality(long endTime, final HttpRequestBase request,
			final HttpResponse response) {
		mInfo.endTime = endTime;
		reportInterfaceQuality(request, response);
	}
	
	public void endAndPostInterfaceException(long endTime, final HttpRequestBase request,
			final IOException exception) {
		mInfo.endTime = endTime;
		reportInterfaceException(request, exception);
	}
	
	/**
	 * Runs on its own thread: records the URL, a -1 status and the exception's localized message,
	 * then sends an exception report only when sampled.
	 */
	public void reportInterfaceException(final HttpRequestBase request,
			final IOException exception) {
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						mInfo.url = request.getURI().toString();
						mInfo.statusCode = -1;
						mInfo.exceptionInfo = exception.getLocalizedMessage();
						
						System.out.println("exception :");
						
						if (isReportInterfaceException()) {
							reportExceptionInternal();
						}
					} catch (Exception e) {
					}
				}
			}).start();
		} catch (Exception e) {

		}
	}
	
	/**
	 * The time field is endTime minus startTime in milliseconds, e.g. starts of 1,250 and ends of
	 * 1,730 give 480. proxyNode is joined with an empty string, so a null is sent as the text
	 * "null"; mInfo.url has no such guard, and a null there ends the query after actionname.
	 */
	public String buildUpQualityContent(String uriAPI) {
		String appType = "2";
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
					+ URLEncoder.encode(actionname_interface_quality, "utf-8")
					+ "&");
			buildContent.append("url="
					+ URLEncoder.encode(mInfo.url, "utf-8") + "&");
			buildContent
					.append("time="
							+ URLEncoder.encode(
									(mInfo.endTime - mInfo.startTime) + "",
									"utf-8") + "&");
			buildContent.append("statuscode="
					+ URLEncoder.encode(mInfo.statusCode + "", "utf-8") + "&");
			buildContent.append("proxynode="
					+ URLEncoder.encode(mInfo.proxyNode + "", "utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buildContent.toString();
	}
	
	public String buildUpExceptionContent(String uriAPI) {
		String appType = "2";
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
					+ URLEncoder.encode(actionname_interface_exception, "utf-8")
					+ "&");
			buildContent.append("url="
					+ URLEncoder.encode(mInfo.url, "utf-8") + "&");
			buildContent
					.append("time=" + URLEncoder.encode((mInfo.endTime - mInfo.startTime) + "", "utf-8") + "&");
			buildContent.append("exception="
					+ URLEncoder.encode(mInfo.exceptionInfo + "", "utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buildContent.toString();
	}
	
	/**
	 * Reads the request URL and status on a new thread so the caller returns at once; nothing is
	 * sent unless the sampling check passes.
	 */
	public void reportInterfaceQuality(final HttpRequestBase request,
			final HttpResponse response) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mInfo.url = request.getURI().toString();
						mInfo.statusCode = response.getStatusLine().getStatusCode();
						if (mInfo.statusCode == 200) {
							// Only a 200 response reads the first X-Cache header; if that header
							// is absent the array index throws, the catch swallows it and no
							// report is sent. For other codes proxyNode keeps whatever an earlier
							// call stored.
							mInfo.proxyNode = response.getHeaders("X-Cache")[0].getValue();
						}
						
						if (isReportInterfaceQuality()) {
							reportQualityInternal();
						}
					} catch (Exception e) {
					}
				}
			}).start();
		} catch (Exception e) {

		}
	}
	
	/**
	 * Builds the exception query and sends it once; the response status is read and discarded, and
	 * the client is shut down even when execute throws.
	 */
	private void reportExceptionInternal() {
		try {
			String uriAPI = "http://infoc.example/get?";

			String uri = buildUpExceptionContent(uriAPI);

			HttpGet get = new HttpGet(uri);
			System.out.println("exception url :" + uri);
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
	
	private void reportQualityInternal() {
		try {
			String uriAPI = "http://infoc.example/get?";

			String uri = buildUpQualityContent(uriAPI);
			
			System.out.println("Quality url :" +uri);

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
	
	public static boolean isReportInterfaceException() {
		if (reportExceptionRate <= 0) {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(URL_CONTROLER);
			try {
				HttpResponse response = client.execute(request);
				String result = EntityUtils.toString(response.getEntity());
				String tmp = new String(result).trim();
				try {
					JSONObject jsonObject = new JSONObject(tmp);
					// optInt gives 0 when the key is missing or not numeric, which leaves the rate
					// unset so the config is fetched again on the next check.
					reportExceptionRate = jsonObject.optInt("interface_error_rate");
				} catch (JSONException e) {
				}
			} catch (Exception e) {
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
		
		if (reportExceptionRate > 0) {
			Random random = new Random();
			long resultRoll = random.nextLong();
			// True when the random remainder is below 5, about 5 calls in every rate: with a rate
			// of 100 roughly 5%, and with a rate of 5 or less every call.
			if (Math.abs(resultRoll) % reportExceptionRate < 5) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Same fetch-then-roll logic as isReportInterfaceException, reading interface_report_rate into
	 * reportInterfaceRate instead.
	 */
	public static boolean isReportInterfaceQuality() {
		if (reportInterfaceRate <= 0) {
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(URL_CONTROLER);
			try {
				HttpResponse response = client.execute(request);
				String result = EntityUtils.toString(response.getEntity());
				String tmp = new String(result).trim();
				try {
					JSONObject jsonObject = new JSONObject(tmp);
					reportInterfaceRate = jsonObject.optInt("interface_report_rate");
				} catch (JSONException e) {
				}
			} catch (Exception e) {
			} finally {
				client.getConnectionManager().shutdown();
			}
		}
		
		if (reportInterfaceRate > 0) {
			Random random = new Random();
			long resultRoll = random.nextLong();
			if (Math.abs(resultRoll) % reportInterfaceRate < 5) {
				return true;
			}
		}

		return false;
	}
}
