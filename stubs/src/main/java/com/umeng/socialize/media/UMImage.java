/*
 * Stand-in for the share SDK's image (Umeng social SDK, com.umeng.socialize.media.UMImage), which
 * no registry serves: a remote image URL or a local image file.
 */
package com.umeng.socialize.media;

import java.io.File;

import android.content.Context;

public class UMImage implements UMediaObject {
    private final String mImageUrl;
    private final File mImageFile;

    public UMImage(Context context, String imageUrl) {
        mImageUrl = imageUrl;
        mImageFile = null;
    }

    public UMImage(Context context, File imageFile) {
        mImageUrl = null;
        mImageFile = imageFile;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getShareText() {
        return null;
    }

    /** The image's own address: its URL, or the file's path. */
    @Override
    public String getTargetUrl() {
        return mImageUrl != null ? mImageUrl : mImageFile != null ? mImageFile.getPath() : null;
    }
}
