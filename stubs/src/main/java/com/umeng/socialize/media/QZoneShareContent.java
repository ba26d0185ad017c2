/*
 * Stand-in for the share SDK's QZone content (Umeng social SDK,
 * com.umeng.socialize.media.QZoneShareContent), which no registry serves.
 */
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
    public QZoneShareContent(UMImage image) {
        super(image);
    }
}
