/*
 * Turns a raw URL string into a URI. It trims the string, encodes spaces as %20, parses it with
 * java.net.URL, then rebuilds it with URIUtils.createURI from the scheme, host, port, path and
 * query.
 */
package tv.danmaku.bili.http.helpers;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;

public class UrlFixer {

	public static URI fixRawToURI(String url) throws URISyntaxException, MalformedURLException {
		url = url.trim();
		url = url.replace(" ", "%20");

		URL cleaned = new URL(url);
		URI uri = null;
		String scheme = cleaned.getProtocol();
		String host = cleaned.getHost();
		String path = cleaned.getPath();
		String query = cleaned.getQuery();
		// The fragment is always dropped, so "#part" never reaches the request.
		String fragment = null;
		// getPort gives -1 when the URL names no port.
		int port = cleaned.getPort();
		uri = URIUtils.createURI(scheme, host, port, path, query, fragment);
		return uri;
	}

	public static HttpGet fixRawToHttpGet(String url) throws MalformedURLException, URISyntaxException {
		URI uri = fixRawToURI(url);
		return new HttpGet(uri);
	}
}
