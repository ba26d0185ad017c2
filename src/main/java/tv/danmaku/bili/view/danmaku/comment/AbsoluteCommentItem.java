/*
 * Parses a mode-7 body into fixed fields that the view reads when it lays out the comment. setBody
 * checks that the text is a JSON array and takes the text at index 4 through CommentItem.setBody,
 * which also counts its lines. It then fills the start position, the alpha range and the duration,
 * and fills rotation and motion only when enough elements are present. getView reuses a given view
 * or creates a new one, and either way refills it from this item.
 */
package tv.danmaku.bili.view.danmaku.comment;

import android.text.TextUtils;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;

import tv.danmaku.bili.view.danmaku.DanmakuConfig;
import tv.danmaku.bili.view.danmaku.DanmakuMeasure;
import tv.danmaku.bili.view.danmaku.DanmakuPlayer;

/**
 * Mode 7: a comment placed at absolute coordinates of the 539x385 danmaku space. Its body is a
 * JSON array: [fromX, fromY, "fromAlpha-toAlpha", durationSeconds, text, rotateZ, rotateY, toX,
 * toY, moveDurationMillis, moveDelayMillis]; the fields from rotateZ on are optional, and a
 * coordinate in 0..1 written with a decimal point is relative to the space.
 */
public class AbsoluteCommentItem extends CommentItem {
    /**
     * From the duration element in seconds, e.g. "4.5" gives 4500.
     */
    public long durationMillis;
    /**
     * Stays 0 unless an 11-element body gives a delay; the value is used as milliseconds, without
     * scaling.
     */
    public long moveDelayMillis;
    /**
     * Defaults to durationMillis, so a movement with no explicit time lasts as long as the
     * comment.
     */
    public long moveDurationMillis;
    /**
     * Both rotations are left at 0 when the body has fewer than 7 elements.
     */
    public int rotateAlongZ;
    public int rotateAlongY;
    /**
     * The "to" coordinates equal the "from" ones unless the motion elements are present, so by
     * default the comment stays where it is.
     */
    public int fromX;
    public int toX;
    public int fromY;
    public int toY;
    /**
     * Set whenever alpha is not a constant 1, including a constant 0.8 that never changes.
     */
    public boolean hasAlphaDelta;
    /**
     * The defaults of 1 mean fully opaque.
     */
    public float fromAlpha = 1.0f;
    public float toAlpha = 1.0f;

    @Override
    public int getCommentType() {
        return DanmakuConfig.COMMENT_TYPE_ABSOLUTE;
    }

    @Override
    public long getDuration() {
        return durationMillis;
    }

    @Override
    public CommentView getView(DanmakuPlayer parent, ViewGroup parentView, int viewPortWidth,
            int viewPortHeight, CommentView convertView) {
        // The caller must pass either null or an AbsoluteCommentView, because any other view type
        // fails this cast.
        AbsoluteCommentView view = (AbsoluteCommentView) convertView;
        if (view == null) {
            view = new AbsoluteCommentView(parentView.getContext());
        }
        view.inflateComment(parent, viewPortWidth, viewPortHeight, this);
        return view;
    }

    @Override
    public void setBody(String body) throws CommentParseException {
        // A cheap rejection before any JSON parsing, which also guards against null.
        if (body == null || !body.startsWith("[") || !body.endsWith("]")) {
            throw new CommentParseException("mode 7 body is not a JSON array");
        }
        try {
            JSONArray array = new JSONArray(body);
            // Indexes 0 to 4 are required, and the text must not be empty.
            if (array.length() < 5 || TextUtils.isEmpty(array.getString(4))) {
                throw new CommentParseException("mode 7 body too short");
            }
            // The line count comes from this text, not from the whole JSON body.
            super.setBody(array.getString(4));

            fromX = toX = parseCoordinate(array.getString(0), DanmakuMeasure.VIEW_WIDTH_IN_DMK);
            fromY = toY = parseCoordinate(array.getString(1), DanmakuMeasure.VIEW_HEIGHT_IN_DMK);

            // "1-0" gives from 1 and to 0, while "0.8" gives 0.8 for both. An empty first part
            // makes parseFloat throw, which is reported as a parse failure.
            String[] alphas = array.getString(2).split("-");
            fromAlpha = Float.parseFloat(alphas[0]);
            toAlpha = alphas.length > 1 ? Float.parseFloat(alphas[1]) : fromAlpha;
            hasAlphaDelta = fromAlpha != toAlpha || fromAlpha != 1.0f;

            durationMillis = (long) (Float.parseFloat(array.getString(3)) * 1000);
            moveDurationMillis = durationMillis;
            moveDelayMillis = 0;

            // A body of 7 to 10 elements rotates without moving. Each angle is truncated, so
            // "45.9" gives 45.
            if (array.length() >= 7) {
                rotateAlongZ = (int) Float.parseFloat(array.getString(5));
                rotateAlongY = (int) Float.parseFloat(array.getString(6));
            }
            if (array.length() >= 11) {
                toX = parseCoordinate(array.getString(7), DanmakuMeasure.VIEW_WIDTH_IN_DMK);
                toY = parseCoordinate(array.getString(8), DanmakuMeasure.VIEW_HEIGHT_IN_DMK);
                // An empty string keeps the default set above instead of failing the whole parse.
                if (!TextUtils.isEmpty(array.getString(9))) {
                    moveDurationMillis = (long) Float.parseFloat(array.getString(9));
                }
                if (!TextUtils.isEmpty(array.getString(10))) {
                    moveDelayMillis = (long) Float.parseFloat(array.getString(10));
                }
            }
        } catch (JSONException e) {
            throw new CommentParseException(e);
        } catch (NumberFormatException e) {
            throw new CommentParseException(e);
        }
    }

    /**
     * A value is scaled only when it is written with a point and lies in 0..1. So "0.5" gives half
     * the range, "1.0" the full range, "1" one unit and "1.5" gives 1. The result is truncated
     * toward zero.
     */
    private static int parseCoordinate(String value, float range) {
        float v = Float.parseFloat(value);
        if (value.contains(".") && v >= 0 && v <= 1) {
            v *= range;
        }
        return (int) v;
    }
}
