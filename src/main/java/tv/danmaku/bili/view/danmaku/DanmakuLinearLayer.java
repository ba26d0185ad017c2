/*
 * Hands out non-overlapping bands along one axis of fixed length, tracked as set bits in a BitSet.
 * Each band is recorded per comment view by identity so that it can be freed. add does a first-fit
 * scan for a gap as tall as the view, and remove clears that view's bits. A reversed layer returns
 * bands mirrored from the far end but stores them unmirrored.
 */
package tv.danmaku.bili.view.danmaku;

import java.util.BitSet;
import java.util.IdentityHashMap;

import tv.danmaku.android.util.IntRange;
import tv.danmaku.bili.view.danmaku.comment.CommentView;

public final class DanmakuLinearLayer {

    private static final String TAG = DanmakuLinearLayer.class.getName();

    private BitSet mDanmakuSpace;
    private int mLayerLength;
    private boolean mReverse;
    private IdentityHashMap<CommentView, IntRange> mAllocatedRanges;

    public DanmakuLinearLayer(int layerLength) {
        mDanmakuSpace = new BitSet();
        mLayerLength = 0;
        mReverse = false;
        mAllocatedRanges = new IdentityHashMap<CommentView, IntRange>();
        mLayerLength = layerLength;
    }

    public DanmakuLinearLayer(int layerLength, boolean reverse) {
        mDanmakuSpace = new BitSet();
        mLayerLength = 0;
        mReverse = false;
        mAllocatedRanges = new IdentityHashMap<CommentView, IntRange>();
        mLayerLength = layerLength;
        mReverse = reverse;
    }

    public IntRange add(CommentView view) {

        IntRange result = null;
        int avaliableStart = 0;
        int avaliableEnd = 0;

        final int lineHeight = view.getExpectedCommentHeight();
        // Freeing the view's old band first lets a re-added view reuse its own space.
        remove(view);

        while (avaliableEnd <= mLayerLength) {
            avaliableStart = mDanmakuSpace.nextClearBit(avaliableEnd);
            if (-1 == avaliableStart) {
                avaliableStart = mDanmakuSpace.length();
                break;
            }

            // A view taller than the remaining room fits only when bit 0 is clear, and then it
            // asks for the whole layer. For example, height 150 on length 100 gets [0,100) if no
            // bit is set.
            if (avaliableStart + lineHeight > mLayerLength) {
                if (avaliableStart == 0) {
                    return allocRange(view, 0, mLayerLength, mReverse);
                }
                return null;
            }

            result = allocRange(view, avaliableStart, avaliableStart + lineHeight, mReverse);
            if (result != null) {
                return result;
            }

            // result == null
            avaliableEnd = mDanmakuSpace.nextSetBit(avaliableStart);
            if (-1 == avaliableEnd) {
                avaliableStart = mDanmakuSpace.length();
                break;
            }
        }

        if (avaliableStart + lineHeight <= mLayerLength) {
            result = null;
        } else {
            result = allocRange(view, avaliableStart, avaliableStart + lineHeight, mReverse);
        }

        return result;
    }

    public void remove(CommentView view) {
        IntRange range = mAllocatedRanges.remove(view);
        if (range != null) {
            freeRange(range.start, range.end);
        }
    }

    private IntRange allocRange(CommentView view, int start, int end, boolean reverse) {
        assert (start < end);
        assert (start >= 0);
        IntRange result = null;

        if (mDanmakuSpace.get(start, end).cardinality() != 0)
            return result;

        mDanmakuSpace.set(start, end);
        result = new IntRange(start, end);
        mAllocatedRanges.put(view, result);
        if (reverse) {
            // With length 100, band [20,45) is returned as [55,80). The map keeps [20,45) so that
            // freeRange clears the right bits.
            result = new IntRange(mLayerLength - result.end, mLayerLength - result.start);
        }

        return result;
    }

    private void freeRange(int start, int end) {
        assert (start < end);
        assert (start >= 0);
        mDanmakuSpace.clear(start, end);
    }

}
