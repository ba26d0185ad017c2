/*
 * Sets up the iQiyi base resolver with type tag iqiyi_av4, the largest cap among the iQiyi
 * resolvers here, and stream tag 4.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.resolver.iqiyi.IQiyiBaseResolver;

public class IQiyiHighResolver extends IQiyiBaseResolver {
    public static final String FROM = "iqiyi";
    public static final String TYPE_TAG = "iqiyi_av4";

    public IQiyiHighResolver() {
        super(FROM, TYPE_TAG);
    }

    @Override
    protected long getMaxBitrate() {
        // 2 * 1024 * 1024 = 2097152, twice the medium resolver's cap.
        return 2 * 1024 * 1024;
    }

    @Override
    protected String getIQiyiStreamTag() {
        return "4";
    }
}
