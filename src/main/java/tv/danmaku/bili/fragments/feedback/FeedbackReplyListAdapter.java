/*
 * Backs the list of replies to one feedback entry with an in-memory ArrayList, and rebinds
 * recycled rows through a tagged ViewHolder. Each mutator changes mValues and then calls
 * notifyDataSetChanged so the list redraws. Row ids are feedback ids, and contains scans those ids
 * to tell whether a reply is already shown.
 */
package tv.danmaku.bili.fragments.feedback;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliFeedback;
import tv.danmaku.bili.image2.DefaultDisplayImageOptions;
import tv.danmaku.bili.utils.PublishTimeFormat;

public class FeedbackReplyListAdapter extends BaseAdapter {
	ArrayList<BiliFeedback> mValues = new ArrayList<BiliFeedback>();
	
	public void addItems(ArrayList<BiliFeedback> list) {
		mValues.addAll(list);
		notifyDataSetChanged();
	}
	
	public void addItem(BiliFeedback item) {
		mValues.add(item);
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces the contents with a single change notification, which comes from addItems.
	 */
	public void setItems(ArrayList<BiliFeedback> list) {
		mValues.clear();
		addItems(list);
	}
	
	/**
	 * Linear scan over all items; it returns false for an empty adapter.
	 */
	public boolean contains(long fbid) {
		for (BiliFeedback v : mValues) {
			if (v.mFbid == fbid) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int getCount() {
		return mValues.size();
	}

	@Override
	public BiliFeedback getItem(int position) {
		return mValues.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The row id is the feedback id, not the position.
		return getItem(position).mFbid;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bili_app_feedback_detail_reply_list_item, parent, false);
		}
		
		// The holder is created once per row view and stored as its tag, so reused rows skip the
		// findViewById calls.
		ViewHolder v = (ViewHolder) view.getTag(); 
		if (v == null) {
			v = new ViewHolder(view);
			view.setTag(v);
		}
		
		//数据设置
		BiliFeedback fb = getItem(position);
		v.mFbid = fb.mFbid;
		// The floor label comes from the position, so the first row always shows #1.
		v.mFloor.setText("#" + (position + 1));
		v.mNick.setText(fb.mNick);
		v.refreshImage(fb.mFace);
		v.mMessage.setText(fb.mMsg);
		v.mPubtime.setText(PublishTimeFormat.format(fb.mPubTimeMs));
		
		return view;
	}
	
	static class ViewHolder {
        TextView mNick;
        TextView mMessage;
        TextView mPubtime;
        TextView mFloor;
        ImageView mImageView;
        long mFbid;
        
        public ViewHolder(View view) {
            mNick = (TextView) view.findViewById(R.id.nick);
            mMessage = (TextView) view.findViewById(R.id.message);
            mPubtime = (TextView) view.findViewById(R.id.pub_time);
            mImageView = (ImageView) view.findViewById(R.id.avatar);
            mFloor = (TextView) view.findViewById(R.id.floor);
        }
        
        public final void refreshImage(String face) {
        	ImageLoader.getInstance().displayImage(face, mImageView,
					DefaultDisplayImageOptions.getDefaultOptions_Avatar());    
        }
    }

}
