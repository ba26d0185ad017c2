/*
 * Lays promos out as list rows of grid cells. setData stores a promo list, and buildRows picks a
 * row builder from the configured number of cells per row, feeds it each promo and replaces the
 * adapter's contents with the built rows. Each builder keeps one queue of medium and one of large
 * promos, emits complete row shapes as promos arrive, and at the end flushes what remains into
 * partial rows. Rows draw their own views and report their view type; image loads reach a row
 * again through refreshImageAt.
 */
package tv.danmaku.bili.fragments.promo;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.api.BiliPromoList;

public class PromoListAdapter extends ArrayAdapter<PromoListItemRow> {
	private final static String TAG = "PromoListAdapter";
	
	protected BiliPromoList mPromoList;
	
	/**
	 * Cell count the current rows were built for. buildRows skips rebuilding while the resource
	 * value equals it, and setData resets it to -1 to force a rebuild.
	 */
	private int mLastGridPerPromoRow;
	private PromoListImageLoaderLauncher mImageLoaderLauncher;
	/**
	 * Held weakly so the adapter does not keep the fragment alive; getFragment and getActivity
	 * return null once it is collected.
	 */
	private WeakReference<Fragment> mWeakFragment;
	
	public PromoListAdapter(Fragment fragment, PromoListImageLoaderLauncher imageLoaderLauncher) {
		// Resource id 0 is passed because getView takes every row view from the row itself.
		super(fragment.getActivity(), 0);
		
		mWeakFragment = new WeakReference<Fragment>(fragment);
		mImageLoaderLauncher = imageLoaderLauncher;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Each row reports its own type, which must stay below getViewTypeCount for ListView
		// recycling to work.
		return getItem(position).getType();
	}

	@Override
	public int getViewTypeCount() {
		return PromoListItemRow.getTypeCount();
	}
	
	public Fragment getFragment() {
		return mWeakFragment == null ? null : mWeakFragment.get();
	}
	
	public Activity getActivity() {
		Fragment fragment = getFragment();
		return fragment == null ? null : fragment.getActivity();
	}
	
	public final void refreshImageAt(int rowHint, int subRow, String imageUrl) {
		// -1 means no row index is known, so the refresh is dropped.
		if (-1 == rowHint) {
			return;
		}
		
		PromoListItemRow row = getItem(rowHint);
		
		if (null != row) {
			row.refreshImageAt(subRow, imageUrl, mImageLoaderLauncher);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is handed to the row, so it is only reused correctly when getItemViewType
		// gives matching types.
		return getItem(position).getView(position, convertView, parent, mImageLoaderLauncher);
	}
	
	public void buildRows() {
		// There is nothing to lay out until setData has supplied a list.
		if (null == mPromoList) {
			return ;
		}
		
		Resources resources = getContext().getResources();
		// The cell count comes from resources, so it can differ by configuration; a repeat call
		// rebuilds only if the value changed.
		final int gridPerPromoRow = resources.getInteger(R.integer.config_grid_per_promo_row);
		if (mLastGridPerPromoRow == gridPerPromoRow) {
			return ;
		}
		
		mLastGridPerPromoRow = gridPerPromoRow;
		DebugLog.ifmt(TAG, "config grid per promo row %d", gridPerPromoRow);
		
		GridRowBuilder builder;
		// 4 or more gives four-cell rows and 3 gives three-cell rows. Anything lower, including 0
		// or a negative value, falls back to two-cell rows.
		if (gridPerPromoRow >= 4) {
			builder = new Grid4RowBuilder();
		} else if (gridPerPromoRow >= 3) {
			builder = new Grid3RowBuilder();
		} else {
			builder = new Grid2RowBuilder();
		}
		
		for (BiliPromo promo : mPromoList.mList) {
			builder.add(promo);
		}
		
		// addAllToAdapter clears the adapter first, so rows are replaced rather than appended.
		builder.addAllToAdapter(this, this.mImageLoaderLauncher);
		notifyDataSetChanged();
	}
	
	public void setData(BiliPromoList data) {
		// Forces buildRows past its unchanged-count check, so a non-null new list is laid out even
		// when the cell count is the same.
		mLastGridPerPromoRow = -1;
		mPromoList = data;
		buildRows();
	}
	
	/**
	 * add queues each promo by style after first draining any rows that are already complete.
	 * flushAll, reached only through addAllToAdapter, then empties the queues into trailing rows.
	 * Each makeRow call must take promos off the queues it receives, or the flush loops would
	 * never end.
	 */
	public abstract static class GridRowBuilder {
		protected ArrayList<PromoListItemRow> mRowList;
		protected LinkedList<BiliPromo> mMediumQueue;
		protected LinkedList<BiliPromo> mLargeQueue;
		
		protected GridRowBuilder() {
			mRowList = new ArrayList<PromoListItemRow>();
			mMediumQueue = new LinkedList<BiliPromo>();
			mLargeQueue = new LinkedList<BiliPromo>();
		}
		
		protected abstract void flushCompleted();
		
		public void add(BiliPromo promo) {
			// Draining happens before enqueueing, so a row completed by the last promo is only
			// emitted by flushAll.
			flushCompleted();
			
			switch (promo.getStyle()) {
			case Medium: {
				mMediumQueue.add(promo);
			}
				break;
			
			case Large: {
				mLargeQueue.add(promo);
			}
				break;
			
			// Styles other than Medium and Large are dropped without a row.
			default:
			}
		}
		
		public final void addAllToAdapter(PromoListAdapter adapter, PromoListImageLoaderLauncher imageLoaderLauncher) {
			adapter.clear();
			flushAll();
			
			for (PromoListItemRow row : mRowList) {
				adapter.add(row);
			}
		}
		
		protected abstract void flushAll();
		
	}
	
	
	private static class Grid2RowBuilder extends GridRowBuilder {
		
		@Override
		protected final void flushCompleted() {
			for (;;) {
				if (mLargeQueue.size() >= 1) {
					// The current list size is the index the new row will have.
					mRowList.add(PromoListItemGrid2RowL.makeRow(mRowList.size(), mLargeQueue));
					continue;
				}
				
				// A large promo fills a row alone and takes priority; two mediums share a row. For
				// example, one queued medium waits until a second arrives or flushAll runs.
				if (mMediumQueue.size() >= 2) {
					mRowList.add(PromoListItemGrid2RowMM.makeRow(mRowList.size(), mMediumQueue));
					continue;
				}
				
				break;
			}
		}

		@Override
		protected final void flushAll() {
			flushCompleted();
			for (;;) {
				if (mLargeQueue.size() >= 1) {
					mRowList.add(PromoListItemGrid2RowL.makeRow(mRowList.size(), mLargeQueue));
					continue;
				}
				
				// In the final flush a single leftover medium still gets an MM row.
				if (mMediumQueue.size() >= 1) {
					mRowList.add(PromoListItemGrid2RowMM.makeRow(mRowList.size(), mMediumQueue));
					continue;
				}
				
				break;
			}
		}
	}
	
	private static class Grid3RowBuilder extends GridRowBuilder {
		/**
		 * Decides which side the large cell takes in the next L+M row. It flips after each such
		 * row and persists through add calls and the final flush.
		 */
		private boolean mLargeLeft = true;
		
		@Override
		protected final void flushCompleted() {
			for (;;) {
				// A large promo waits for two queued mediums. For example, with one large and one
				// medium queued, nothing is emitted until another medium arrives or flushAll runs.
				if (mLargeQueue.size() >= 1 && mMediumQueue.size() >= 2) {
					if (mLargeLeft) {
						mRowList.add(PromoListItemGrid3RowLM.makeRowLMM(mRowList.size(), mLargeQueue, mMediumQueue));
					} else {
						mRowList.add(PromoListItemGrid3RowLM.makeRowMML(mRowList.size(), mLargeQueue, mMediumQueue));
					}
					mLargeLeft = !mLargeLeft;
					continue;
				}
				
				if (mMediumQueue.size() >= 3) {
					mRowList.add(PromoListItemGrid3RowMMM.makeRow(mRowList.size(), mMediumQueue));
					continue;
				}
				
				break;
			}
		}

		@Override
		protected final void flushAll() {
			flushCompleted();
			for (;;) {
				// Leftover large promos get an L+M row even when fewer than two mediums are
				// queued, and the side still alternates.
				if (mLargeQueue.size() >= 1) {
					if (mLargeLeft) {
						mRowList.add(PromoListItemGrid3RowLM.makeRowLMM(mRowList.size(), mLargeQueue, mMediumQueue));
					} else {
						mRowList.add(PromoListItemGrid3RowLM.makeRowMML(mRowList.size(), mLargeQueue, mMediumQueue));
					}
					mLargeLeft = !mLargeLeft;
					continue;
				}
				
				if (mMediumQueue.size() >= 1) {
					mRowList.add(PromoListItemGrid3RowMMM.makeRow(mRowList.size(), mMediumQueue));
					continue;
				}
				
				break;
			}
		}
	}
	
	private static class Grid4RowBuilder extends GridRowBuilder {
		private boolean mLargeLeft = true;
		
		@Override
		protected final void flushCompleted() {
			for (;;) {
				// Two large promos are paired into one row before any large promo is mixed with
				// mediums.
				if (mLargeQueue.size() >= 2) {
					mRowList.add(PromoListItemGrid4RowLL.makeRow(mRowList.size(), mLargeQueue));
					continue;
				}
				
				// 1 large + 4 medium
				if (mLargeQueue.size() >= 1 && mMediumQueue.size() >= 4) {
					// The large cell alternates between left and right across successive L+M rows.
					if (mLargeLeft) {
						mRowList.add(PromoListItemGrid4RowLM.makeRowLMMMM(mRowList.size(), mLargeQueue, mMediumQueue));
					} else {
						mRowList.add(PromoListItemGrid4RowLM.makeRowMMMML(mRowList.size(), mLargeQueue, mMediumQueue));
					}
					mLargeLeft = !mLargeLeft;
					continue;
				}
				
				if (mMediumQueue.size() >= 4) {
					mRowList.add(PromoListItemGrid4RowMMMM.makeRow(
							mRowList.size(), 
							mMediumQueue));
					continue;
				}
				
				break;
			}
		}

		@Override
		protected final void flushAll() {
			flushCompleted();
			
			// Final flush order: pairs of large promos, then each remaining large with whatever
			// mediums are left (possibly none), then partial medium rows.
			for (;;) {
				if (mLargeQueue.size() >= 2) {
					mRowList.add(PromoListItemGrid4RowLL.makeRow(mRowList.size(), mLargeQueue));
					continue;
				}
				
				// large medium
				if (mLargeQueue.size() >= 1) {
					if (mLargeLeft) {
						mRowList.add(PromoListItemGrid4RowLM.makeRowLMMMM(mRowList.size(), mLargeQueue, mMediumQueue));
					} else {
						mRowList.add(PromoListItemGrid4RowLM.makeRowMMMML(mRowList.size(), mLargeQueue, mMediumQueue));
					}
					mLargeLeft = !mLargeLeft;
					continue;
				}
				
				if (mMediumQueue.size() >= 1) {
					mRowList.add(PromoListItemGrid4RowMMMM.makeRow(
							mRowList.size(), 
							mMediumQueue));
					continue;
				}
				
				break;
			}
		}
		
	}
}
