/*
 * An ordered queue of log lines that StageEventEcho fills and drains. Appending first removes any
 * unfinished line of the same Stage and then adds the new line at the tail. Finishing marks the
 * earliest unfinished line of a kind. Finished lines at the head can be popped into a permanent
 * log, while the rest are re-rendered on each redraw.
 */
package tv.danmaku.bili.activities.player.event;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * An ordered list of display lines. Every method locks on this object except
 * appendStageFinished(Stage, int).
 */
public class StageMessageBuilderQueue {
    private Context mAppContext;
    private LinkedList<StageMessageBuilder> mStageQueue = new LinkedList<>();

    public StageMessageBuilderQueue(Context context) {
        mAppContext = context.getApplicationContext();
    }

    public final synchronized void appendStage(Stage event, boolean finished, int messageResId) {
        appendStage(event, finished, mAppContext.getString(messageResId));
    }

    public final synchronized void appendStageFmt(Stage event, boolean finished, int messageFmtResId, Object... params) {
        String stageMsg = String.format(mAppContext.getString(messageFmtResId), params);
        appendStage(event, finished, stageMsg);
    }

    public final synchronized void appendStage(Stage event, boolean finished, String message) {
        // 移除没有完成的同类状态，保证 LoadDanmaku 等非 SimpleEvent 只会有一个，保证 check_ 这种类状态不会重复
        if (!mStageQueue.isEmpty()) {
            Iterator<StageMessageBuilder> iterator = mStageQueue.iterator();
            while (iterator.hasNext()) {
                StageMessageBuilder stage = iterator.next();
                if (!stage.mFinished && stage.mStage == event) {
                    iterator.remove();
                }
            }
        }

        // 添加新的事件
        mStageQueue.addLast(new StageMessageBuilder(event, finished, message));
    }

    public void appendStageFinished(Stage event, int messageResId) {
        appendStage(event, true, messageResId);
    }

    /**
     * The line is added unfinished and then finished at once, so its result is shown after an
     * ellipsis. The append has just removed older unfinished lines of this kind, so
     * setStageFinished hits the new line.
     */
    public final synchronized void appendStageFinished(Stage event, int messageResId, int resultResId) {
        appendStage(event, false, messageResId);
        setStageFinished(event, resultResId);
    }

    public final synchronized void setStageFinished(Stage event, int resultResId) {
        setStageFinished(event, mAppContext.getString(resultResId));
    }

    /**
     * Only the first unfinished line of this kind is changed; if none is found, nothing happens.
     */
    public final synchronized void setStageFinished(Stage event, String resultMessage) {
        for (StageMessageBuilder stage : mStageQueue) {
            if (!stage.mFinished && stage.mStage == event) {
                stage.mFinished = true;
                stage.mResultMessage = resultMessage;
                break;
            }
        }
    }

    /**
     * Unlike the pop below, this leaves the queue intact, so the same lines are rendered again on
     * the next call.
     */
    public final synchronized String buildQueuedEventMessages() {
        StringBuilder msgSB = new StringBuilder();
        for (StageMessageBuilder stage : mStageQueue) {
            stage.builStageMessage(mAppContext, msgSB);
        }

        String msg = msgSB.toString();
        return msg;
    }

    /**
     * Stops at the first unfinished line, even if finished lines follow it. On an empty queue the
     * builder comes back unchanged.
     */
    public final synchronized StringBuilder popBuildFinishedEventMessages(StringBuilder msgBuilder) {
        while (!mStageQueue.isEmpty()) {
            StageMessageBuilder info = mStageQueue.getFirst();
            if (!info.mFinished) {
                break;
            } else {
                mStageQueue.removeFirst();
                info.builStageMessage(mAppContext, msgBuilder);
            }
        }
        return msgBuilder;
    }

    public synchronized void clear() {
        mStageQueue.clear();
    }
}
