/*
 * Clickable text span for a live video tag: a tap opens LiveListActivity for the tag's name, and
 * the span draws in the paint's link colour with no background and no underline.
 */
package tv.danmaku.bili.activities.live;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import tv.danmaku.bili.api.BiliLiveVideoData;

public class LiveTagSpan extends ClickableSpan {

    BiliLiveVideoData.Tag   mTag;

    public LiveTagSpan(BiliLiveVideoData.Tag tag) {
        super();
        this.mTag = tag;
    }

    @Override
    public void onClick(View view) {
        Context ctx = view.getContext();
        // When the view has no context, the tap does nothing and no activity starts.
        if (ctx != null) {
            Intent intent = LiveListActivity.createIntent(ctx, mTag.mName);
            ctx.startActivity(intent);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.bgColor = 0;
        ds.setUnderlineText(false);
    }

}
