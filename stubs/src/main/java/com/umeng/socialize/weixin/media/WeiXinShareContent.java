/*
 * Stand-in for the share SDK's WeChat friends content (Umeng social SDK,
 * com.umeng.socialize.weixin.media.WeiXinShareContent), which no registry serves.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

public class WeiXinShareContent extends BaseShareContent {
    public WeiXinShareContent(UMImage image) {
        super(image);
    }
}
