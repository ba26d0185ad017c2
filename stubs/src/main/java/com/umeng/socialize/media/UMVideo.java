/*
 * Stand-in for the share SDK's video link (Umeng social SDK, com.umeng.socialize.media.UMVideo),
 * which no registry serves: the page URL of a video with a title and a thumbnail.
 */
package com.umeng.socialize.media;

public class UMVideo implements UMediaObject {
    private final String mUrl;
    private String mTitle;
    private UMImage mThumb;

    public UMVideo(String url) {
        mUrl = url;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setThumb(UMImage thumb) {
        mThumb = thumb;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getShareText() {
        return null;
    }

    @Override
    public String getTargetUrl() {
        return mUrl;
    }
}
