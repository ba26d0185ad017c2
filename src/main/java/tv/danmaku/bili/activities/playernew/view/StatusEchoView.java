/*
 * TextView that shows the latest status text on one scrollable line and fades it out after a
 * delay. appendAndShow cancels any pending fade, records the text, makes the view visible and
 * schedules mFadeRunnable. On its first run, that runnable loads the fade-out animation; the
 * listener then makes the view invisible when the animation ends. When DebugLog.ENABLE_DEBUG is
 * true, the fade is skipped and the text stays on screen.
 */
package tv.danmaku.bili.activities.playernew.view;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;

/**
 * 状态回显工具界面
 */
public class StatusEchoView extends TextView {
    private final int mMaxTextLines = 1;
    private List<String> mTextList;
    protected Animation mAnimOut;

    public StatusEchoView(Context context) {
        super(context);
        init();
    }

    public StatusEchoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StatusEchoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSingleLine(false);
        setMaxLines(mMaxTextLines);
        setLines(1);
        setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    private void appendAndInvalidate(String text) {
        if (mTextList == null) {
            mTextList = new LinkedList<String>();
        }
        // The oldest entry is removed only when the size is above 1 before adding, so the list
        // holds at most 2 entries: sizes go 0, 1, 2, then 2 again. Only the newest text is
        // displayed.
        if (mTextList.size() > mMaxTextLines) {
            mTextList.remove(0);
        }
        mTextList.add(text);

        setText(text);
    }

    public void appendAndShow(String message, int fadeOutTime) {
        // A running fade and a pending fade are both cancelled, so a message that arrives mid-fade
        // is shown in full and gets its own full delay.
        clearAnimation();
        removeCallbacks(mFadeRunnable);
        appendAndInvalidate(message);
        setVisibility(VISIBLE);
        postDelayed(mFadeRunnable, fadeOutTime);
    }

    protected Animation.AnimationListener mAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(INVISIBLE);
        }
    };

    private Runnable mFadeRunnable = new Runnable() {
        public void run() {
            if (!DebugLog.ENABLE_DEBUG) {
                if (mAnimOut == null) {
                    mAnimOut = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_out);
                    mAnimOut.setAnimationListener(mAnimListener);
                }
                startAnimation(mAnimOut);
            }
        }
    };

    /**
     * Returns the live list, created on first use so it is never null.
     */
    public final List<String> getTextList() {
        if (mTextList == null) {
            mTextList = new LinkedList<String>();
        }
        return mTextList;
    }
}
