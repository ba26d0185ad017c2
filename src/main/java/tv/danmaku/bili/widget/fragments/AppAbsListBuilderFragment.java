/*
 * Builds the fragment's view from an AbsListViewBuilder that subclasses supply, then keeps the
 * resulting AbsListViewHolder for later steps. onCreateView asks onCreateViewBuilder for a
 * builder, lets onBuildListView adjust it, builds the holder and returns its root view.
 * onActivityCreated then attaches header and footer views through that holder, and the other
 * helpers read from it too.
 */
package tv.danmaku.bili.widget.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.danmaku.bili.widget.ListLoadingViewHolder;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewBuilder;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewHolder;

public class AppAbsListBuilderFragment extends AppAbsListFragment {

    private AbsListViewHolder mAbsListViewHolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base implementation returns null, so a subclass that does not override
        // onCreateViewBuilder gets no view at all.
        AbsListViewBuilder builder = onCreateViewBuilder(inflater, container, savedInstanceState);
        if (null == builder) {
            return null;
        }
        // Subclasses customise the builder here, before build() fixes the holder.
        onBuildListView(builder);
        this.mAbsListViewHolder = builder.build();
        return this.mAbsListViewHolder.mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Happens only after the activity exists, so it follows onCreateView; the holder must
        // already be built by then.
        mAbsListViewHolder.attachHeaderFooter(isHeaderFocusable());
    }

    /**
     * Subclasses return false to attach the header as non-focusable.
     */
    protected boolean isHeaderFocusable() {
        return true;
    }

    protected ListLoadingViewHolder getLoadingViewHolder() {
        return mAbsListViewHolder.mLoadingViewHolder;
    }

    protected void removeFooterView() {
        // Does nothing when the holder has no footer view.
        if (mAbsListViewHolder.mFooterView != null)
            mAbsListViewHolder.removeFooterView(mAbsListViewHolder.mFooterView);
    }

    protected AbsListViewBuilder onCreateViewBuilder(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    protected void onBuildListView(AbsListViewBuilder builder) {

    }
}
