/*
 * Node of the category tree: fixed identity and display fields, a mutable name, and lazily created
 * child collections. Visible children are kept in three parallel collections (a tid-keyed sparse
 * array, an ordered tid list and an ordered meta list), while hidden children go only to a
 * separate list. The addChild overloads fill in defaults and derive level and parent from this
 * node, and registerTo flattens the subtree into a tid map.
 */
package tv.danmaku.bili.api.category;

import android.util.SparseArray;

import java.util.ArrayList;

import tv.danmaku.android.util.Assure;

public class CategoryMeta {
    public final int mTid;

    public final int mParentTid;
    public final int mLevel;
    public final int mNameResId;
    public final boolean mVisible;
    public final int mHomePageDrawableResId;
    public final boolean mNeedNavigation;
    public String mNameString;

    public CategoryMeta(
            int tid, int parentTid, int level, int nameResId, String nameString,
            boolean visible, int homePageDrawableResId, boolean needNavigation) {
        mTid = tid;
        mParentTid = parentTid;
        mLevel = level;

        mNameResId = nameResId;
        mNameString = nameString;

        mVisible = visible;
        mHomePageDrawableResId = homePageDrawableResId;
        mNeedNavigation = needNavigation;
    }
    /**
     * Pre-order walk: registers this node, then visible children in insertion order, then hidden
     * ones. Assure.checkTrue is given the condition that the tid is not yet in the registry, which
     * a tid repeated anywhere in the subtree would fail.
     */
    public final void registerTo(SparseArray<CategoryMeta> registry){
        Assure.checkTrue(registry.get(mTid) == null);
        registry.put(mTid, this);
        SparseArray<CategoryMeta> children = getChildren();

        for(Integer childTid : getChildrenIdArray()) {
            CategoryMeta childMeta = children.get(childTid);
            if (childMeta != null) {
                childMeta.registerTo(registry);
            }
         }

        if(mHiddenChildrenArray != null){
            for(CategoryMeta childMeta : mHiddenChildrenArray){
                childMeta.registerTo(registry);
            }
        }
    }

    private SparseArray<CategoryMeta> mChildren;
    private ArrayList<Integer> mChildrenIdArray;
    private ArrayList<CategoryMeta> mChildrenArray;
    private ArrayList<CategoryMeta> mHiddenChildrenArray;

    public final void addChild(CategoryMeta child) {
        // The child must name this node as its parent, which the overloads below ensure; only the
        // visible branch also checks that the tid is new among visible children, so hidden
        // children are not checked for duplicates.
        Assure.checkTrue(child.mParentTid == this.mTid);
        if(child.mVisible) {
            SparseArray<CategoryMeta> children = getChildren();
            ArrayList<Integer> idArray = getChildrenIdArray();
            ArrayList<CategoryMeta> childArray = getChildrenArray();

            Assure.checkTrue(children.get(child.mTid) == null);
            children.put(child.mTid, child);
            idArray.add(child.mTid);
            childArray.add(child);

        }else{
            ArrayList<CategoryMeta>  hiddenChildArray = getHiddenChildrenArray();
            hiddenChildArray.add(child);
        }
    }

    /**
     * Defaults cascade through the overloads: visible true, no home drawable (0), needNavigation
     * false.
     */
    public final CategoryMeta addChild(int tid, int nameResId, String nameString) {
        return addChild(tid, nameResId, nameString, true);
    }

    public final CategoryMeta addChild(
            int tid, int nameResId, String nameString, boolean visible) {
        return addChild(tid, nameResId, nameString, visible, 0);
    }

    public final CategoryMeta addChild(
            int tid, int nameResId, String nameString, boolean visible, int homeDrawableResId) {
        return addChild(tid, nameResId, nameString, visible, homeDrawableResId, false);
    }

    public final CategoryMeta addChild(
            int tid, int nameResId, String nameString, boolean visible, int homeDrawableResId,
            boolean needNavigation) {
        // Level is derived from this node, so children of the level-0 root are level 1.
        CategoryMeta child = new CategoryMeta(
                tid, mTid, mLevel + 1, nameResId, nameString, visible, homeDrawableResId,
                needNavigation);
        addChild(child);
        return child;
    }


    /**
     * The lazy creators are synchronized per node, but addChild and registerTo read and change the
     * collections without that lock.
     */
    public final synchronized SparseArray<CategoryMeta> getChildren() {
        if (mChildren == null) {
            mChildren = new SparseArray<CategoryMeta>();
        }
        return mChildren;
    }

    public final synchronized ArrayList<Integer> getChildrenIdArray() {
        if (mChildrenIdArray == null) {
            mChildrenIdArray = new ArrayList<Integer>();
        }
        return mChildrenIdArray;
    }

    public final synchronized ArrayList<CategoryMeta> getChildrenArray() {
        if (mChildrenArray == null) {
            mChildrenArray = new ArrayList<CategoryMeta>();
        }
        return mChildrenArray;
    }

    public final synchronized ArrayList<CategoryMeta> getHiddenChildrenArray() {
        if (mHiddenChildrenArray == null) {
            mHiddenChildrenArray = new ArrayList<>();
        }
        return mHiddenChildrenArray;
    }
}
