/*
 * Builds signed API URIs and Apache HTTP GET or POST requests from them. Query parameters collect
 * in a sorted map. build adds the access key, app key, platform tags and optional user level and
 * hardware id, then signs the sorted parameters with an MD5 over their encoded form plus the app
 * secret and appends the result as "sign". The Context-taking setters pull the token, user info
 * and device id from the default BLAClient and must run before build. The two buildSSOUri variants
 * chain these steps for a login URI.
 */
package tv.danmaku.bili.api2.utility;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

import tv.danmaku.bili.api.LibBili;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAMyInfo;
import tv.danmaku.bili.api2.entity.BLAToken;
import tv.danmaku.org.apache.http.util.TextUtils;

public final class BLAUriBuilder {

    /**
     * Sorted by key, so getRawBuilder and getSignedQuery walk the parameters in the same order;
     * putting an existing key replaces its value.
     */
    private TreeMap<String, String> mParameters;
    private Uri.Builder             mBaseUriBuilder;

    /**
     * These three fields are read only by build, which turns them into the access_key, _ulv and
     * _hwid parameters.
     */
    public String                   mAccessKey;
    public String                   mRank;
    public String                   mDeviceId16;
    /**
     * When true, setupRequest appends the system http.agent property to the fixed User-Agent
     * string.
     */
    public boolean                  mWithSystemUserAgent = false;

    private BLAUriBuilder(String baseUri) {
        mParameters = new TreeMap<String, String>();
        mBaseUriBuilder = Uri.parse(baseUri).buildUpon();
    }

    public static BLAUriBuilder parse(String baseUri) {
        return new BLAUriBuilder(baseUri);
    }

    /**
     * Uri.Builder.path sets the whole path, so a second call replaces the first rather than
     * appending to it.
     */
    public BLAUriBuilder path(String uri) {
        mBaseUriBuilder.path(uri);
        return this;
    }

    public BLAUriBuilder appendQueryParameter(String key, String value) {
        mParameters.put(key, value);
        return this;
    }

    public void removeQueryParameter(String key) {
        mParameters.remove(key);
    }

    public void setAccessKey(String accessKey) {
        mAccessKey = accessKey;
    }

    public void setToken(BLAToken token) {
        if (null == token)
            return;

        // A token whose mAccessKey is null or empty makes the next build drop access_key.
        setAccessKey(token.mAccessKey);
    }

    public void setMyInfo(BLAMyInfo myInfo) {
        if (null == myInfo)
            return;

        mRank = myInfo.mRank;
    }

    public void setDeviceId16(String value) {
        mDeviceId16 = value;
    }

    /**
     * Sets the token first, then the common parameters. Each step looks up the default client, and
     * a null client leaves the fields unchanged.
     */
    public void setCurrentToken(Context appContext) {
        BLAClient blaClient = BLAClient.defaultClient(appContext);
        if (null != blaClient) {
            setToken(blaClient.loadToken());
        }

        setCommonParams(appContext);
    }

    public void setCommonParams(Context appContext) {
        BLAClient blaClient = BLAClient.defaultClient(appContext);
        if (null != blaClient) {
            setMyInfo(blaClient.loadMyInfo());
            setDeviceId16(blaClient.getDeviceId16());
        }
    }

    /**
     * Each call runs build, which signs the parameters as they stand at that moment.
     */
    public HttpPost buildHttpPost() {
        HttpPost httpMethod = new HttpPost(build().toString());

        setupRequest(httpMethod);

        return httpMethod;
    }

    public HttpGet buildHttpGet() {
        HttpGet httpMethod = new HttpGet(build().toString());

        setupRequest(httpMethod);

        return httpMethod;
    }

    private void setupRequest(HttpRequest httpRequest) {
        // With the flag off, or with no system agent available, only the fixed agent string is
        // sent.
        if (mWithSystemUserAgent) {
            String systemUserAgent = System.getProperty("http.agent");
            if (TextUtils.isEmpty(systemUserAgent)) {
                httpRequest.addHeader("User-Agent", "Mozilla/5.0 BiliDroid/3.3.0 (sampleuser@mail.example)");
            } else {
                httpRequest.addHeader("User-Agent",
                        "Mozilla/5.0 BiliDroid/3.3.0 (sampleuser@mail.example) " + systemUserAgent);
            }
        } else {
            httpRequest.addHeader("User-Agent", "Mozilla/5.0 BiliDroid/3.3.0 (sampleuser@mail.example)");
        }

        // Every request advertises gzip and deflate, whatever the flag says.
        httpRequest.addHeader("Accept-Encoding", "gzip, deflate");
    }

    /**
     * The fixed and optional parameters go into mParameters itself and stay on the builder after
     * the call. access_key is removed when the key is empty, so a cleared key does not linger from
     * an earlier build.
     */
    public Uri build() {
        if (!TextUtils.isEmpty(mAccessKey))
            appendQueryParameter("access_key", mAccessKey);
        else
            removeQueryParameter("access_key");

        appendQueryParameter("appkey", LibBili.getAppKey());
        appendQueryParameter("platform", "android");
        appendQueryParameter("_device", "android");
        if (!TextUtils.isEmpty(mRank))
            appendQueryParameter("_ulv", mRank);
        if (!TextUtils.isEmpty(mDeviceId16))
            appendQueryParameter("_hwid", mDeviceId16);

        // build
        Uri.Builder builder = getRawBuilder();

        // sign
        SignedQuery signedQuery = null;
        // The sign is computed from the map, not from the URI, and is appended after the other
        // parameters, so it never covers itself.
        try {
            signedQuery = getSignedQuery(mParameters, LibBili.getAppSecret());
        } catch (UnsupportedEncodingException e1) {
            throw new RuntimeException(e1);
        } catch (NoSuchAlgorithmException e1) {
            throw new RuntimeException(e1);
        }

        // write sign
        builder.appendQueryParameter("sign", signedQuery.mSign);

        // re-write build
        Uri uri = builder.build();
        // Uri's encoder leaves characters such as "!" and "*" literal, while the signed string has
        // them escaped. Passing the whole query through encodedFix makes the URI match, e.g. a
        // value "a!b" becomes "a%21b" in both; "&" and "=" are untouched.
        String encodedQuery = uri.getEncodedQuery();
        String fixedEncodedQuery = encodedFix(encodedQuery);

        builder.encodedQuery(fixedEncodedQuery);

        uri = builder.build();

        return uri;
    }

    /**
     * Builds a fresh builder from the base each time, so appending parameters never alters
     * mBaseUriBuilder.
     */
    private Uri.Builder getRawBuilder() {
        Uri uri = mBaseUriBuilder.build();
        Uri.Builder builder = uri.buildUpon();

        Iterator<Entry<String, String>> it = mParameters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String value = entry.getValue();
            builder.appendQueryParameter(key, value);
        }

        return builder;
    }

    @Override
    @Deprecated
    public String toString() {
        // Lists only what is already in the map, without the sign or the encodedFix pass. It does
        // not run build, so appkey and the other fixed parameters show up only after an earlier
        // build.
        Uri.Builder rawBuilder = getRawBuilder();
        return rawBuilder.toString();
    }

    /**
     * mRawParams holds the joined string that was hashed, and mSign holds its hex digest.
     */
    private static class SignedQuery {
        String mRawParams;
        String mSign;
    }

    /**
     * Joins key=value pairs with "&" in sorted key order; values are escaped, keys are not. The
     * MD5 is taken over that string followed by the secret. For example {appkey=k,
     * platform=android} hashes "appkey=k&platform=android" plus the secret bytes.
     */
    private static SignedQuery getSignedQuery(TreeMap<String, String> parameters, String secret)
                                                                   throws UnsupportedEncodingException,
                                                                   NoSuchAlgorithmException {
        SignedQuery signedQuery = new BLAUriBuilder.SignedQuery();

        // raw param
        StringBuilder sb = new StringBuilder();
        Iterator<Entry<String, String>> it = parameters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String value = URLEncoder.encode(entry.getValue(), "UTF-8");
            String fixedValue = encodedFix(value);

            sb.append(key );
            sb.append("=");
            sb.append(fixedValue);
            sb.append("&");
        }

        // remove &
        int size = sb.length();
        // Drops the trailing "&"; with an empty map the string stays empty.
        if (size > 0)
            sb.deleteCharAt(size - 1);

        signedQuery.mRawParams = sb.toString();

        // add salt
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.reset();
        messageDigest.update(signedQuery.mRawParams.getBytes("UTF-8"));
        messageDigest.update(secret.getBytes("UTF-8"));

        // to sign
        StringBuffer stringBuffer = new StringBuffer();
        byte[] bytes = messageDigest.digest();
        for (byte aByte : bytes) {
            // Masks each byte to 0..255. Values below 0x10 get a leading "0", so every byte yields
            // two hex digits (0x0a gives "0a") and the sign is 32 characters.
            int unsignedByte = aByte & 0XFF;
            if (unsignedByte < 0x10) {
                stringBuffer.append("0");
            }
            stringBuffer.append(Integer.toHexString(unsignedByte));
        }

        signedQuery.mSign = stringBuffer.toString().toLowerCase(Locale.US);

        return signedQuery;
    }

    /**
     * Turns URLEncoder output into percent-encoding with %20 for space and a literal "~", and
     * escapes the characters URLEncoder leaves bare. For example "a b*~" is encoded as "a+b*%7E"
     * and becomes "a%20b%2A~". "+" is rewritten first, because a literal "+" in the value was
     * already escaped as %2B.
     */
    private static String encodedFix(String encodedValue) {
        String fixedValue = encodedValue;
        fixedValue = fixedValue.replace("+", "%20");
        fixedValue = fixedValue.replace("*", "%2A");
        fixedValue = fixedValue.replace("%7E", "~");
        fixedValue = fixedValue.replace("!", "%21");
        fixedValue = fixedValue.replace("(", "%28");
        fixedValue = fixedValue.replace(")", "%29");
        fixedValue = fixedValue.replace("'", "%27");
        return fixedValue;
    }

    /**
     * An empty gourl is replaced by a fixed default page. The URI carries the stored token plus
     * user level and device id.
     */
    public static Uri buildSSOUri(@NonNull Context context, @Nullable String gourl) {
        if (null == context)
            throw new NullPointerException("context cannot be null");

        if (TextUtils.isEmpty(gourl))
            gourl = "http://www.bilibili.com";

        BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://api.bilibili.com").path("login/sso");
        uriBuilder.setCurrentToken(context);
        uriBuilder.appendQueryParameter("gourl", gourl);
        return uriBuilder.build();
    }

    /**
     * Uses only the given token's access key, so no user level or hardware id is added.
     */
    public static Uri buildSSOUri(@NonNull BLAToken token, @Nullable String gourl) {
        if (TextUtils.isEmpty(gourl))
            gourl = "http://www.bilibili.com";

        BLAUriBuilder uriBuilder = BLAUriBuilder.parse("https://api.bilibili.com").path("login/sso");
        uriBuilder.setToken(token);
        uriBuilder.appendQueryParameter("gourl", gourl);
        return uriBuilder.build();
    }
}
