/*
 * Stand-in for the share SDK's per-platform content base (Umeng social SDK), which no registry
 * serves: a title, a text, a link and the image or video shown with them.
 */
package com.umeng.socialize.media;

public abstract class BaseShareContent implements UMediaObject {
    private final UMediaObject mMedia;
    private String mTitle;
    private String mShareContent;
    private String mTargetUrl;

    protected BaseShareContent(UMediaObject media) {
        mMedia = media;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setShareContent(String shareContent) {
        mShareContent = shareContent;
    }

    public void setTargetUrl(String targetUrl) {
        mTargetUrl = targetUrl;
    }

    @Override
    public String getTitle() {
        return mTitle != null ? mTitle : mMedia != null ? mMedia.getTitle() : null;
    }

    @Override
    public String getShareText() {
        return mShareContent;
    }

    /** The link set here, else a video's page URL. */
    @Override
    public String getTargetUrl() {
        if (mTargetUrl != null)
            return mTargetUrl;
        return mMedia instanceof UMVideo ? mMedia.getTargetUrl() : null;
    }
}
