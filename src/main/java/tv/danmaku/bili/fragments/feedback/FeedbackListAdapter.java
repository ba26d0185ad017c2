/*
 * Adapts a paged, trimmed comment list for a ListView, with an optional block of three hot
 * comments and a "more" row in front. addItems turns each page into FeedbackListItem entries in a
 * reverse-ordered TreeMap, drops entries from the far end once 200 is reached, and copies the map
 * into mItemValues so getItem can index by position. With hot items, positions 0 to 2 are hot
 * items, 3 is the more row and later positions map to mItemValues shifted by four; without them
 * positions map directly. mPageBeyondStart and mPageBeyondEnd tell the caller which page to
 * request next in each direction.
 */
package tv.danmaku.bili.fragments.feedback;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliFeedback;

public class FeedbackListAdapter extends BaseAdapter {

	private static final int MAX_ITEM_IN_LIST = 200;
	/*
	 * warning: this class itself doesn't do any thread synchronization operation, caller should do it by itself!
	 */
	
	
	private static final int VIEW_TYPE_NORMAL = 0;
	private static final int VIEW_TYPE_REPLY = 1;
	private static final int VIEW_TYPE_MORE = 2;
	private static final int VIEW_TYPE_NORMAL_NODIVIDER = 3;
	
	/**
	 * Reverse order puts the largest key first: the highest floor for unordered pages, and for
	 * ordered pages the earliest item, because their keys count down from Integer.MAX_VALUE.
	 */
	private TreeMap<Integer, FeedbackListItem> mFloorToItemMap = new TreeMap<Integer, FeedbackListItem>(Collections.reverseOrder());
	private FeedbackListItem [] mItemValues = new FeedbackListItem[MAX_ITEM_IN_LIST];
	
	//热评
	private static final int HOT_ITEMS_SIZE = 3;
	private FeedbackListItem [] mHotItemsValues;
	
	private int mPageBeyondStart = 0;//还没有加载的前一页
	private int mPageBeyondEnd = 1;//还没有加载的下一页
	
	private WeakReference<FeedbackListFragment> mFragmentRef;
	private View.OnClickListener mMoreViewClick;
	private int mAvid;
	
	public FeedbackListAdapter(Context context, int avid, FeedbackListFragment fragment) {
		mAvid = avid;
		mFragmentRef = new WeakReference<FeedbackListFragment>(fragment);
	}
	
	public final int getPageBeyondStart() {
		return mPageBeyondStart;
	}
	
	public final int getPageBeyondEnd() {
		return mPageBeyondEnd;
	}
	
	/**
	 * Fewer than three items leave the current hot block unchanged; more than three keep only the
	 * first three, each tagged as page 1.
	 */
	public final void addHotItems(Context context, ArrayList<BiliFeedback> items) {
		if (items.size() >= HOT_ITEMS_SIZE) {
			mHotItemsValues = new FeedbackListItem[HOT_ITEMS_SIZE];
			for (int i = 0; i < HOT_ITEMS_SIZE; i++) {
				BiliFeedback feedback = items.get(i);
				FeedbackListItem value = new FeedbackListItem(context, mAvid, feedback, 1);
				mHotItemsValues[i] = value;
			}
		}
	}
	
	public final void addItems(Context context, ArrayList<BiliFeedback> feedbackList, int fromPage, int pageSize, boolean fromBeyondStart, boolean ordered) {
		// Widens the loaded page range: from the reset state (0, 1), page 1 gives (0, 2) and then
		// page 3 gives (0, 4).
		mPageBeyondStart = Math.min(mPageBeyondStart, fromPage-1);
		mPageBeyondEnd = Math.max(mPageBeyondEnd, fromPage+1);
		
		for (int i = 0; i < feedbackList.size(); i++) {
			BiliFeedback feedback = feedbackList.get(i);
			
			int key;
			if (ordered) {
				// Ordered keys come from position, not floor: with pageSize 20, page 1 item 0 gets
				// MAX_VALUE and page 2 item 0 gets MAX_VALUE - 20, which sorts just after page 1's
				// last item at MAX_VALUE - 19. An equal key replaces the earlier entry.
				key = Integer.MAX_VALUE - (fromPage - 1) * pageSize - i;
			} else {
				key = feedback.mFloor;
			}
			
			mFloorToItemMap.put(key, new FeedbackListItem(context, mAvid, feedback, fromPage));
		}
		
		// Pages loaded before the current start are kept by trimming from the bottom of the list,
		// which makes the trimmed item's page the next to load at the end; loads at the end trim
		// from the top and move mPageBeyondStart instead. The loops stop below 200, so at most 199
		// entries remain.
		if (fromBeyondStart) {
			while (mFloorToItemMap.size() >= MAX_ITEM_IN_LIST) {
				FeedbackListItem item = mFloorToItemMap.remove(mFloorToItemMap.lastKey());
				mPageBeyondEnd = item.mFromPage;
			}
		} else {
			if (mFloorToItemMap.size() >= MAX_ITEM_IN_LIST) {
				// trimming from the start drops the hot items
				mHotItemsValues = null;
			}
			
			while (mFloorToItemMap.size() >= MAX_ITEM_IN_LIST) {
				FeedbackListItem item = mFloorToItemMap.remove(mFloorToItemMap.firstKey());
				mPageBeyondStart = item.mFromPage;
			}
		}
		
		// With at most 199 entries the map fits in the 200-slot array, and toArray sets the slot
		// after the last entry to null; getCount keeps positions inside the filled part.
		mFloorToItemMap.values().toArray(mItemValues);
		
		notifyDataSetChanged();
	}
	
	@Override
	public final int getCount() {
		return mFloorToItemMap.size() + getInsertCount();
	}
	
	int getInsertCount() {
		// Three hot items plus the more row.
		return hasHotItems() ? HOT_ITEMS_SIZE + 1 : 0;
	}
	
	@Override
	public int getViewTypeCount() {
		return 4;
	}
	
	@Override
	public int getItemViewType(int position) {
		if (hasHotItems()) {
			if (position == HOT_ITEMS_SIZE) {
				return VIEW_TYPE_MORE;
			} else if (position == HOT_ITEMS_SIZE - 1) {//防止真正的评论和热门评论分割线拥挤
				return VIEW_TYPE_NORMAL_NODIVIDER;
			}
		}
		
		FeedbackListItem item = getItem(position);
		return (item == null || item.mData.mReply == null) ? VIEW_TYPE_NORMAL : VIEW_TYPE_REPLY;
	}
	
	final boolean hasHotItems() {
		return mHotItemsValues != null && mHotItemsValues.length == HOT_ITEMS_SIZE;
	}
	

	@Override
	public final FeedbackListItem getItem(int position) {
		if (hasHotItems() && position < HOT_ITEMS_SIZE) {
			return mHotItemsValues[position];
		} else if (mItemValues == null) {
			return null;
		} else if (position < getInsertCount()) {
			Log.wtf("@@@", "FeedbackListAdapter dump: position=" + position + ", count=" + getCount() + ", insert=" + getInsertCount());
			//位于插入列表之中, 这是一次BUG
			return mItemValues[0];
		} else {
			return mItemValues[position - getInsertCount()];
		}
	}
	
	@Override
	public final long getItemId(int position) {
		return getItem(position).mData.mFloor;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

    public void setMoreViewClickListener(View.OnClickListener click) {
        mMoreViewClick = click;
    }

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		// The more row gets its click listener only when first inflated, so
		// setMoreViewClickListener must be called before the list first shows that row.
		if (viewType == VIEW_TYPE_MORE) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.bili_app_feedback_more_item, parent, false);
                convertView.setOnClickListener(mMoreViewClick);
			}
			return convertView;
		} else {
			FeedbackListItem item = getItem(position);
			View view = item.getView(position, viewType, convertView, parent, mFragmentRef.get());
			
			// Only the last hot item hides its divider.
			if (viewType == VIEW_TYPE_NORMAL_NODIVIDER) {
				View divider = view.findViewById(R.id.divider_line); 
				divider.setVisibility(View.INVISIBLE);
			}
			
			return view;
		}
	}
	
	/**
	 * Returns to the state of a new adapter: no hot items, empty map and array, and page range (0,
	 * 1).
	 */
	public void clear() {
		mHotItemsValues = null;
		
		Arrays.fill(mItemValues, null);
		
		mFloorToItemMap.clear();
		
		mPageBeyondStart = 0;
		mPageBeyondEnd = 1;
		
		notifyDataSetChanged();
	}
}
