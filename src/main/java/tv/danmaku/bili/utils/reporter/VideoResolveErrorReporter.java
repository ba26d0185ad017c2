/*
 * Reports a video resolve failure to a remote endpoint as one HTTP GET. reportVideoResolveError
 * starts a thread that calls reportOther, which gets the full URL from buildUpContent, sends it
 * and closes the client, swallowing every failure. buildUpContent encodes fixed app and device
 * values, then the VideoResolveErrorInfo fields, then optional resolver version, config and
 * parameter data. Each optional part sits in its own try block, so a failing probe drops only its
 * own field.
 */
package tv.danmaku.bili.utils.reporter;

import android.content.Context;
import android.os.Build;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import tv.danmaku.bili.api.mdata.BLMDUpgradeClient;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.api.mediaresource.resolver.lua.LuaResolveApi;

public class VideoResolveErrorReporter {

	public static String buildUpContent(String uriAPI,VideoResolveErrorInfo info)
	{

        String appType = "2";

        String actionname = "resolve_error_report";
            // 构造以GET方式传入的参数
		StringBuffer buildContent = new StringBuffer();
            // Parameters are appended straight after uriAPI, so the base passed in must already
            // end in '?' or '&', as the one in reportOther does.
            buildContent.setLength(0);
            buildContent.append(uriAPI);
		try {
            String appVersion = "BiliDroid/3.3.0";

            buildContent.append("type=" + URLEncoder.encode(appType,"utf-8") + "&");
            buildContent.append("ver=" + URLEncoder.encode(appVersion,"utf-8") + "&");
            buildContent.append("platform=" + URLEncoder.encode("3","utf-8" ) +  "&");
            buildContent.append("actionname=" + URLEncoder.encode(actionname,"utf-8") + "&");
            buildContent.append("pf_ver=" + URLEncoder.encode(Build.VERSION.RELEASE,"utf-8") + "&");
            buildContent.append("ver=" + URLEncoder.encode(appVersion,"utf-8") + "&");
            buildContent.append("model=" + URLEncoder.encode((Build.MODEL),"utf-8") + "&");

            // A null field makes URLEncoder.encode throw; the outer catch then prints the trace
            // and the URL built up to that point is returned without the later fields.
            buildContent.append("avid=" + URLEncoder.encode(info.avid,"utf-8") + "&");
            buildContent.append("page=" + URLEncoder.encode(info.page,"utf-8") + "&");
            buildContent.append("expectedQuality=" + URLEncoder.encode(info.expectedQuality,"utf-8") + "&");
            buildContent.append("errorCode=" + URLEncoder.encode(info.errorCode,"utf-8") + "&");

            buildContent.append("log=" + URLEncoder.encode(info.log,"utf-8") + "&");


            try {
                //这里直接捕捉异常 不影响其他信息上传
                String version = LuaResolveApi.getVersionName(info.context);
                // Four codes are read, so a shorter array throws and only luaversionname is left
                // out. Example: name 1.0 with codes {3,4,5,6} gives 1.0-c:3|4-u:5|6.
                int[] versionCodes = LuaResolveApi.getLocalVersionCodes(info.context);
                version = String.format("%s-c:%d|%d-u:%d|%d",
                        version, versionCodes[0], versionCodes[1], versionCodes[2], versionCodes[3]);

                buildContent.append("luaversionname=" + URLEncoder.encode(version,"utf-8") +  "&");
            } catch (Exception ex) {

                //ignore
            }
            try {
                // Example: versions 12 and 13 give the text curversion:12 upgradeversion:13.
                int curVersion = BLMDUpgradeClient.defaultClient(info.context).getCurrent().mVersion;
                int upgradeVersion = BLMDUpgradeClient.defaultClient(info.context).load(false).mVersion;
                String config = String.format("curversion:%d upgradeversion:%d", curVersion, upgradeVersion);

                buildContent.append("luaconfig=" + URLEncoder.encode(config, "utf-8") +  "&");
            } catch (Exception ex) {
                //ignore

            }
            try {
                JSONObject jo = new JSONObject();
                // This blanks the user agent on the caller's own params object before serializing,
                // so it stays empty for anyone holding that object later.
                info.params.mUserAgent = "";
                info.params.writeToJSONObject(jo);
                String joStr = jo.toString();
                // The JSON is sent only if its unencoded text is at most 2000 characters; longer
                // JSON is dropped whole, not truncated.
                if (joStr.length() <= 2000) {
                    buildContent.append("param_json=" + URLEncoder.encode(joStr, "utf-8") +  "&");
                }
            } catch (Exception ex) {
                //ignore

            }


            // This is the last parameter, so it has no trailing '&'.
            buildContent.append("addr_video_raw=" + URLEncoder.encode(info.addr_video_raw,"utf-8"));

        } catch (Exception e) {
			e.printStackTrace();	

		}
		return buildContent.toString();
	}
	
	public static void reportOther(VideoResolveErrorInfo info)
	{
        try {
            String uriAPI = "http://report.example/get?";
            String uri = buildUpContent(uriAPI, info);
            HttpGet get = new HttpGet(uri);
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                HttpResponse httpResponse_get = client.execute(get);
                int statuscode=httpResponse_get.getStatusLine().getStatusCode();
            } finally {
                // The connection manager is shut down whether execute returned or threw, and a new
                // client is made for each report.
                client.getConnectionManager().shutdown();
            }
		} catch (Exception e) {

		}

	}

	public static void reportVideoResolveError(final VideoResolveErrorInfo info) {

        try {


            // The request runs on a new thread so the caller, possibly the UI thread, never waits
            // on the network; info is read later from that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    reportOther(info);
                }
            }).start();
        }catch (Exception e) {
            e.printStackTrace();
        }



	}

    public static class VideoResolveErrorInfo {

        /**
         * 异常发生的时候
         * */
        public String playtime;
        /***
         *
         * 激活的清晰度
         */
        public String expectedQuality;

        /*
        * av 号
        **/
        public String avid;

        /**
         * 使用的是多段播放还是单段播放
         *
         * */
        public String segment;
        /***
         * 视频页码
         * */
        public String page;

        /**
         * 视频的总长度
         */
        public String length_video;

        /**
         * 本地的地址文件
         */
        public String localVideo;
        /***
         * 错误码
         * */
        public String errorCode;

        /**
         * 错误日志
         */
        public String log;
        /**
         * Serialized into param_json after its user agent is cleared.
         */
        public ResolveParams params;
        /**
         * Used for the Lua resolver version lookup and the upgrade client.
         */
        public Context context;
        /**
         * 原始视频地址
         * */
        public String addr_video_raw;
    }
	
}
