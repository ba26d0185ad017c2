/*
 * Sets up the iQiyi base resolver with type tag iqiyi_any, a bitrate cap and its own stream tag.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.resolver.iqiyi.IQiyiBaseResolver;

public class IQiyiAnyResolver extends IQiyiBaseResolver {
    public static final String FROM = "iqiyi";
    public static final String TYPE_TAG = "iqiyi_any";
    public static final String VSL_TAG = "iqiyi";

    public IQiyiAnyResolver() {
        super(FROM, TYPE_TAG);
    }

    @Override
    protected long getMaxBitrate() {
        // 2 * 1024 * 1024 = 2097152, the same cap IQiyiHighResolver returns.
        return 2 * 1024 * 1024;
    }

    @Override
    protected String getIQiyiStreamTag() {
        return "";
    }
}
