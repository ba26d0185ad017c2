/*
 * Stand-in for the share SDK's QQ content (Umeng social SDK,
 * com.umeng.socialize.media.QQShareContent), which no registry serves.
 */
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
    public QQShareContent(UMImage image) {
        super(image);
    }
}
