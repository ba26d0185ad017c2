/*
 * Stand-in for the share SDK's share controller (Umeng social SDK,
 * com.umeng.socialize.controller.UMSocialService), which no registry serves. It collects the text
 * and the objects to share; openShare hands them to Android's share chooser.
 */
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.media.UMediaObject;

public interface UMSocialService {
    void setShareContent(String shareContent);

    /** A later object of the same class replaces the earlier one. */
    void setShareMedia(UMediaObject media);

    /**
     * Starts Intent.ACTION_SEND (text/plain) through Intent.createChooser. The chooser title and
     * EXTRA_SUBJECT are the first title among the set objects (else the text); EXTRA_TEXT is the
     * share content (else the first object's text), followed by the link when it isn't in it yet.
     */
    void openShare(Activity activity, boolean forceShowPanel);
}
