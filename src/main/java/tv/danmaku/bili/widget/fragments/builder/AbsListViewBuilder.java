/*
 * Collects settings for a list screen through chained setters and then assembles a typed view
 * holder. build() asks the subclass's onCreateViewHolder for a holder and copies its root back. It
 * then turns off the list's vertical fading edge, hands over the header view, and wires a
 * ListLoadingViewHolder to either an inflated empty stub or a footer view. Header and footer are
 * only stored on the holder; they reach the list through a later attachHeaderFooter call.
 */
package tv.danmaku.bili.widget.fragments.builder;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;

import tv.danmaku.android.util.Assure;
import tv.danmaku.bili.R;
import tv.danmaku.bili.widget.ListLoadingViewHolder;

public abstract class AbsListViewBuilder
{
    private enum LoadingStyle
    {
        EmptyView, FooterView
    }

    private View mHeaderView;
    private View mFooterLoadingView;
    /**
     * Defaults to the empty-stub style, so a root used without useFooterLoadingView must contain
     * R.id.empty_stub.
     */
    private LoadingStyle mLoadingStyle = LoadingStyle.EmptyView;
    protected boolean mShowGroupIndicator = true;
    /**
     * Starts false, so the list and expandable-list builders strip dividers unless
     * showListDivider(true) is called.
     */
    protected boolean mShowListDivider;
    protected LayoutInflater mInflater;
    protected ViewGroup mContainer;
    protected View mRootView;
    protected Bundle mSavedInstanceState;

    public AbsListViewBuilder(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mInflater = inflater;
        mContainer = container;
        mSavedInstanceState = savedInstanceState;
    }

    public final LayoutInflater getLayoutInflater()
    {
        return mInflater;
    }

    public final Context getContext()
    {
        return mInflater.getContext();
    }

    public final Resources getResources()
    {
        return getContext().getResources();
    }

    public final AbsListViewBuilder showGroupIndicator(boolean showGroupIndicator)
    {
        mShowGroupIndicator = showGroupIndicator;
        return this;
    }

    public final AbsListViewBuilder showListDivider(boolean showListDivider)
    {
        mShowListDivider = showListDivider;
        return this;
    }

    /**
     * The header view will display before listview only once
     * 
     * @param viewResourceId layout of the header view
     */
    public final AbsListViewBuilder setHeaderView(int viewResourceId)
    {
        // The layout is inflated with no parent, so its root gets no layout params from a
        // container.
        setHeaderView(mInflater.inflate(viewResourceId, null));
        return this;
    }

    /**
     * The header view will display before listview only once
     * 
     * @param view the header view
     */
    public final AbsListViewBuilder setHeaderView(View view)
    {
        mHeaderView = view;
        return this;
    }

    /**
     * A footer view set earlier stays stored, but build() ignores it in this style.
     */
    public final AbsListViewBuilder useEmptyLoadingView()
    {
        mLoadingStyle = LoadingStyle.EmptyView;
        return this;
    }

    public final AbsListViewBuilder useFooterLoadingView()
    {
        return useFooterLoadingView(R.layout.bili_fragment_list_loading_row);
    }

    public final AbsListViewBuilder useFooterLoadingView(int viewResourceId)
    {
        return useFooterLoadingView(mInflater.inflate(viewResourceId, null));
    }

    public final AbsListViewBuilder useFooterLoadingView(View view)
    {
        Assure.checkNotNull(view);
        mLoadingStyle = LoadingStyle.FooterView;
        mFooterLoadingView = view;
        return this;
    }

    /**
     * specific root view
     * 
     * @param viewResourceId layout of the root view
     */
    public final AbsListViewBuilder inflateView(int viewResourceId)
    {
        return inflateView(mInflater.inflate(viewResourceId, null));
    }

    /**
     * specific root view
     * 
     * @param view the root view
     */
    public final AbsListViewBuilder inflateView(View view)
    {
        // A root set here replaces the subclass's default layout, and it must still hold an
        // AbsListView with id android.R.id.list.
        Assure.checkNotNull(view);
        mRootView = view;
        return this;
    }

    /**
     * build the list view holder
     */
    public AbsListViewHolder build()
    {
        // mRootView may be null, in which case the subclass inflates its default layout. Copying
        // the holder's root back makes the stub lookup below search the view actually used.
        AbsListViewHolder viewHolder = onCreateViewHolder(mRootView);
        mRootView = viewHolder.mRootView;

        // remove fading edge effect
        AbsListView absListView = viewHolder.mAbsListView;
        Assure.checkNotNull(mRootView);
        Assure.checkNotNull(absListView);

        absListView.setVerticalFadingEdgeEnabled(false);
        viewHolder.mHeaderView = mHeaderView;

        switch (mLoadingStyle)
        {
        case EmptyView:
            // ViewStub.inflate swaps the stub out of its parent, so this style needs a root whose
            // stub has not been inflated yet.
            ViewStub emptyStub = (ViewStub) mRootView.findViewById(R.id.empty_stub);
            Assure.checkNotNull(emptyStub);
            viewHolder.mLoadingViewHolder = new ListLoadingViewHolder(emptyStub.inflate());
            break;
        case FooterView:
            Assure.checkNotNull(mFooterLoadingView);
            // The same view serves as both footer and loading view, so attachHeaderFooter adds the
            // loading indicator after the last row.
            viewHolder.mFooterView = mFooterLoadingView;
            viewHolder.mLoadingViewHolder = new ListLoadingViewHolder(mFooterLoadingView);
            break;
        default:
            Assure.throwMessage("invalid loading style");
            break;
        }

        return viewHolder;
    }

    /**
     * build listview view holder
     */
    protected abstract AbsListViewHolder onCreateViewHolder(View rootView);
}
