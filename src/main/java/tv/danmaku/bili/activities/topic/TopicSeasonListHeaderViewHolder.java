/*
 * Holds the views of the topic season list header and fills them from a BiliTopicData. The
 * constructor looks up every child view and wires the description, expander icon and expander line
 * to one toggle that switches the description between two ellipsized lines and full text. setTopic
 * fills the text and cover and binds the favorite button to add the topic as a favorite. The view
 * is created through inflateView or inflateViewHolder and returned by getView.
 */
package tv.danmaku.bili.activities.topic;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.AsyncAddToFavoriteList;
import tv.danmaku.bili.api.BiliSpecialData;
import tv.danmaku.bili.api.BiliTopicData;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.image2.DefaultDisplayImageOptions;

public class TopicSeasonListHeaderViewHolder {
	
	public static View inflateView(LayoutInflater inflater) {
		// Inflated without a parent, so layout params come from whichever container it is later
		// added to.
		return inflater.inflate(R.layout.bili_app_topic_season_list_header, null);
	}
	
	public static TopicSeasonListHeaderViewHolder inflateViewHolder(LayoutInflater inflater) {
		return new TopicSeasonListHeaderViewHolder(inflateView(inflater));
	}
	
	private View mView;
	private TextView mDescription;
	private TextView mClicked;
	private TextView mAttention;
	private Button mBtnFav;
	private ImageView mCover;
	private TextView mEpisodeSection;
	private ImageView mDescriptionExpander;
	private View mDescriptionExpanderLine;
	
	public TopicSeasonListHeaderViewHolder(View view) {
		mView = view;
		mCover = (ImageView) view.findViewById(R.id.image);
		mClicked = (TextView) view.findViewById(R.id.clicked);
		mAttention = (TextView) view.findViewById(R.id.attention);
		mBtnFav = (Button) view.findViewById(R.id.btn_fav);
		mDescription = (TextView) view.findViewById(R.id.description);
		mEpisodeSection = (TextView) view.findViewById(R.id.episodes_section);
		mDescriptionExpander = (ImageView) view.findViewById(R.id.description_expander);
		mDescriptionExpanderLine = view.findViewById(R.id.description_expander_line);
		
		// One shared listener, so a tap on the description, the icon or the line all flip the same
		// mExpand state.
		View.OnClickListener onToggleExpand = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleExpand();
			}
		};
		mDescription.setOnClickListener(onToggleExpand);
		mDescriptionExpander.setOnClickListener(onToggleExpand);
		mDescriptionExpanderLine.setOnClickListener(onToggleExpand);
	}
	
	/**
	 * Each call replaces the favorite listener, so a click always uses the most recent topic.
	 */
	public final void setTopic(final BiliTopicData data) {
		mDescription.setText(data.mDescription);
		mClicked.setText(String.valueOf(data.mView));
		mAttention.setText(String.valueOf(data.mFavorites));
		// The episode section is hidden on every call.
		mEpisodeSection.setVisibility(View.GONE);
		mBtnFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The topic is converted to special data and wrapped in an otherwise empty
				// BiliVideoData, the type AsyncAddToFavoriteList executes on.
				BiliSpecialData specialData = new BiliSpecialData();
				specialData.convertFromBiliTopicData(data);
				BiliVideoData videoData = new BiliVideoData();
				videoData.mSpecialData = specialData;
				new AsyncAddToFavoriteList(v.getContext()).execute(videoData);
			}
		});
		// The cover loads asynchronously via the shared ImageLoader instance using the
		// special-topic cover options.
		ImageLoader.getInstance().displayImage(data.mCover, mCover, DefaultDisplayImageOptions.getDefaultOptions_SpCover());
	}
	
	/**
	 * Starts false, so the first toggle expands.
	 */
	private boolean mExpand;
	public final void toggleExpand() {
		mExpand = !mExpand;
		if (mExpand) {
			// Image level 1 marks the expanded state and level 0 the collapsed state of the
			// expander drawable.
			mDescriptionExpander.setImageLevel(1);
			mDescription.setMaxLines(Integer.MAX_VALUE);
			mDescription.setEllipsize(null);
		} else {
			mDescriptionExpander.setImageLevel(0);
			// Collapsed shows at most two lines, cut with an ellipsis at the end.
			mDescription.setMaxLines(2);
			mDescription.setEllipsize(TextUtils.TruncateAt.END);
		}
	}
	
	public final View getView() {
		return mView;
	}
}
