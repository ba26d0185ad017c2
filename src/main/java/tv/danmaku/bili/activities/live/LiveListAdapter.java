/*
 * Grid adapter for live rooms, with each row's widgets cached in a view holder stored in the row's
 * tag. The owning fragment appends pages with addAll and empties the list with clear, and it must
 * call notifyDataSetChanged itself because neither method does.
 */
package tv.danmaku.bili.activities.live;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliLiveVideoData;
import tv.danmaku.bili.api.BiliVideoData;
import tv.danmaku.bili.image2.DefaultDisplayImageOptions;

public class LiveListAdapter extends BaseAdapter {
    /**
     * Declared as general video data, but every read casts to the live subtype, so only live room
     * entries may be added or getItem throws ClassCastException.
     */
    private List<BiliVideoData> mLiveList = new ArrayList<BiliVideoData>(25);

    @Override
    public int getCount() {
        return mLiveList.size();
    }

    @Override
    public BiliLiveVideoData getItem(int position) {
        return (BiliLiveVideoData) mLiveList.get(position);
    }

    @Override
    public long getItemId(int position) {
        BiliLiveVideoData data = getItem(position);
        // The room id doubles as the item id.
        return data.mRoomId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bili_app_live_item, parent, false);
        }
        // A recycled row already carries its holder; a newly inflated row gets one created and
        // attached once.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        BiliLiveVideoData data = getItem(position);
        if (data != null) {
            holder.setData(data);
        }

        return convertView;
    }

    public void addAll(ArrayList<BiliVideoData> list) {
        mLiveList.addAll(list);
    }

    public void clear() {
        mLiveList.clear();
    }

    static class ViewHolder {
        ImageView mCover;
        ImageView mAvatar;
        TextView mTitle, mInfo;
        TextView mAuthor;
        View mInfoGroup;

        ViewHolder(View v) {
            mCover = (ImageView) v.findViewById(R.id.image);
            mAvatar = (ImageView) v.findViewById(R.id.avatar);
            mTitle = (TextView) v.findViewById(R.id.title);
            mInfo = (TextView) v.findViewById(R.id.info_online);
            mAuthor = (TextView) v.findViewById(R.id.author);
            mInfoGroup = v.findViewById(R.id.info_group);
        }

        final void setData(BiliLiveVideoData data) {
            mTitle.setText(data.mTitle);
            // A zero audience count hides the info group with INVISIBLE rather than GONE, so the
            // row keeps the same layout height as other rows.
            if (data.mOnline == 0) {
                mInfoGroup.setVisibility(View.INVISIBLE);
            } else {
                mInfoGroup.setVisibility(View.VISIBLE);
                mInfo.setText(getFormattedNum(data.mOnline));
            }
            mAuthor.setText(data.mAuthor);
            refreshImage(data);
        }

        /**
         * Counts of ten thousand or more are shown in whole units of ten thousand, truncated:
         * 25000 gives 2 with the 万 suffix, while 9999, zero or a negative count prints the plain
         * number.
         */
        String getFormattedNum(int num) {
            if (num > 0) {
                int num2 = num / 10000;
                if (num2 >= 1)
                    return String.format(Locale.CHINA, "%d万", num2);
            }
            return String.valueOf(num);
        }
        /**
         * Cover and avatar are requested separately, each with its own display options.
         */
        private void refreshImage(BiliLiveVideoData data) {
            ImageLoader imageLoader = ImageLoader.getInstance();

            imageLoader.displayImage(data.mPic, mCover,
                    DefaultDisplayImageOptions.getDefaultOptions_VideoThumbnail_FadeIn());

            imageLoader.displayImage(data.mFace, mAvatar, DefaultDisplayImageOptions
                    .getDefaultOptions_Avatar());
        }
    }
}
