/*
 * Shows one ranking list as a page inside a pager. Each page is built from a bundle holding a type
 * and a tid, one of which is -1. The fragment reads both values in onCreate and hands them to
 * RankListLoaderLauncher, which loads the data. Two factories build pages, either by ranking type
 * or by RankCategory.
 */
package tv.danmaku.bili.activities.rank;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import tv.danmaku.bili.R;
import tv.danmaku.bili.fragments.pager.AppPagerFragmentFactory;
import tv.danmaku.bili.fragments.videolist.VideoListFragment;
import tv.danmaku.bili.fragments.videolist.VideoListItemVideo;
import tv.danmaku.bili.fragments.videolist.VideoListLoaderLauncher;

public class RankListFragment extends VideoListFragment {
	
	private static final String TAG = "RankListFragment";
	/**
	 * Read from the arguments in onCreate; a by-type page has tid -1 and a category page has type
	 * -1.
	 */
	private int mType ;
	private int mTid;
    public static final int TOP_WEBSITE = 100;
    public static final int TOP_ORIGINAL = 101;
    public static final int TOP_BANGUMI = 102;
    /**
     * Same value as the -1 that the factories pass for an unused type or tid.
     */
    public static final int NONE_ARG = -1;
    
    public static final String BUNDLE_TYPE = "type";//上 前 番 各种区
    public static final String BUNDLE_TID = "tid";
	
	private VideoListItemVideo.ShowMode mShowMode = VideoListItemVideo.ShowMode.RANKS;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		// The arguments must already be set, as newInstance does; getInt returns 0 for a missing
		// key.
		mType = getArguments().getInt(BUNDLE_TYPE);
		mTid = getArguments().getInt(BUNDLE_TID);
	}
	
	@Override
	protected VideoListLoaderLauncher onCreateLoaderLauncher(
			Bundle savedInstanceState,
			VideoListLoaderLauncher.LauncherListener launcherListener, int launchFrom) {
		return new RankListLoaderLauncher(this,launcherListener, launchFrom,mType,mTid);
	}

	@Override
	public boolean getEnableVerbose() {
		return false;
	}
	
	@Override
	protected VideoListItemVideo.ShowMode getItemShowMode() {
		return mShowMode;
	}
	
	/**
	 * The returned factory ignores fragmentArgs and always creates a page for this type with tid
	 * -1.
	 */
	public static AppPagerFragmentFactory getPagerFragmentFactory(final int type) {
		return new AppPagerFragmentFactory() {

			@Override
			public Fragment newInstance(Context context,
					Bundle fragmentArgs) {
				return RankListFragment.newInstance(type,-1);
			}

			@Override
			public String getPageTitle(Context context) {
				// Unknown types fall back to the website title, e.g. a type of 103 shows the same
				// title as TOP_WEBSITE.
				if (type == TOP_WEBSITE){
					return context.getString(R.string.ranks_website);
				} else if (type == TOP_ORIGINAL) {
					return context.getString(R.string.ranks_original);
				} else if (type == TOP_BANGUMI) {
					return context.getString(R.string.ranks_bangumi);
				} else {
					return context.getString(R.string.ranks_website);
				}
					
			}

			@Override
			public String getTag(Context context) {
				return TAG;
			}
		};
	}
	
	/**
	 * Pages built here carry type -1 and the category's tid, and are titled by the category's
	 * string resource.
	 */
	public static AppPagerFragmentFactory getPagerFragmentFactoryByCategory(final RankCategory rc) {
		return new AppPagerFragmentFactory() {

			@Override
			public Fragment newInstance(Context context,
					Bundle fragmentArgs) {
				return RankListFragment.newInstance(-1,rc.tid);
			}

			@Override
			public String getPageTitle(Context context) {
			    return context.getString(rc.title);
			}

			@Override
			public String getTag(Context context) {
				return TAG;
			}
		};
	}
	
	public static Bundle obtainArgs(int type,int tid) {
		Bundle args = new Bundle();
		args.putInt(BUNDLE_TYPE, type);
		args.putInt(BUNDLE_TID, tid);
		return args;
	}

	/**
	 * Use this to create the fragment, because onCreate reads both values from the arguments set
	 * here.
	 */
	public static RankListFragment newInstance(int type,int tid) {
		RankListFragment f = new RankListFragment();
		Bundle args = obtainArgs(type, tid);
		f.setArguments(args);
		return f;
	}
}
