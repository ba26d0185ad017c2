/*
 * Shows the segments of one video as a grid and starts playback of the segment that is tapped.
 * onActivityCreated reads PlayerParams from the arguments set by newInstance. It then wires a
 * VideoSegmentListAdapter to the grid as both adapter and click listener, and starts a
 * VideoSegmentListLoaderLauncher. The launcher calls notifySegmentLoaded with the resolved
 * MediaResource, which hides the loading view, stores the resource in the shared PlayerParams and
 * sizes the grid. intentToPlay writes the chosen index into the same PlayerParams before handing
 * them to PlayerSelector.
 */
package tv.danmaku.bili.activities.videosegmentlist;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerParams;
import tv.danmaku.bili.activities.player.PlayerSelector;
import tv.danmaku.media.MediaResource;

public class VideoSegmentListFragment extends Fragment {

	private static final String TAG = VideoSegmentListFragment.class.getSimpleName();
	private static final boolean ENABLE_VERBOSE = false;

	private VideoSegmentListLoaderLauncher mLoaderLauncher;
	private VideoSegmentListAdapter mAdapter;
	private PlayerParams mParams;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bili_app_video_segment_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The arguments must have been set through newInstance or obtainArgs; otherwise
		// getArguments returns null here.
		mParams = getArguments().getParcelable(BUNDEL_PLAYER_PARAMS);
		mLoaderLauncher = new VideoSegmentListLoaderLauncher(this, mParams);
		mAdapter = new VideoSegmentListAdapter(this, mParams);
		
		// Looked up through the activity, so it finds the first R.id.seg_list anywhere in the
		// window rather than only in this fragment's view.
		GridView gridView = (GridView) getActivity().findViewById(R.id.seg_list);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(mAdapter);
		mLoaderLauncher.startLoad();
	}

	public void notifySegmentLoaded(MediaResource mediaResource) {
		Activity activity = getActivity();
		if (activity != null) {
			View loadingView = activity.findViewById(R.id.loading_view);
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
		}
		
		// Stored before sizing, so getSegmentCount and any later intentToPlay see the new
		// resource.
		mParams.mMediaResource = mediaResource;
		// A play index with exactly one segment yields one cell; for any other size,
		// PlayerParams.getSegmentCount decides the count.
		if (mediaResource.mPlayIndex.mSegmentList.size() == 1) {
			mAdapter.setCount(1);
		} else {
			int segCount = mParams.getSegmentCount();
			mAdapter.setCount(segCount);
		}
		mAdapter.notifyDataSetChanged();
	}

	public void notifyFailedToLoadSegmentList() {
		
	}

	//
	// Gui Action
	//
	
	public void intentToPlay(int vodSegmentToPlay) {
		// The index is the adapter position, so it is 0-based.
		mParams.mVodSegmentToPlay = vodSegmentToPlay;
		PlayerSelector.intentToPlayer(getActivity(), mParams);
	}
	
	//
	// Static Methods
	//
	
	private static final String BUNDEL_PLAYER_PARAMS = "player_params";
	
	public static Bundle obtainArgs(PlayerParams params) {
		Bundle args = new Bundle();
		args.putParcelable(BUNDEL_PLAYER_PARAMS, params);
		return args;
	}
	
	/**
	 * Use this factory so onActivityCreated finds the params in the arguments; a fragment built
	 * with the bare constructor has none.
	 */
	public static VideoSegmentListFragment newInstance(PlayerParams params) {
		VideoSegmentListFragment fragment = new VideoSegmentListFragment();
		fragment.setArguments(obtainArgs(params));
		return fragment;
	}
}
