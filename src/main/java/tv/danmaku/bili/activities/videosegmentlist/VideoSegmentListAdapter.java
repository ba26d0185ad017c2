/*
 * Backs the segment grid with nothing but a count. Each position shows its 1-based segment number,
 * getItem and getItemId return the position itself, and a click passes the position to the owning
 * fragment's intentToPlay. The fragment is held weakly and supplies both the Context used for
 * inflating and the click target. Once the fragment is gone, getView returns null and clicks do
 * nothing.
 */
package tv.danmaku.bili.activities.videosegmentlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.player.PlayerParams;

public class VideoSegmentListAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	/**
	 * Starts at 0, so the grid stays empty until the fragment calls setCount and then
	 * notifyDataSetChanged after the segments load.
	 */
	private int mCount;
	private WeakReference<VideoSegmentListFragment> mWeakFragment;
	
	public VideoSegmentListAdapter(VideoSegmentListFragment fragment,
			PlayerParams playerParams) {
		mWeakFragment = new WeakReference<VideoSegmentListFragment>(fragment);
	}

	public void setCount(int count) {
		mCount = count;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;

		// Guards against positions beyond the current count, which can be requested when the count
		// shrinks.
		if (position >= getCount()) {
			return v;
		}

		Context context = getContext();
		if (context == null) {
			return v;
		}

		v = convertView;
		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			v = inflater.inflate(R.layout.bili_app_video_segment_list_item, null, false);
		}

		TextView segId = (TextView) v.findViewById(R.id.seg_id);
		// Shown as 1-based: position 0 shows "1" and position 4 shows "5".
		segId.setText(String.valueOf(position + 1));
		
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		VideoSegmentListFragment fragment = getFragment();
		if (fragment != null) {
			fragment.intentToPlay(position);
		}
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private VideoSegmentListFragment getFragment() {
		return mWeakFragment == null ? null : mWeakFragment.get();
	}
	
	private Context getContext() {
		VideoSegmentListFragment fragment = getFragment();
		return fragment == null ? null : fragment.getActivity();
	}
}
