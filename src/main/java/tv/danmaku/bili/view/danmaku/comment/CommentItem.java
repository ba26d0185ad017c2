/*
 * Holds the parsed fields of one danmaku. String setters parse the raw attributes, and colour,
 * guest status and view height are then derived from those fields. Subclasses provide the type,
 * the lifetime and the view. setBody stores the text and its line count, which
 * getExpectedViewHeight multiplies by the per-line height.
 */
package tv.danmaku.bili.view.danmaku.comment;

import android.view.ViewGroup;

import tv.danmaku.bili.view.danmaku.DanmakuConfig;
import tv.danmaku.bili.view.danmaku.DanmakuPlayer;

/**
 * One danmaku: time, text, size, colour and who sent it. Subclasses give the type, the duration
 * and the view that shows it.
 */
public abstract class CommentItem {
    /**
     * In milliseconds; setTimeInSeconds("12.345") gives 12345, with any fraction of a millisecond
     * truncated.
     */
    public long mTimeMilli;
    public String mText;
    public int mDanmakuId;
    public String mPublisherId;
    public String mRemoteDmId;
    public boolean mSentFromMe;

    protected int mTextSize = DanmakuConfig.TEXT_SIZE_MEDIUM;
    protected int mTextColor = DanmakuConfig.COLOR_DEFAULT;
    /**
     * Kept in step with mText by setBody and never below 1.
     */
    private int mLineCount = 1;

    public CommentItem() {
    }

    public abstract int getCommentType();

    public abstract long getDuration();

    public abstract CommentView getView(DanmakuPlayer parent, ViewGroup parentView,
            int viewPortWidth, int viewPortHeight, CommentView convertView);

    public boolean isValid() {
        return true;
    }

    public boolean isColorful() {
        // Compares only the RGB bits, so alpha never makes an item count as colourful.
        return (mTextColor & 0x00FFFFFF) != (DanmakuConfig.COLOR_DEFAULT & 0x00FFFFFF);
    }

    public boolean isGuestItem() {
        // A null publisher id never matches, so an item with no publisher is not a guest item.
        return String.valueOf(DanmakuConfig.DEFULAT_GUEST_ID).equals(mPublisherId);
    }

    public boolean isFlyItem() {
        return this instanceof FlyCommentItem;
    }

    public String getText() {
        return mText;
    }

    public int getLineCount() {
        return mLineCount;
    }

    public int getViewTextColor() {
        // The stored colour has no alpha, so this forces it fully opaque.
        return 0xFF000000 | mTextColor;
    }

    public int getViewShadowColor() {
        // A black text gets a white outline so that it stays readable.
        return (mTextColor & 0x00FFFFFF) == 0 ? 0xFFFFFFFF : DanmakuConfig.SHADOW_COLOR_DEFAULT;
    }

    /**
     * factor is 1 / (large characters per column * 38): a size-36 line takes about one column
     * share of the viewport height.
     */
    public int getExpectedViewHeightPerLine(int viewPortHeight, float factor) {
        // With a viewport of 720, size 25 and factor 1/(10*38), the result is 720*25/380 = 47.37,
        // truncated to 47.
        return (int) (viewPortHeight * mTextSize * factor);
    }

    public int getExpectedViewHeight(int viewPortHeight, float factor) {
        // Two lines of that example give 94.
        return getExpectedViewHeightPerLine(viewPortHeight, factor) * getLineCount();
    }

    public void setTimeInSeconds(String seconds) throws NumberFormatException {
        mTimeMilli = (long) (Double.parseDouble(seconds) * 1000);
    }

    public void setTimeInMilliSeconds(int milliSeconds) {
        mTimeMilli = milliSeconds;
    }

    public void setBody(String body) throws CommentParseException {
        if (body == null) {
            throw new CommentParseException("null body");
        }
        mText = body;
        // Counts '\n' plus one, so "a\nb" gives 2 and a trailing newline adds an empty line.
        int lines = 1;
        for (int i = 0; i < body.length(); ++i) {
            if (body.charAt(i) == '\n') {
                lines++;
            }
        }
        mLineCount = lines;
    }

    public void setSize(String size) throws NumberFormatException {
        setSize(Integer.parseInt(size));
    }

    public void setSize(int size) {
        mTextSize = size;
    }

    /**
     * The colour is a decimal RGB number, e.g. "16777215" for white.
     */
    public void setTextColor(String color) throws NumberFormatException {
        // Parsed as a long so that text above Integer.MAX_VALUE still parses. The cast keeps the
        // low 32 bits, and the mask below then drops alpha.
        setTextColor((int) Long.parseLong(color));
    }

    public void setTextColor(int color) {
        // Stored without alpha, which the colour checks and getViewTextColor rely on.
        mTextColor = color & 0x00FFFFFF;
    }

    public void setDmId(String dmId) {
        mRemoteDmId = dmId;
    }

    public void setPublisherId(String publisherId) {
        mPublisherId = publisherId;
    }
}
