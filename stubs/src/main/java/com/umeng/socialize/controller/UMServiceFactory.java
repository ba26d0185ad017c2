/*
 * Stand-in for the share SDK's controller factory (Umeng social SDK,
 * com.umeng.socialize.controller.UMServiceFactory), which no registry serves. One controller per
 * descriptor, kept for the process.
 */
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.umeng.socialize.media.UMediaObject;

public class UMServiceFactory {
    private static final Map<String, UMSocialService> sServices = new HashMap<String, UMSocialService>();

    public static synchronized UMSocialService getUMSocialService(String descriptor) {
        UMSocialService service = sServices.get(descriptor);
        if (service == null) {
            service = new ChooserShareService();
            sServices.put(descriptor, service);
        }
        return service;
    }

    private static final class ChooserShareService implements UMSocialService {
        private String mShareContent;
        private final LinkedHashMap<Class<?>, UMediaObject> mMedia = new LinkedHashMap<Class<?>, UMediaObject>();

        @Override
        public synchronized void setShareContent(String shareContent) {
            mShareContent = shareContent;
        }

        @Override
        public synchronized void setShareMedia(UMediaObject media) {
            if (media != null)
                mMedia.put(media.getClass(), media);
        }

        /**
         * In this stub, forceShowPanel is ignored and sharing goes through Android's plain-text
         * send chooser built from the content, titles and link. The Umeng SDK opens its own share
         * panel listing social platforms instead.
         */
        @Override
        public void openShare(Activity activity, boolean forceShowPanel) {
            String title = null;
            String text;
            String link = null;
            synchronized (this) {
                text = mShareContent;
                for (UMediaObject media : mMedia.values()) {
                    if (title == null)
                        title = media.getTitle();
                    if (TextUtils.isEmpty(text))
                        text = media.getShareText();
                    if (link == null && !(media instanceof com.umeng.socialize.media.UMImage))
                        link = media.getTargetUrl();
                }
            }
            if (text == null)
                text = "";
            if (!TextUtils.isEmpty(link) && !text.contains(link))
                text = text.length() == 0 ? link : text + " " + link;
            if (TextUtils.isEmpty(title))
                title = text;

            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, title);
            send.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(send, title));
        }
    }
}
