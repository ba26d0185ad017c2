/*
 * Stand-in for the share SDK's WeChat moments content (Umeng social SDK,
 * com.umeng.socialize.weixin.media.CircleShareContent), which no registry serves.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

public class CircleShareContent extends BaseShareContent {
    public CircleShareContent(UMImage image) {
        super(image);
    }
}
