/*
 * Resolves a QQ video to one playable URL from three sources: an asynchronous QQResolveApi lookup,
 * the base class's resolve, and a synchronous vsrc lookup. A non-empty asynchronous result wins.
 * Otherwise the host of the base URL decides between the base URL and the vsrc URL. The choice is
 * written into the base result's PlayIndex, and a local FLV proxy is set for most hosts.
 */
package tv.danmaku.bili.api.mediaresource.resolver.qq;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.api.mediaresource.MediaOptions;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.api.mediaresource.resolver.bili.BaseBiliAnyResolver;
import tv.danmaku.bili.utils.UriHelper;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;

public class QQAnyResolver extends BaseBiliAnyResolver {
	public static final String FROM = "qq";
	public static final String TYPE_TAG = "any";
	public static final String VSL_TAG = "vsl";

	public static final String QQ_RESOLVE_UA = "AppleCoreMedia/1.0.0.11A501 (iPhone; U; CPU OS 7_0_2 like Mac OS X; zh_cn)";

	public QQAnyResolver(MediaOptions.Quality quality) {
		super(FROM, TYPE_TAG, VSL_TAG, quality);
	}

	private static final String TAG = "QQAnyResolver";
	
	@Override
	public MediaResource resolve(Context context, ResolveParams aParams)
			throws ResolveException {
		// Started before super.resolve so the lookup runs alongside it; get() below waits only for
		// what is left.
		FutureTask<String> qqResolveTask = QQResolveApi.executeResolveAsync(context, aParams.mVid, QQ_RESOLVE_UA);
		MediaResource resource = super.resolve(context, aParams);
		PlayIndex playIndex = resource.mPlayIndex;
		// The base resolve's index MRL is dropped; the chosen URL goes into mNormalMrl below.
		playIndex.mIndexMrl = null;

		String biliResolvedUrl = playIndex.getFirstSegmentUrl();

		String qqResolveUrl = null;
		try {
			// If the task fails or is cancelled, qqResolveUrl stays null and the
			// bili/vsrc choice below is used.
			qqResolveUrl = qqResolveTask.get();
		} catch (CancellationException e) {
		} catch (InterruptedException e) {
			// get() clears the interrupt flag when it throws, so it is set again before the
			// resolve is aborted.
			Thread.currentThread().interrupt();
			throw new ResolveException("interrupted");
		} catch (ExecutionException e) {
		}
		// Fetched even when the async lookup succeeded; it feeds the host check and the last
		// fallback.
		String vsrcResolveUrl = QQResolveApi.resolveAsVSrc(context, aParams.mVid);
		
		String resolvedUrl = null;
		if(!TextUtils.isEmpty(qqResolveUrl)) {
			// 若qq解析接口成功, 则使用
			DebugLog.ifmt(TAG, "QQ: ===== using qq resolve");
			resolvedUrl = qqResolveUrl;
		} else {
			// 若qq解析接口失败
			if(!TextUtils.isEmpty(biliResolvedUrl)) {
				// 查看bili接口是否成功, 如果成功, 则根据解析出的URL选择bili或vsrc的
				Uri uri = Uri.parse(biliResolvedUrl);
				String host = uri.getHost();
				// The host check runs only when the vsrc URL is non-empty. Example: async result
				// empty, base URL on vhot2.qqvideo.tc.qq.com and a non-empty vsrc URL gives the
				// vsrc URL; any other host keeps the base URL.
				if(!TextUtils.isEmpty(host) && !TextUtils.isEmpty(vsrcResolveUrl)) {
					if(host.equalsIgnoreCase("video.dispatch.tc.qq.com")) {
						DebugLog.ifmt(TAG, "QQ: ===== using dispatch resolve for %s", host);
						resolvedUrl = biliResolvedUrl;
					} else if(host.equalsIgnoreCase("vhot2.qqvideo.tc.qq.com")) {
						DebugLog.ifmt(TAG, "QQ: ===== using vsrc resolve for %s", host);
						resolvedUrl = vsrcResolveUrl;
					} else {
						// 非以上两种情况, 使用bili的
						DebugLog.ifmt(TAG, "QQ: ===== using bili api resolve for %s", host);
						resolvedUrl = biliResolvedUrl;
					}
				}
			}
			// The vsrc URL is taken only when the base URL is empty, and it may itself be empty,
			// which leads to the throw below.
			if(TextUtils.isEmpty(resolvedUrl)) {
				// 如果前面都没选中, 则选择bili或vsrc的
				if(!TextUtils.isEmpty(biliResolvedUrl)) {
					DebugLog.ifmt(TAG, "QQ: ===== using bili resolve");
					resolvedUrl = biliResolvedUrl;
				} else {
					DebugLog.ifmt(TAG, "QQ: ===== using vsrc resolve");
					resolvedUrl = vsrcResolveUrl;
				}
			}
		}
		
		if(TextUtils.isEmpty(resolvedUrl)) {
			throw new ResolveException("invalid resolved url");
		}
		
		// Only these two hosts skip the proxy; every other chosen URL, including an async result,
		// gets LOCAL_PROXY_TYPE__QQ_FLV.
		boolean needLocalProxy = true;
		if(UriHelper.isHostEqualIgnoreCase(resolvedUrl, "video.dispatch.tc.qq.com")) {
			needLocalProxy = false;
		} else if(UriHelper.isHostEqualIgnoreCase(resolvedUrl, "vsrc.store.qq.com")) {
			needLocalProxy = false;
		}

		playIndex.mNormalMrl = resolvedUrl;
		playIndex.mUserAgent = QQ_RESOLVE_UA;
		if(needLocalProxy) {
			playIndex.mLocalProxyType = PlayIndex.LOCAL_PROXY_TYPE__QQ_FLV;
		}
		return resource;
	}
}
