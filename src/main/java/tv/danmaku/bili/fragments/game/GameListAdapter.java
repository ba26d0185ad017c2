package tv.danmaku.bili.fragments.game;

import android.content.res.Resources;
import android.support.v4.app.Fragment;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliPromo;
import tv.danmaku.bili.api.BiliPromoList;
import tv.danmaku.bili.fragments.promo.PromoListAdapter;
import tv.danmaku.bili.fragments.promo.PromoListImageLoaderLauncher;

public class GameListAdapter extends PromoListAdapter {
    private static final String TAG = GameListAdapter.class.getSimpleName();
    protected BiliPromoList mPromoList;
    private PromoListImageLoaderLauncher mImageLoaderLauncher;

    @Override
    public int getItemViewType(int position) {
        // We only have 1 view type
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        // We only have one view type
        return 1;
    }

    @Override
    public void setData(BiliPromoList promoList) {
        // A null list leaves the current data and rows as they are.
        if (promoList == null) {
            return;
        }
        mPromoList = promoList;
        
        Resources res = getContext().getResources();
        // Two or fewer grids per promo row gives one game per row (GameListItemRow); more gives
        // two per row (GameListItemRow2). For example, a value of 4 gives two games per row.
        int gridPerRow = res.getInteger(R.integer.config_grid_per_promo_row);
        int rows = 2;
        if (gridPerRow <= 2) {
            rows = 1;
        } else {
            rows = 2;
        }
        GridRowBuilder builder = new GameRowBuilder(rows);
        for (BiliPromo data : mPromoList.mList) {
            // Comparing from the literal also makes a null mStyle count as not a banner.
            if ("banner".equals(data.mStyle)) {
                // Banners are not shown in the game list
                continue;
            }
            builder.add(data);
        }
        builder.addAllToAdapter(this, mImageLoaderLauncher);
        notifyDataSetChanged();
    }

    public GameListAdapter(Fragment fragment, PromoListImageLoaderLauncher imageLoaderLauncher) {
        super(fragment, imageLoaderLauncher);
    }

    private class GameRowBuilder extends GridRowBuilder {
        private int mRows;
        
        public GameRowBuilder(int rows) {
            mRows = rows;
        }

        @Override
        public void add(BiliPromo data) {
            // Only queues the item; rows are built when the builder flushes.
            mLargeQueue.add(data);
        }

        @Override
        protected void flushCompleted() {
            // Put all queued items into rows of one or two items
            while (mLargeQueue.size() >= 1) {
                if (mRows == 1) {
                    mRowList.add(GameListItemRow.makeRow(mRowList.size(), mLargeQueue));                    
                } else {
                    mRowList.add(GameListItemRow2.makeRow(mRowList.size(), mLargeQueue));
                }
            }
        }

        @Override
        protected void flushAll() {
            flushCompleted();

            while (mLargeQueue.size() >= 1) {
                if (mRows == 1) {
                    mRowList.add(GameListItemRow.makeRow(mRowList.size(), mLargeQueue));                    
                } else {
                    mRowList.add(GameListItemRow2.makeRow(mRowList.size(), mLargeQueue));
                }
            }
        }
    }
}
