/*
 * Stand-in for the share SDK's Weibo content (Umeng social SDK,
 * com.umeng.socialize.media.SinaShareContent), which no registry serves.
 */
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
    public SinaShareContent(UMVideo video) {
        super(video);
    }

    public SinaShareContent(UMImage image) {
        super(image);
    }
}
