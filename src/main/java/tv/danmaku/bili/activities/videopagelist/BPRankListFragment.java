/*
 * Lists the top payers for one video, plus the current user's own row when that rank lies past the
 * list. onCreate makes sure a headless loader fragment exists for the video id. onResume asks it
 * to load or reload through the event bus. The loader's context comes back through
 * onRankListLoaded, which either builds a new adapter or marks the loading view as failed. The
 * adapter appends the user's own rank as an extra last row when needed and highlights that user's
 * row wherever it appears.
 */
package tv.danmaku.bili.activities.videopagelist;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.util.List;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliUserInfo;
import tv.danmaku.bili.api.bp.BPRank;
import tv.danmaku.bili.api.bp.BPRankListInfo;
import tv.danmaku.bili.api2.BLAClient;
import tv.danmaku.bili.api2.entity.BLAMyInfo;
import tv.danmaku.bili.eventbus.EventBusClient;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.image2.DefaultDisplayImageOptions;
import tv.danmaku.bili.widget.fragments.AppListFragment;
import tv.danmaku.bili.widget.fragments.builder.AbsListViewBuilder;

public class BPRankListFragment extends AppListFragment {
    private int mAid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The video id must be supplied by newInstance under "aid"; it is passed on to the loader
        // fragment.
        mAid = getArguments().getInt("aid");

        FragmentManager fm = getFragmentManager();
        // Adds the loader fragment only if none is registered under its tag yet, so recreation of
        // this fragment reuses the existing one.
        BPRankListLoaderFragment.initFragment(fm, mAid);

    }

    @Override
    protected void onBuildListView(AbsListViewBuilder builder) {
        super.onBuildListView(builder);
        builder.showListDivider(true);
        builder.useEmptyLoadingView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView view = getListView();
        // Adds 10 pixels above the first row; with clipping off, rows still scroll through that
        // padding instead of being cut at it.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + 10, view.getPaddingRight(), view.getPaddingBottom());
        view.setClipToPadding(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusClient client = getEventBusClient();
        // No adapter yet means nothing has been shown, so the first load is started; otherwise the
        // data is fetched again so returning to the page refreshes it.
        if (getListAdapter() == null) {
            BPRankListLoaderFragment.initLoader(client);
        } else {
            BPRankListLoaderFragment.restartLoader(client);
        }
    }

    @Subscribe
    public void onRankListLoaded(BPRankListLoaderContext loaderContext) {
        if (loaderContext != null) {
            Activity activity = getActivity();
            if (activity != null) {
                // An empty rank list counts as invalid, so it shows the failure state rather than
                // an empty list.
                if (loaderContext.isSucceeded() && loaderContext.isValidResult()) {
                    setDataList(loaderContext.mData);
                } else {
                    getLoadingViewHolder().setFailed_withReason();
                }
            }
        }
    }

    private void setDataList(BPRankListInfo data) {
        // All ranks come in one response, so there is no further page to load.
        getLoadingViewHolder().setNoMoreData();
        RankListAdapter adapter = new RankListAdapter(getApplicationContext(), data);
        setListAdapter(adapter);
    }

    public static BPRankListFragment newInstance(int aid) {
        BPRankListFragment f = new BPRankListFragment();

        Bundle args = new Bundle();
        args.putInt("aid", aid);
        f.setArguments(args);

        return f;
    }

    /**
     * Builds the pager entry for one video; the tag, for example "42.ranks" for id 42,
     * distinguishes this page from other pages of the same video.
     */
    public static AppPagerFragmentFactory getAppPagerFragmentFactory(final int aid) {
        return new AppPagerFragmentFactory() {
            @Override
            public String getTag(Context context) {
                return String.valueOf(aid) + ".ranks";
            }

            @Override
            public String getPageTitle(Context context) {
                return context.getString(R.string.video_bp_ranks);
            }

            @Override
            public Fragment newInstance(Context context, Bundle args) {
                return BPRankListFragment.newInstance(aid);
            }
        };
    }

    /**
     * Serves the ranked entries followed, when needed, by the current user's own entry as one
     * extra row.
     */
    static class RankListAdapter extends BaseAdapter {
        List<BPRank> rankList;
        LayoutInflater inflater;
        BPRank myRank;

        public RankListAdapter(Context context,BPRankListInfo info) {
            rankList = info.mRankList;
            inflater = LayoutInflater.from(context);
            myRank = info.mMyRank;
            // The server's own-rank entry carries no user details here, so name and avatar are
            // filled from the locally loaded profile of the signed-in user.
            if(myRank!=null) {
                BLAMyInfo myInfo = BLAClient.defaultClient(context).loadMyInfo();
                myRank.mUser = new BiliUserInfo();
                myRank.mUser.setAvatar(myInfo.mFace);
                myRank.mUser.setName(myInfo.mUName);
            }

        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.bili_app_bp_rank_list_item, parent, false);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            BPRank rank = getItem(position);
            holder.setData(rank);
            // Rows are recycled, so the background must be reset for every row that is not the
            // user's own, or a highlight would carry over.
            if(myRank!=null&&isMine(rank)) {
                convertView.setBackgroundColor(0xffdcdcdc);
            }else{
                convertView.setBackgroundDrawable(null);
            }
            return convertView;
        }

        /**
         * True when the user's rank number is within the list size, e.g. rank 3 with 10 entries;
         * then no extra row is needed.
         */
        boolean isMyRankInList(){
            return myRank.mRank <= rankList.size();
        }

        /**
         * Matches by rank number only, so the row with the same position number as the user's rank
         * is highlighted.
         */
        boolean isMine(BPRank rank){
            return myRank.mRank==rank.mRank;
        }

        @Override
        public int getCount() {
            // With 10 entries and an own rank of 15 the count is 11; with an own rank of 3, or no
            // own rank, it stays 10.
            return myRank==null?rankList.size():isMyRankInList()?rankList.size():rankList.size()+1;
        }

        @Override
        public BPRank getItem(int position) {
            // Positions past the list can only be the appended own-rank row, e.g. position 10 with
            // 10 entries.
            return position<rankList.size()?rankList.get(position):myRank;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    static class ViewHolder {
        TextView rank, name;
        ImageView avatar;

        public ViewHolder(View v) {
            rank = (TextView) v.findViewById(R.id.bp_rank);
            name = (TextView) v.findViewById(R.id.name);
            avatar = (ImageView) v.findViewById(R.id.avatar);
        }

        public void setData(BPRank data) {
            rank.setText(String.valueOf(data.mRank));
            // Ranks 1 to 3 get a distinct colour; all others use grey.
            rank.setTextColor(data.mRank<=3?0xffd665a0:0xff888888);
            name.setText(data.mUser.getName());

            // Cancels any pending load for this recycled view so an earlier row's avatar cannot
            // land in it.
            ImageLoader.getInstance().cancelDisplayTask(avatar);
            ImageLoader.getInstance().displayImage(data.mUser.getAvatar(), avatar, DefaultDisplayImageOptions.getDefaultOptions_Avatar());
        }
    }
}
