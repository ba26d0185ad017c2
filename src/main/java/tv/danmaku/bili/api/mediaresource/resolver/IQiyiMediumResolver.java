/*
 * Sets up the iQiyi base resolver with type tag iqiyi_av3, a cap between the low and high
 * variants, and stream tag 2.
 */
package tv.danmaku.bili.api.mediaresource.resolver;

import tv.danmaku.bili.api.mediaresource.resolver.iqiyi.IQiyiBaseResolver;

public class IQiyiMediumResolver extends IQiyiBaseResolver {
    public static final String FROM = "iqiyi";
    public static final String TYPE_TAG = "iqiyi_av3";

    public IQiyiMediumResolver() {
        super(FROM, TYPE_TAG);
    }

    @Override
    protected long getMaxBitrate() {
        // 1 * 1024 * 1024 = 1048576, half of the high and any caps.
        return 1 * 1024 * 1024;
    }


    @Override
    protected String getIQiyiStreamTag() {
        return "2";
    }
}
