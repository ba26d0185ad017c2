/*
 * Places comments by keeping one DanmakuLinearLayer per comment type, each as long as the viewport
 * height, plus a map of placed comments by id. add asks the type's layer for a free vertical band;
 * if none fits, it replaces that layer with an empty one and tries again. setViewPortSize must be
 * called with a positive size before add, and changing the size drops every layer.
 */
package tv.danmaku.bili.view.danmaku;

import java.util.HashMap;
import java.util.Iterator;

import tv.danmaku.android.util.IntRange;
import tv.danmaku.bili.view.danmaku.comment.CommentView;

public class DanmakuLayout {
    private static final String TAG = DanmakuLayout.class.getName();

    private HashMap<Integer, DanmakuLinearLayer> mLayerMap;
    private HashMap<Integer, CommentView> mViewSet;

    private int mViewPortWidth;
    private int mViewPortHeight;

    public DanmakuLayout() {
        mViewSet = new HashMap<Integer, CommentView>();
        mLayerMap = new HashMap<Integer, DanmakuLinearLayer>();
        mViewPortWidth = 0;
        mViewPortHeight = 0;
    }

    /**
     * Layers are sized from the old height, so a change to a positive size clears them. A zero or
     * negative size is stored without clearing.
     */
    public void setViewPortSize(int width, int height) {
        boolean need_clear = false;
        if (mViewPortWidth != width || mViewPortHeight != height) {
            if (width > 0 && height > 0) {
                need_clear = true;
            }
        }
        mViewPortWidth = width;
        mViewPortHeight = height;

        if (need_clear) {
            clear();
        }
    }

    public void clear() {
        mLayerMap.clear();
        mViewSet.clear();
    }

    public boolean hasComment(int danmakuId) {
        return mViewSet.containsKey(danmakuId);
    }

    public IntRange add(CommentView view) {
        assert (mViewPortWidth != 0);
        assert (mViewPortHeight != 0);

        IntRange result = null;
        DanmakuLinearLayer layerObj = getLayer(view);
        IntRange range = layerObj.add(view);
        if (range != null) {
            result = range;
            mViewSet.put(view.getId(), view);
        } else {
            // The new empty layer forgets earlier comments of this type, so they stay in mViewSet
            // but their bands may now be overlapped.
            layerObj = resetLayer(view);
            range = layerObj.add(view);
            if (range != null) {
                result = range;
                mViewSet.put(view.getId(), view);
            }
        }
        return result;
    }

    public void remove(CommentView view) {
        mViewSet.remove(view.getId());
        Iterator<DanmakuLinearLayer> li = mLayerMap.values().iterator();
        while (li.hasNext()) {
            DanmakuLinearLayer dll = li.next();
            dll.remove(view);
        }
    }

    public void removeTakedOffComments(int time) {
        Iterator<CommentView> views = mViewSet.values().iterator();

        while (views.hasNext()) {
            CommentView view = views.next();
            // A view goes once its take-off time has passed or if it starts more than 1000 after
            // time: with time 5000, a start of 6500 is dropped and 6000 is kept.
            if (view.getTakeOffTime() < time || time + 1000 < view.getStartTime()) {
                Iterator<DanmakuLinearLayer> li = mLayerMap.values().iterator();
                while (li.hasNext()) {
                    DanmakuLinearLayer dll = li.next();
                    dll.remove(view);
                }
                // Removing through the iterator keeps the walk over mViewSet valid.
                views.remove();
            }
        }
    }

    private DanmakuLinearLayer getLayer(CommentView view) {
        DanmakuLinearLayer layerObj = mLayerMap.get(view.getCommentType());
        if (layerObj == null) {
            layerObj = resetLayer(view);
        }
        return layerObj;
    }

    private DanmakuLinearLayer resetLayer(CommentView view) {
        DanmakuLinearLayer layerObj = new DanmakuLinearLayer(mViewPortHeight, view.needInverseLayer());
        mLayerMap.put(view.getCommentType(), layerObj);
        return layerObj;
    }
}
