/*
 * Chooses and runs the resolver that turns a video's source ("from") and type tag into a
 * MediaResource, and offers helpers for downloaded copies and play-index resolvers. Source
 * factories live in a static map keyed by the trimmed, lower-cased source name, which the static
 * block fills once. Lookups of unregistered names fall back to a shared unknown-source factory.
 * When no type tag is expected, the tag is a Lua one, or no factory or resolver turns up, a Lua
 * catch-all resolver is used instead. Online resolution can be retried, while downloaded media is
 * searched across the sorted download environments.
 */
package tv.danmaku.bili.api.mediaresource;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.api.BiliVideoPageData;
import tv.danmaku.bili.api.mediaresource.factory.AliasResolverFactory;
import tv.danmaku.bili.api.mediaresource.factory.BaseResolverFactory;
import tv.danmaku.bili.api.mediaresource.factory.IQiyiResolverFactory;
import tv.danmaku.bili.api.mediaresource.factory.LetvResolverFactory;
import tv.danmaku.bili.api.mediaresource.factory.LinkResolverFactory;
import tv.danmaku.bili.api.mediaresource.factory.LocalResolverFactory;
import tv.danmaku.bili.api.mediaresource.factory.QQResolverFactory;
import tv.danmaku.bili.api.mediaresource.factory.SinaResolverFactory;
import tv.danmaku.bili.api.mediaresource.factory.SohuResolverFactory;
import tv.danmaku.bili.api.mediaresource.factory.UnknownResolverFactory;
import tv.danmaku.bili.api.mediaresource.factory.YoukuResolverFactory;
import tv.danmaku.bili.api.mediaresource.resolver.BaseTypedResolver;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;
import tv.danmaku.bili.api.mediaresource.resolver.download.DownloadResolveApi;
import tv.danmaku.bili.api.mediaresource.resolver.lua.LuaAnyResolver;
import tv.danmaku.bili.api.mediaresource.resolver.lua.LuaResolveApi;
import tv.danmaku.bili.services.videodownload.VideoDownloadEntry;
import tv.danmaku.bili.services.videodownload.manager.VideoDownloadEnvironment;
import tv.danmaku.bili.services.videodownload.manager.VideoDownloadEnvironmentManager;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.FromUnknownException;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;

public class MediaResourcesResolver {
    /**
     * 注册视频解析器工厂
     */
    public static void registerVideoResolvers(BaseResolverFactory factory) {
        // Keys by trimFrom of the factory's source, so a later factory for the same name replaces
        // the earlier one.
        sFactoryMap.put(trimFrom(factory.getFrom()), factory);
    }

    /**
     * Makes retryCount - 1 attempts that swallow errors, then one last attempt that may throw if
     * nothing playable came back. For example, retryCount 3 gives two quiet tries and, if the
     * result is null or not playable, a third try that propagates ResolveException. A playable
     * result from the quiet tries is returned without the last attempt.
     */
    public static MediaResource resolve(Context context, ResolveParams params, int retryCount) throws ResolveException {
        MediaResource mediaResource = resolveNoThrow(context, params, retryCount - 1);
        if (mediaResource == null || !mediaResource.isPlayable()) {
            mediaResource = resolve(context, params);
        }

        return mediaResource;
    }

    /**
     * 解析视频加载地址的方法
     * @param context android上下文
     * @param p video param.
     * @return MediaResource拿到的资源, 可空
     * @throws ResolveException 解析失败
     */
    public static MediaResource resolve(Context context, ResolveParams p) throws ResolveException {
        MediaResource.Resolver resolver = obtainMediaResourceResolver(context, p);
        // Any failure from the chosen resolver propagates as ResolveException.
        MediaResource result = resolver.resolve(context, p);
        return result;
    }
    
    public static MediaResource.Resolver obtainMediaResourceResolver(Context context, ResolveParams p) throws FromUnknownException {
        Assure.checkNotEmptyString(p.mFrom);

        // 未知typetag则使用通配的Lua
        if (TextUtils.isEmpty(p.mExpectedTypeTag) ||
                LuaResolveApi.isLuaTypeTag(p.mExpectedTypeTag)) {
            return new LuaAnyResolver();
        }

        MediaResource.Resolver resolver = null;
        try {
            String trueFrom = p.mFrom;
            // Aliased sources go to the alias factory, except "qq" (compared case-insensitively),
            // which keeps its own factory.
            if (p.mHasAlias && !trueFrom.equalsIgnoreCase("qq")) {
                trueFrom = "alias";
            }

            BaseResolverFactory resolverFactory = getResolverFactory(context, trueFrom);
            if (resolverFactory == null) {
                // Reports the unsupported source with the video's avid before falling back.
                UMeng.feedEvent_UnsupportFrom(context, p.mAvid, trueFrom);
                throw new FromUnknownException();
            }

            // PlayerStrategy picks the quality for these params, the factory maps it to one of its
            // type tags, and that tag picks the resolver.
            String typeTag = resolverFactory.getTypeTagByQuality(PlayerStrategy.getResolverQuality(p));
            resolver = resolverFactory.getResolverByTypeTag(typeTag);
            if (resolver == null) {
                throw new FromUnknownException();
            }
        } catch (FromUnknownException e) {
            // Unknown sources and missing resolvers both end here, so this method returns
            // LuaAnyResolver instead of throwing for them.
            resolver = new LuaAnyResolver();
        }
        return resolver;
    }

    private static MediaResource resolveNoThrow(Context context, ResolveParams params, int retryCount) {
        MediaResource mediaResource = null;

        // Stops at the first attempt that returns without throwing, even if it returned null; a
        // retryCount of 0 or less makes no attempt and yields null.
        for (int i = 0; i < retryCount; ++i) {
            try {
                mediaResource = resolve(context, params);
                break;
            } catch (ResolveException e) {
                DebugLog.printStackTrace(e);
            }
        }

        return mediaResource;
    }
    
    public static MediaResource resolveDownloaded(Context context, PlayerParams params) {
        ResolveParams resolveParams = params.obtainResolveParams();
        return resolveDownloaded(
                context,
                resolveParams.mFrom,
                resolveParams.mAvid,
                resolveParams.mPage,
                resolveParams.mCid);
    }

    public static MediaResource resolveDownloaded(Context context, String from, int aid, int page, String cid) {
        // Walks the environments in the order getCurrentSortedDownloadEnvironments gives; a null
        // array means no downloaded copy can be found.
        VideoDownloadEnvironment[] downloadEnvironments = VideoDownloadEnvironmentManager.getCurrentSortedDownloadEnvironments(context, false);
        if (downloadEnvironments == null) {
            return null;
        }

        for (VideoDownloadEnvironment env: downloadEnvironments) {
            // Sets the video id and page on each environment object itself before loading its
            // entry, so these fields stay changed after the call.
            env.mAvid = aid;
            env.mPage = page;
            VideoDownloadEntry entry = env.loadEntryQuietly();
            if (entry == null || TextUtils.isEmpty(entry.mTypeTag)) {
                // Environments without an entry or type tag are skipped and the next one is tried.
                continue;
            }
            BiliVideoPageData pageData = entry.mPageData;
            if (pageData == null || !pageData.isValid()) {
                // Invalid page data ends the whole search with null, without trying later
                // environments.
                return null;
            }

            ArrayList<String> typeTags = env.findAllExistingTypeTags();
            // Removing and then inserting at index 0 puts the downloaded tag first without a
            // duplicate, e.g. ["a","b","c"] with entry tag "b" becomes ["b","a","c"].
            typeTags.remove(entry.mTypeTag);
            // 已下载的清晰度优先
            typeTags.add(0, entry.mTypeTag);
            for (String typeTag: typeTags) {
                try {
                    // Returns the first type tag that resolves; failures are logged and the next
                    // tag is tried.
                    return DownloadResolveApi.resolve(context, entry.mDownloadEnv, aid, page, from, typeTag);
                } catch (ResolveException e) {
                    DebugLog.printStackTrace(e);
                }
            }
        }

        return null;
    }
    
    public static BaseTypedResolver obtainTypedResolverByTypeTag(Context context, String from, String typeTag) throws FromUnknownException {
        BaseResolverFactory resolverFactory = getResolverFactory(context, from);
        if (resolverFactory == null) {
            // No video id is known here, so 0 is reported.
            UMeng.feedEvent_UnsupportFrom(context, 0, from);
            throw new FromUnknownException();
        }
        
        BaseTypedResolver resolver = resolverFactory.getResolverByTypeTag(typeTag);
        if (resolver == null) {
            // The message joins source and type tag with a dot.
            throw new FromUnknownException(from + "." + typeTag);
        }
        
        return resolver;
    }
    
    public static PlayIndex.Resolver obtainPlayIndexResolver(Context context, ResolveParams p, MediaResource mediaResource, PlayIndex playIndex) throws FromUnknownException {
        MediaResource.Resolver mrResolver = null;
        // Downloaded indexes get no MediaResource.Resolver, so the returned resolver serves the
        // given index as-is and never reloads it.
        if (!playIndex.mIsDownloaded) {
            mrResolver = obtainMediaResourceResolver(context, p);
        }

        MRPlayIndexResolver result = new MRPlayIndexResolver(
                mrResolver, p);
        
        // Seeding the index lets the first resolve reuse it unless it has already expired.
        result.setPlayIndex(playIndex);
        
        return result;
    }

    public static String trimFrom(String from) {
        // Trims and lower-cases with Locale.US so keys match regardless of case or padding, e.g. "
        // QQ " becomes "qq"; null passes through unchanged.
        return from != null ? from.trim().toLowerCase(Locale.US) : from;
    }

    public static BaseResolverFactory getResolverFactory(Context context, String from) {
        // Unregistered or null names get the shared unknown-source factory rather than null; the
        // context is not used.
        BaseResolverFactory factory = sFactoryMap.get(trimFrom(from));
        if (factory == null) {
            factory = sUnknownFactory;
        }

        return factory;
    }

    private static HashMap<String, BaseResolverFactory> sFactoryMap = new HashMap<String, BaseResolverFactory>();

    private static BaseResolverFactory sUnknownFactory = new UnknownResolverFactory();

    static {
        // Runs once at class load, filling the map before any lookup.
        registerVideoResolvers(new QQResolverFactory());
        registerVideoResolvers(new SinaResolverFactory());
        registerVideoResolvers(new YoukuResolverFactory());
        registerVideoResolvers(new LetvResolverFactory());
        registerVideoResolvers(new IQiyiResolverFactory());
        registerVideoResolvers(new LinkResolverFactory());
        registerVideoResolvers(new LocalResolverFactory());
        registerVideoResolvers(new AliasResolverFactory());
        registerVideoResolvers(new SohuResolverFactory());
    }
}
