/*
 * Binds one user-info record to the header view of an author's video list. The static helpers
 * inflate the header layout and wrap it in a holder, and the constructor looks up the child views
 * once and shows a placeholder avatar. setVideoData then fills in the name, description, video
 * count and avatar. The avatar goes through displayImage, which records the last URL in mImageUrl;
 * the flag passed to the image options depends on whether a URL was recorded before, so the first
 * load differs from later ones.
 */
package tv.danmaku.bili.activities.author;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliUserInfo;
import tv.danmaku.bili.image2.DefaultDisplayImageOptions;

public final class AuthorInfoHeaderViewHolder {
	public View mView;
	public TextView mAddFollow;

	private TextView mAuthorName;
	private TextView mAuthorDescription;
	private TextView mAuthorVideoCount;
	private ImageView mAuthorAvatar;
	private String mImageUrl;

	public static View inflateView(LayoutInflater inflater) {
		// Inflated with a null parent, so the layout is not measured against any container here;
		// the fragment later attaches the view as the list header.
		return inflater.inflate(R.layout.bili_app_author_info_list_header, null);
	}

	public static AuthorInfoHeaderViewHolder inflateViewHolder(LayoutInflater inflater) {
		return new AuthorInfoHeaderViewHolder(inflateView(inflater));
	}

	public AuthorInfoHeaderViewHolder(View view) {
		mView = view;
		mAuthorName = (TextView) view.findViewById(R.id.author_name);
		mAuthorDescription = (TextView) view.findViewById(R.id.author_description);
		mAuthorVideoCount = (TextView) view.findViewById(R.id.author_video_count);
		mAuthorAvatar = (ImageView) view.findViewById(R.id.author_avatar);
		// Placeholder stays until displayImage replaces it with the loaded avatar.
		mAuthorAvatar.setImageResource(R.drawable.bili_default_image_tv_with_bg);

		mAddFollow = (TextView) view.findViewById(R.id.author_add_follow);
	}

	public void setVideoData(BiliUserInfo data, Context context) {
		final int _videoCount = data.getArticle();
		mAuthorName.setText(data.getName());
		// An empty or null description hides the row, and nothing in this class sets it back to
		// visible.
		if(!TextUtils.isEmpty(data.getDescription())) {
			mAuthorDescription.setText(data.getDescription());
		} else {
			mAuthorDescription.setVisibility(View.GONE);
		}
		// The count from getArticle is the format argument of the author_video_count string
		// resource.
		mAuthorVideoCount.setText(context.getString(R.string.author_video_count, _videoCount));
		displayImage(data.getAvatar());
	}

	public void displayImage(String url) {
		// Computed before mImageUrl is overwritten: true on the first call, when no URL is stored
		// yet, and false on later calls; e.g. a first call with "a" passes true and a second call
		// passes false.
		final boolean useMemoryCacheOnly = TextUtils.isEmpty(mImageUrl);
		mImageUrl = url;
		ImageLoader.getInstance().displayImage(url, mAuthorAvatar,
				DefaultDisplayImageOptions.getDefaultOptions_VideoThumbnail(useMemoryCacheOnly));
	}
}
