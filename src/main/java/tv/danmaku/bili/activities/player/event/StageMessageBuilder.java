/*
 * A single log line: a stage kind, its message and, once finished, an optional result text.
 */
package tv.danmaku.bili.activities.player.event;

import android.content.Context;
import android.text.TextUtils;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;

public class StageMessageBuilder {
    public Stage mStage;
    public boolean mFinished;
    public String mStageMessage;
    public String mResultMessage;

    public StageMessageBuilder(Stage stage, boolean finished, String info) {
        mStage = stage;
        mFinished = finished;
        mStageMessage = info;
    }

    /**
     * Appends the message, then an ellipsis while unfinished, or the ellipsis plus the result once
     * finished with a non-empty result. A finished line without a result shows only the message.
     * Every line ends with a newline.
     */
    public final StringBuilder builStageMessage(Context appContext, StringBuilder msgBuilder) {
        Assure.checkNotEmptyString(mStageMessage);
        msgBuilder.append(mStageMessage);
        if (!mFinished) {
            msgBuilder.append(appContext.getString(R.string.PlayerStageStatus_ellipsis));
        } else if (mFinished && !TextUtils.isEmpty(mResultMessage)) {
            msgBuilder.append(appContext.getString(R.string.PlayerStageStatus_ellipsis));
            msgBuilder.append(mResultMessage);
        }

        msgBuilder.append('\n');
        return msgBuilder;
    }

}
