/*
 * Holds host names and scheme-qualified base URLs for the service; the call classes pass the URL
 * constants to BLAUriBuilder.parse, using HTTPS for login and key fetching and HTTP for the
 * profile.
 */
package tv.danmaku.bili.api2.call;

public class BLASite {

	public static final String HOST_BILIBILI_COM = "bilibili.com";

	/**
	 * HOST_ values are bare host names without a scheme, unlike the HTTP_ and HTTPS_ values below.
	 */
	public static final String HOST_CHAT_BILIBILI_COM = "chat.bilibili.com";
	public static final String HOST_LIVECMT_BILIBILI_COM = "livecmt.bilibili.com";
	public static final String HOST_SECURE_BILIBILI_COM = "secure.bilibili.com";

	/**
	 * Base URLs have no trailing slash; the builder's path call adds the endpoint.
	 */
	public static final String HTTP_API_BILIBILI_COM = "http://api.bilibili.com";
	public static final String HTTP_COMMENT_BILIBILI_COM = "http://comment.bilibili.com";
	public static final String HTTP_INTERFACE_BILIBILI_COM = "http://interface.bilibili.com";
	public static final String HTTP_LIVE_BILIBILI_COM = "http://live.bilibili.com";
	public static final String HTTP_SPACE_BILIBILI_COM = "http://space.bilibili.com";
	public static final String HTTP_WWW_BILIBILI_COM = "http://www.bilibili.com";
	public static final String HTTP_APP_BILIBILI_COM = "http://app.bilibili.com";

	public static final String HTTPS_API_BILIBILI_COM = "https://api.bilibili.com";
	public static final String HTTPS_SECURE_BILIBILI_COM = "https://secure.bilibili.com";

}
