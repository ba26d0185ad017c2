package tv.danmaku.bili.widget.fragments.builder;

import android.view.View;
import android.widget.AbsListView;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.widget.ListLoadingViewHolder;

/**
 * Base holder for the builders' views. The root must contain an AbsListView with id
 * android.R.id.list, which subclasses cast to their own list type.
 */
public abstract class AbsListViewHolder
{
    public AbsListView mAbsListView;

    public View mRootView;
    public View mHeaderView;
    public View mFooterView;
    public ListLoadingViewHolder mLoadingViewHolder;

    public AbsListViewHolder(View root)
    {
        Assure.checkNotNull(root);
        mRootView = root;
        mAbsListView = (AbsListView) root.findViewById(android.R.id.list);
        Assure.checkNotNull(mAbsListView);
    }

    /**
     * attach header and footer view, with a focusable header
     * 
     * @deprecated use {@link #attachHeaderFooter(boolean)}
     */
    @Deprecated
    public void attachHeaderFooter()
    {
        attachHeaderFooter(true);
    }

    /**
     * @param isHeaderFocusable whether the header view can be selected
     */
    public abstract void attachHeaderFooter(boolean isHeaderFocusable);

    /**
     * Implementations may ignore this; GridViewHolder does nothing here.
     */
    public abstract void removeFooterView(View view);
}
