/*
 * Shows the search history and typed-query suggestions in a list below the host SearchActivity's
 * search box, and hands a chosen or submitted query to the activity. onActivityCreated wires the
 * activity's SearchView and a SuggestionsAdapter, then runs an initial null filter. Each text
 * change runs onQueryTextChange, then onSuggestionQuery, then the adapter filter, then
 * onFilterComplete. onFilterComplete sets the empty-view text and adds or removes a "clear
 * history" footer, with mClsButtonAdded tracking whether that footer is currently attached.
 */
package tv.danmaku.bili.activities.search;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import tv.danmaku.bili.R;
import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.widget.SearchView;
import tv.danmaku.bili.widget.SuggestionsAdapter;
import tv.danmaku.bili.widget.fragments.AppFragment;

public class SearchSuggestionsFragment extends AppFragment implements
		Filter.FilterListener, SearchView.OnQueryTextListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {
	private SearchView mSearchView;
	private TextView mFooter;
	private ListView mList;
	private SuggestionsAdapter mAdapter;
	private TextView mEmptyView;
	private boolean mClsButtonAdded;
	SearchActivity mActivity;
	boolean mIsDestorying;
	String mCurrentQuery = "";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Later code calls SearchActivity methods such as getSearchView and doSearch, so any other
		// host fails here at attach time instead.
		if (!(activity instanceof SearchActivity)) {
			throw new IllegalArgumentException("Must attach to SearchActivity");
		}

		mActivity = (SearchActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.bili_fragment_list_view, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		mList = (ListView) view.findViewById(android.R.id.list);
		mList.setOnItemClickListener(this);
		mList.setOnScrollListener(this);
		// 设置empty view
		ViewStub stub = (ViewStub) view.findViewById(R.id.empty_stub);
		// The stub's height is forced to MATCH_PARENT before inflating, so the inflated empty view
		// fills the list area.
		ViewGroup.LayoutParams params = stub.getLayoutParams();
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		stub.setLayoutParams(params);
		stub.setLayoutResource(R.layout.bili_app_search_empty);
		mEmptyView = (TextView) stub.inflate();
		mList.setEmptyView(mEmptyView);
		// The view starts hidden; once it is the list's empty view, ListView shows it only while
		// the adapter has no rows.
		mEmptyView.setVisibility(View.GONE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SearchManager sm = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo searchable = sm.getSearchableInfo(getActivity().getComponentName());

		mSearchView = mActivity.getSearchView();
		mSearchView.setOnQueryTextListener(this);

		mAdapter = new SuggestionsAdapter(mActivity, mSearchView, searchable);
		// The footer is added before setAdapter because older platform versions accept footers
		// only before an adapter is set.
		addFooterView();
		mList.setAdapter(mAdapter);
		// 查询历史搜索列表
		mAdapter.getFilter().filter(null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The footer is always the last row, so both the position and the view identity are
		// checked; a normal suggestion row at that position is not mistaken for "clear".
		if (position == parent.getCount() - 1 && view == mFooter) {
			mAdapter.clearHistory();
		} else {
			Cursor cursor = (Cursor) parent.getItemAtPosition(position);
			String query = mAdapter.convertToString(cursor);
			onQueryTextSubmit(query);
			
			// 上报友盟
			if (!mClsButtonAdded) {
				UMeng.feedEvent_SearchSuggestPos(parent.getContext(), cursor.getPosition());
			}
		}
	}

	@Override
	public void onDestroyView() {
		// The flag makes onSuggestionQuery ignore any query callbacks that arrive while the view
		// is being torn down.
		mIsDestorying = true;
		mSearchView.setFocusable(false);
		mList.setAdapter(null);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The adapter is closed here, after onDestroyView has already detached it from the list.
		mAdapter.close();
		super.onDestroy();
	}

	@Override
	public void onFilterComplete(int count) {
		// There are two modes: text long enough to filter shows suggestions, and shorter or empty
		// text shows history, which alone gets the clear footer.
		if (mSearchView.enoughToFilter()) {
			if (count == 0) {
				mEmptyView.setText(R.string.Search_what_do_you_wang_to_search);
			} else {
				mList.removeFooterView(mFooter);
				mClsButtonAdded = false;
			}
		} else {
			if (count == 0) {
				mList.removeFooterView(mFooter);
				mEmptyView.setText(R.string.Search_no_history);
				mClsButtonAdded = false;
			} else if (mFooter == null || !mClsButtonAdded) {
				addFooterView();
			}
		}
	}

	private void addFooterView() {
		if (mFooter == null) {
			// The footer is inflated once and reused, so remove and re-add cycles keep the same
			// view that onItemClick compares against.
			mFooter = (TextView) getLayoutInflater(null).inflate(
					android.R.layout.simple_list_item_1, mList, false);
			mFooter.setText(R.string.Search_clear);
			mFooter.setGravity(Gravity.CENTER);
		}
		// Passing true makes the footer selectable, so its clicks reach onItemClick.
		mList.addFooterView(mFooter, null, true);
		mClsButtonAdded = true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The query is recorded so that onQueryTextChange skips refiltering when the text changes
		// to this same string.
		mCurrentQuery = query;
		mActivity.doSearch(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// 与当前查询相同时不再查询搜索建议
		if (!TextUtils.isEmpty(mCurrentQuery) && mCurrentQuery.equals(newText)) {
			return true;
		}
		return onSuggestionQuery(newText);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any non-idle scroll state takes focus off the search box.
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			mSearchView.clearFocus();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public boolean onSuggestionQuery(String query) {
		if (!mIsDestorying) {
			// Non-empty text that is too short to filter leaves the current rows alone, but the
			// activity is still notified.
			if (mSearchView.enoughToFilter() || TextUtils.isEmpty(query)) {
				mAdapter.getFilter().filter(query, this);
			}
			mActivity.onSuggestionQuery();
		}
		return true;
	}

}
