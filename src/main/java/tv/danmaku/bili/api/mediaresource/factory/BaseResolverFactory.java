/*
 * Turns a playback quality into a resolver through two maps kept per source name: one from quality
 * to type tag, one from type tag to resolver. register fills both in one call, so subclasses call
 * it in their constructors before any lookup. getTypeTag picks High or Low from the player
 * strategy, and the getResolverBy methods read the maps.
 */
package tv.danmaku.bili.api.mediaresource.factory;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.PlayerStrategy;
import tv.danmaku.bili.api.mediaresource.MediaOptions.Quality;
import tv.danmaku.bili.api.mediaresource.resolver.BaseTypedResolver;

public class BaseResolverFactory {
    private String mFrom;
    /**
     * Keys are trimmed, lower-cased type tags, and a later register with the same tag replaces the
     * earlier resolver.
     */
    private HashMap<String, BaseTypedResolver> mTypedResolverRegistery = new HashMap<>();
    /**
     * Each quality holds one tag, so registering a quality again overwrites its tag, while the old
     * tag's resolver stays in the tag map.
     */
    private HashMap<Quality, String> mTypeOptionRegistery = new HashMap<>();

    public BaseResolverFactory(String from) {
        setFrom(from);
    }

    public void setFrom(String from) {
        this.mFrom = from;
    }

    public String getSimpleName() {
        return this.mFrom + "";
    }

    public final String getResolverKey() {
        return this.mFrom;
    }

    public final String getFrom() {
        return this.mFrom;
    }

    public final String getTypeTag(PlayerParams playerParams) {
        return PlayerStrategy.isMediaSourceHighQuality(playerParams) ? getTypeTagByQuality(Quality.High) : getTypeTagByQuality(Quality.Low);
    }

    public static String trimTypeTag(String typeTag) {
        // Null passes through unchanged. Locale.US keeps lower-casing the same on every device
        // locale, so " MP4 " becomes "mp4".
        return typeTag != null ? typeTag.trim().toLowerCase(Locale.US) : typeTag;
    }

    public String getTypeTagByQuality(Quality quality) {
        return this.mTypeOptionRegistery.get(quality);
    }

    public BaseTypedResolver getResolverByTypeTag(String typeTag) {
        return this.mTypedResolverRegistery.get(trimTypeTag(typeTag));
    }

    public final BaseTypedResolver getResolverByQuality(Quality quality) {
        String typeTag = getTypeTagByQuality(quality);
        // Tags in this map were trimmed at register time, so no second trim is needed here. A
        // quality that was never registered gives null.
        return TextUtils.isEmpty(typeTag) ? null : this.mTypedResolverRegistery.get(typeTag);
    }

    public final void register(Quality quality, BaseTypedResolver resolver) {
        String typeTag = trimTypeTag(resolver.getTypeTag());
        this.mTypedResolverRegistery.put(typeTag, resolver);
        this.mTypeOptionRegistery.put(quality, typeTag);
    }
}
