/*
 * Runs the danmaku text bar over the player. show() stores the video context and play time, makes
 * the bar visible and raises the keyboard. The send button or an editor action leads to onSend,
 * which clears and closes the bar, posts a local comment built from the options strip to the UI
 * handler, and then sends the text over the network on a new thread. finishInput hides the bar and
 * tells the UI handler to resume playback when show() asked for it.
 */
package tv.danmaku.bili.activities.player.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import org.apache.http.HttpException;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.InputMethodManagerHelper;
import tv.danmaku.android.util.Assure;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.android.util.RandomHelper;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerMessages;
import tv.danmaku.bili.api.BiliApiDanmakuSender;
import tv.danmaku.bili.view.danmaku.DanmakuDocument;
import tv.danmaku.bili.view.danmaku.comment.CommentItem;

public class PlayerDanmakuInputViewHolder {

    private static final String TAG = PlayerDanmakuInputViewHolder.class.getSimpleName();
    private static final boolean ENABLE_VERBOSE = true;

    private ViewGroup mRootView;
    private EditText mDanmakuText;
    private View mSend;
    private View mClear;
    /**
     * Owns the options strip inside this bar; its getters supply the type, size and colour for
     * both the local comment and the network send.
     */
    private PlayerDanmakuInputOptionsViewHolder mInputOptionsViewHolder = new PlayerDanmakuInputOptionsViewHolder();
    private String mCid;
    private int mAVId;
    private int mPage;
    /**
     * Set by show(); finishInput asks the player to resume only when it is true.
     */
    private boolean mResumeAfterInput;
    private boolean mIsLivePlayingMode;

    // 在播放过程中暂停弹出，这里记录点击弹幕时暂停位置的播放时间
    private int mPlayTime;
    /**
     * Holds the wall-clock time when show() ran in live mode, or -1 otherwise; onSend adds the
     * typing time only when it is not -1.
     */
    private long mInputStartTime;

    /**
     * May be null: local display and the resume notice are then skipped, but the network send
     * still happens.
     */
    private Handler mUIHandler;
    /**
     * Created with the holder, so it posts to the looper of the constructing thread; it is used
     * only for the delayed keyboard request.
     */
    private Handler mHandler = new Handler();

    /**
     * Texts longer than this are still posted for local display but are never passed to the
     * sender.
     */
    private static final int MAX_DANMAKU_LENGTH = 100;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Context ctx = mRootView.getContext();
            if (ctx == null) {
                return;
            }

            int id = v.getId();
            // Clear empties the field and closes the bar without sending anything.
            if (id == R.id.clear) {
                mDanmakuText.setText("");
                finishInput();
            } else if (id == R.id.send) {
                onSend();
            }

        }

    };

    public void initView(ViewGroup rootView) {
        mRootView = rootView;
        mRootView.setVisibility(View.GONE);
        mDanmakuText = (EditText) mRootView.findViewById(R.id.input);
        mSend = mRootView.findViewById(R.id.send);
        mClear = mRootView.findViewById(R.id.clear);
        mSend.setOnClickListener(mOnClickListener);
        mClear.setOnClickListener(mOnClickListener);
        if (BuildHelper.isApi14_IceCreamSandwichOrLater()) {
            // Keeps the keyboard from switching to its full-screen extract editor, which in
            // landscape would cover the player.
            mDanmakuText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }

        mDanmakuText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Any of these four editor actions sends; other actions return false, so the
                // editor handles them as usual.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_SEND:
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_DONE:
                        onSend();
                        handled = true;
                        break;

                    default:
                        break;
                }
                return handled;
            }
        });

        mInputOptionsViewHolder.initView((ViewGroup) mRootView.findViewById(R.id.danmaku_input_options));
    }

    private void onSend() {
        Context ctx = mRootView.getContext();
        if (ctx == null) {
            return;
        }

        Assure.checkNotEmptyString(mCid);

        String text = mDanmakuText.getText().toString();
        // The field is emptied and the bar closed before the checks below, so even a dropped
        // message leaves the input cleared and the resume notice sent.
        mDanmakuText.setText("");
        finishInput();
        // A play time of zero or less drops the message.
        if (mPlayTime <= 0) {
            return;
        }

        // Line breaks are removed, and a text made only of them ends up empty and is dropped.
        text = text.replace("\r", "");
        text = text.replace("\n", "");
        if (TextUtils.isEmpty(text)) {
            return;
        }

        final String danmakuText = text;
        if (mUIHandler != null) {
            DebugLog.vfmt(TAG, "obtainDanmakuItem %d, %s", mPlayTime, ENABLE_VERBOSE);
            CommentItem commentItem = DanmakuDocument.obtainDanmakuItem(mInputOptionsViewHolder.getCheckedType(),
                    danmakuText, mPlayTime, mInputOptionsViewHolder.getCheckedTextSize(),
                    mInputOptionsViewHolder.getCheckedColor());
            commentItem.mSentFromMe = true;
            // In live mode the milliseconds since show() are added to the comment's time: if
            // mTimeMilli starts at 10000 and 3500 ms passed, it becomes 13500.
            if (mInputStartTime > -1) {
                commentItem.mTimeMilli += System.currentTimeMillis() - mInputStartTime;
            }
            if (commentItem != null) {
                // The item goes to the UI handler at once, before and independent of the network
                // send.
                Message msg = mUIHandler.obtainMessage(PlayerMessages.DANMAKU_APPEND_NEW, commentItem);
                mUIHandler.sendMessage(msg);
            }
        }

        if (text.length() > MAX_DANMAKU_LENGTH) {
            return;
        }

        final Context applicationContext = ctx.getApplicationContext();
        if (applicationContext == null) {
            return;
        }

        // The same random string is posted to the UI handler and passed to sendDanmaku, so both
        // receive one id for this message.
        final String rnd = String.valueOf(RandomHelper.getRandomInt());
        if (mUIHandler != null && !TextUtils.isEmpty(rnd)) {
            mUIHandler.obtainMessage(PlayerMessages.DANMAKU_APPEND_NEW_DMID_FROM_ME, rnd).sendToTarget();
        }

        // The network call runs on a new thread. It reads mPlayTime, mInputStartTime,
        // mIsLivePlayingMode, mCid and the option getters when it runs, not at the moment onSend
        // was called.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // 播放时间，ms
                    int playTime = mPlayTime;
                    if (mInputStartTime > -1) {
                        playTime = (int) (mPlayTime + (System.currentTimeMillis() - mInputStartTime));
                    }
                    if (mIsLivePlayingMode) { // 直播时设置为0
                        playTime = 0;
                    }
                    BiliApiDanmakuSender.sendDanmaku(applicationContext, mCid, String.valueOf(mAVId),
                            String.valueOf(mPage), mInputOptionsViewHolder.getCheckedTextSize(), danmakuText, playTime,
                            mInputOptionsViewHolder.getCheckedColor(), mInputOptionsViewHolder.getCheckedType(), rnd,
                            mIsLivePlayingMode);
                } catch (IOException e) {
                    // Failures are only logged: the locally posted comment stays and nothing is
                    // retried.
                    DebugLog.printStackTrace(e);
                } catch (HttpException e) {
                    DebugLog.printStackTrace(e);
                }
            }
        }).start();

    }

    /**
     * Called by both clear and send; it hides the bar first, then posts the resume notice.
     */
    public void finishInput() {
        hide();
        if (mResumeAfterInput && mUIHandler != null) {
            DebugLog.vfmt(TAG, "finish input danmaku", mPlayTime, ENABLE_VERBOSE);
            mUIHandler.sendEmptyMessage(PlayerMessages.DANMAKU_INPUT_FINISHED);
        }
    }

    public void setUIHandler(Handler handler) {
        mUIHandler = handler;
    }

    /**
     * @param cid
     *            current danmaku cid
     * @param avid
     *            current video id
     * @param page
     *            current page index
     * @param playTime
     *            current play time
     * @param resumeAfterInput
     *            is necessary to resume player after input
     * @param isLivePlayingMode
     *            is in live play mode
     */
    public void show(String cid, int avid, int page, int playTime, boolean resumeAfterInput, boolean isLivePlayingMode) {
        mCid = cid;

        mAVId = avid;
        mPage = page;
        // A page of zero or less is sent as page 1.
        if (mPage <= 0) {
            mPage = 1;
        }
        mPlayTime = playTime;
        mResumeAfterInput = resumeAfterInput;
        mIsLivePlayingMode = isLivePlayingMode;
        mInputStartTime = mIsLivePlayingMode ? System.currentTimeMillis() : -1;
        DebugLog.v(TAG, "resume after input " + resumeAfterInput);
        mRootView.setVisibility(View.VISIBLE);
        mDanmakuText.requestFocus();
        // The keyboard is requested 100 ms later, after the bar was made visible and given focus.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManagerHelper.showSoftInput(mRootView.getContext(), mDanmakuText, 0);
            }
        }, 100);

    }

    public void hide() {
        InputMethodManagerHelper.hideSoftInput(mRootView.getContext(), mDanmakuText, InputMethodManager.HIDE_NOT_ALWAYS);
        mDanmakuText.clearFocus();
        // Hidden as INVISIBLE here, while initView starts the bar as GONE; either way isShowing
        // returns false.
        mRootView.setVisibility(View.INVISIBLE);
    }

    public boolean isShowing() {
        // isShown also requires every ancestor to be visible, so this is false when a parent hides
        // the bar.
        return mRootView != null && mRootView.isShown();
    }

    public boolean isInputViewFocused() {
        return mDanmakuText != null && mDanmakuText.isFocused();
    }

}
