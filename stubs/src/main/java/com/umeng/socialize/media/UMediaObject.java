/*
 * Stand-in for the share SDK's shareable-object type (Umeng social SDK,
 * com.umeng.socialize.media.UMediaObject), which no registry serves. The getters are what the
 * stand-in share service reads to fill Android's share chooser; each may be null.
 */
package com.umeng.socialize.media;

public interface UMediaObject {
    String getTitle();

    String getShareText();

    String getTargetUrl();
}
