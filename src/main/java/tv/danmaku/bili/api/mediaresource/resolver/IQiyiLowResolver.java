/*
 * Sets up the iQiyi base resolver with type tag iqiyi_av2, the smallest cap among the iQiyi
 * resolvers here, and stream tag 1.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.resolver.iqiyi.IQiyiBaseResolver;

public class IQiyiLowResolver extends IQiyiBaseResolver {
    public static final String FROM = "iqiyi";
    public static final String TYPE_TAG = "iqiyi_av2";

    public IQiyiLowResolver() {
        super(FROM, TYPE_TAG);
    }

    @Override
    protected long getMaxBitrate() {
        // 500 * 1024 = 512000, just under half the medium resolver's 1048576.
        return 500 * 1024;
    }

    @Override
    protected String getIQiyiStreamTag() {
        return "1";
    }
}
