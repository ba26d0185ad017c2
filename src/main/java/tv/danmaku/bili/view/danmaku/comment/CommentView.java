/*
 * Base text view for one on-screen danmaku comment. inflateComment binds a CommentItem to a
 * possibly reused view: it sizes the text from the viewport height and the player params, applies
 * alpha and the chosen text style, and records the start time and duration. Subclasses then place
 * and move the view in startDanmakuAnimation. onDraw reads the style code again to pick a
 * stroke-then-fill pass, an offset projection pass or a plain draw. When the animation ends, the
 * view hides itself and posts COMMENT_FINISHED to the handler held by mWeakHandler, so that
 * handler must be set for the view to be reported back.
 */
package tv.danmaku.bili.view.danmaku.comment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import tv.danmaku.bili.R;
import tv.danmaku.bili.view.animation.pausable.Pausable;
import tv.danmaku.bili.view.danmaku.DanmakuAnimationTicker;
import tv.danmaku.bili.view.danmaku.DanmakuConfig;
import tv.danmaku.bili.view.danmaku.DanmakuLayout;
import tv.danmaku.bili.view.danmaku.DanmakuMessages;
import tv.danmaku.bili.view.danmaku.DanmakuPlayer;

public abstract class CommentView extends TextView {
    public static final String TAG = CommentView.class.getName();

    /**
     * Shared by every instance; each constructor resets its margins to zero before applying it.
     */
    protected static FrameLayout.LayoutParams DANMAKU_LAYOUT_PARAM
            = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

    private int mViewPortWidth;
    private int mViewPortHeight;
    private int mExpectedCommentHeight;
    protected long mDuration;
    public long mCommentTime;
    private Matrix mDmkMatrix;
    private int mDanmakuTextStyle;
    private int mTextColor;
    private int mShadowColor;
    private int mAlpha;
    /**
     * Set once measuring the text throws; until the next inflateComment, onMeasure then passes the
     * caller's specs through unchanged.
     */
    private boolean mMeasureFailed;

    /**
     * Holds the last started animation only when it implements Pausable, so pause and resume do
     * nothing for other animations.
     */
    public Pausable mPausableAnimation;
    /**
     * Weak, so a waiting view does not keep the handler alive; getHandler returns null once it has
     * been collected.
     */
    public WeakReference<Handler> mWeakHandler;

    public CommentView(Context context) {
        super(context);
        DANMAKU_LAYOUT_PARAM.setMargins(0, 0, 0, 0);
        mTextColor = Color.WHITE;
        mShadowColor = Color.BLACK;
        // -1 takes the same shadow-layer path as style 1 in inflateComment.
        mDanmakuTextStyle = -1;
        setLayoutParams(DANMAKU_LAYOUT_PARAM);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, 0, 0, 0);
        // Font padding is off so the drawn height follows the pixel text size set in
        // inflateComment.
        setIncludeFontPadding(false);
        setSaveEnabled(false);
        setHorizontallyScrolling(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    /**
     * Rebinds this view to item and must run before startDanmakuAnimation, which reads the
     * duration, start time and size set here. mMeasureFailed is cleared first so a recycled view
     * measures its new text normally.
     */
    public void inflateComment(DanmakuPlayer parent,
            int viewPortWidth, int viewPortHeight, CommentItem item) {
        mMeasureFailed = false;
        setVisibility(VISIBLE);
        setId(item.mDanmakuId);

        mViewPortWidth = viewPortWidth;
        mViewPortHeight = viewPortHeight;
        mCommentTime = item.mTimeMilli;
        // Total height for all lines. A text-size factor of exactly 0.9 leaves it unscaled; any
        // other factor multiplies it, e.g. 60 px with 1.2 gives 72.
        mExpectedCommentHeight =
                item.getExpectedViewHeight(viewPortHeight, DanmakuConfig.sLineHeightFactor);
        if (parent.mPlayerParams.mDanmakuTextSizeScaleFactor != 0.9F) {
            mExpectedCommentHeight *= parent.mPlayerParams.mDanmakuTextSizeScaleFactor;
        }
        mDuration = item.getDuration();
        // Only fly items get the duration factor; other items keep the duration their item
        // returns.
        if (item.isFlyItem() && parent.mPlayerParams.mDanmakuDurationFactor != 1.0F) {
            mDuration *= parent.mPlayerParams.mDanmakuDurationFactor;
        }

        int heightPerLine =
                item.getExpectedViewHeightPerLine(viewPortHeight, DanmakuConfig.sLineHeightFactor);
        // Each line splits into a gap and the text, e.g. heightPerLine 40 with a gap factor of
        // 0.25 gives a 10 px gap and a 30 px text size.
        int gapHeightPerLine = (int) (DanmakuConfig.GAP_HEIGHT_PER_LINE * heightPerLine);
        int textHeightPerLine = heightPerLine - gapHeightPerLine;
        if (parent.mPlayerParams.mDanmakuTextSizeScaleFactor != 0.9F) {
            textHeightPerLine *= parent.mPlayerParams.mDanmakuTextSizeScaleFactor;
        }

        // Adds heightPerLine pixels with a multiplier of 0, so line spacing is a fixed pixel
        // amount, not a share of the font height.
        setLineSpacing(heightPerLine, 0);
        if (item.mSentFromMe) {
            // 来源于本地用户，自己的弹幕加边框
            setBackgroundResource(R.drawable.bili_danmaku_boarder);
        } else {
            //其他的背景视图为透明状
            setBackgroundResource(getResources().getColor(android.R.color.transparent));
        }
        setText(item.getText());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeightPerLine);
        setLines(item.getLineCount());
        setHeight(mExpectedCommentHeight);
        mDanmakuTextStyle = parent.mPlayerParams.mDanmakuTextStyle;
        mTextColor = item.getViewTextColor();
        mShadowColor = item.getViewShadowColor();
        // Alpha replaces the top byte of both colors, e.g. mAlpha 0x80 turns white 0xFFFFFFFF into
        // 0x80FFFFFF. When the factor is 1.0, mAlpha keeps whatever value it already had.
        if (parent.mPlayerParams.mDanmakuAlphaFactor != 1.0F) {
            mAlpha = (int) (DanmakuConfig.ALPHA_VALUE_MAX * parent.mPlayerParams.mDanmakuAlphaFactor);
            mTextColor = ((mAlpha << 24) & 0xFF000000) | (mTextColor & 0x00FFFFFF);
            mShadowColor = ((mAlpha << 24) & 0xFF000000) | (mShadowColor & 0x00FFFFFF);

            TextPaint paint = getPaint();
            paint.setAlpha(mAlpha);
        }

        setTextColor(mTextColor);
        // Styles -1 and 1 draw a shadow layer. Style 2 only sets the stroke width, which onDraw's
        // stroke pass uses. Other styles set nothing here.
        switch (mDanmakuTextStyle) {
            case -1:
            case 1:
                // 阴影样式用 setShadowLayer 实现
                setShadowLayer(DanmakuConfig.sDanmakuStrokenWidthScaled, 0, 0, mShadowColor);
                break;

            case 2:
                TextPaint paint = getPaint();
                paint.setStrokeWidth(DanmakuConfig.sDanmakuStrokenWidthScaled);
                break;

            default:
                break;
        }
    }

    @Override
    public final Handler getHandler() {
        // Returns the handler from mWeakHandler, or null if none was set or it has been collected;
        // onAnimationEnd depends on this.
        return mWeakHandler == null ? null : mWeakHandler.get();
    }

    public boolean needInverseLayer() {
        return false;
    }

    public abstract int getCommentType();

    /**
     * Time until the comment is counted as having taken off. The base returns the whole duration;
     * fly views override it with a value based on their width.
     */
    public float getTakeOffDuration() {
        return mDuration;
    }

    /**
     * Start time plus take-off duration, in the same milliseconds as mCommentTime.
     */
    public final float getTakeOffTime() {
        return getStartTime() + getTakeOffDuration();
    }

    public final int getViewPortWidth() {
        return mViewPortWidth;
    }

    public final int getViewPortHeight() {
        return mViewPortHeight;
    }

    public final int getExpectedCommentHeight() {
        return mExpectedCommentHeight;
    }

    public final long getStartTime() {
        return mCommentTime;
    }

    public final long getEndTime() {
        // e.g. mCommentTime 5000 and mDuration 4000 end at 9000.
        return mCommentTime + mDuration;
    }

    public final long getDuration() {
        return mDuration;
    }

    public final void setDmkMatrix(Matrix matrix) {
        mDmkMatrix = matrix;
    }

    public final Matrix getDmkMatrix() {
        return mDmkMatrix;
    }

    @Override
    public void startAnimation(Animation animation) {
        // A null or non-Pausable animation clears the field, so a previous animation is never
        // paused by mistake.
        if (animation != null && animation instanceof Pausable) {
            mPausableAnimation = (Pausable) animation;
        } else {
            mPausableAnimation = null;
        }
        super.startAnimation(animation);
    }

    public final void pauseAnimation() {
        if (mPausableAnimation != null) {
            mPausableAnimation.pause();
        }
    }

    public void resumeAnimation() {
        if (mPausableAnimation != null) {
            mPausableAnimation.resume();
        }
    }

    public abstract void startDanmakuAnimation(DanmakuLayout rootView, DanmakuAnimationTicker ti);

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();

        // Hidden before reporting, so the finished view stops drawing while it waits to be
        // reclaimed.
        setVisibility(GONE);

        // Animation播完之后通知去reclaim
        Handler h = getHandler();
        if (h != null) {
            // The message carries this view as its object, so the receiver knows which view to
            // reclaim.
            Message msg = h.obtainMessage(DanmakuMessages.COMMENT_FINISHED, this);
            h.sendMessage(msg);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // After a failure, measure with the caller's original specs.
        if (mMeasureFailed) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Both sizes are passed as UNSPECIFIED, so the horizontally scrolling text can take
            // its natural width instead of being limited by the parent.
            int widthSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.UNSPECIFIED);
            int heightSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.UNSPECIFIED);
            try {
                super.onMeasure(widthSpec, heightSpec);
            } catch (StringIndexOutOfBoundsException e) {
                // 测量文本出错时清空文本，并用原始测量参数重新测量
                mMeasureFailed = true;
                // The text is cleared so the retry does not throw again, and the flag keeps later
                // measures off the UNSPECIFIED path.
                setText("");
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        switch (mDanmakuTextStyle) {
            // Draws twice: a stroke in the shadow color as an outline, then a fill in the text
            // color on top.
            case 2:
                TextPaint paint = getPaint();

                paint.setStyle(Paint.Style.STROKE);
                // Colors are switched between passes, and the text color is set back before
                // returning so later draws start from it.
                setTextColor(mShadowColor);
                super.onDraw(canvas);
                paint.setStyle(Paint.Style.FILL);
                setTextColor(mTextColor);
                super.onDraw(canvas);
                break;

            case 3:
                // 双层绘制投影
                TextPaint paint2 = getPaint();

                paint2.setStyle(Paint.Style.FILL);
                // Projection alpha is sProjectionAlpha scaled by mAlpha's share of the maximum, so
                // halving mAlpha halves the projection.
                paint2.setAlpha((int) (DanmakuConfig.sProjectionAlpha * ((float) mAlpha / DanmakuConfig.ALPHA_VALUE_MAX)));
                setTextColor(mShadowColor);
                // The offset sits inside save/restore so the second pass draws the text at its own
                // position.
                canvas.save();
                canvas.translate(DanmakuConfig.sProjectionOffsetX,
                        DanmakuConfig.sProjectionOffsetY);
                super.onDraw(canvas);
                paint2.setStyle(Paint.Style.FILL);
                paint2.setAlpha(mAlpha);
                setTextColor(mTextColor);
                canvas.restore();
                super.onDraw(canvas);
                break;

            default:
                super.onDraw(canvas);
                break;
        }
    }

    /**
     * Measures with no limit in either direction, so the measured width is the text's natural
     * width, which the fly views use for speed and take-off time.
     */
    public void measureUnspecified() {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }
}
