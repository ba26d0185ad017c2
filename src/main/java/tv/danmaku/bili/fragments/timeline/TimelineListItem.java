/*
 * Wraps one timeline bangumi entry as a list row. The constructor resolves the text colors and the
 * episode info string once, and getChildView reuses them to fill a recycled row view through a
 * ViewHolder kept in the view's tag. Clicking the row opens that bangumi by title and spid, and
 * the static comparator orders items newest first by mLastUpdate.
 */
package tv.danmaku.bili.fragments.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliTimelineBangumi;

public class TimelineListItem implements View.OnClickListener {
    public BiliTimelineBangumi mData;
    public boolean mShowDate;
    private String mBGMInfoText;
    /**
     * The constructor resolves only the colors that match mData.mNew, so the others stay 0, and
     * getChildView reads only the resolved pair.
     */
    private int colorNew;
    private int colorCommon;
    private int colorDisable;

    /**
     * Returns 1 when item1 is older, so a sort puts the larger mLastUpdate first; for example,
     * values 100 and 200 come out as 200, then 100.
     */
    public static Comparator<TimelineListItem> sLastUpdateReverseComparator = new Comparator<TimelineListItem>() {
        @Override
        public int compare(TimelineListItem item1, TimelineListItem item2) {
            if (item1.mData.mLastUpdate < item2.mData.mLastUpdate)
                return 1;
            else if (item1.mData.mLastUpdate > item2.mData.mLastUpdate)
                return -1;
            return 0;
        }
    };

    public TimelineListItem(BiliTimelineBangumi data, Context context) {
        mData = data;

        Resources resources = context.getResources();
        if (mData.mNew) {
            colorNew = resources.getColor(R.color.videolist__section_title);
        }
        else {
            colorCommon = resources.getColor(R.color.global__text);
            colorDisable = resources.getColor(R.color._text__gray_light);
        }
        // Computed once here so that binding a row does no string formatting.
        mBGMInfoText = getBGMInfoText(mData.mBangumiCount, resources);
    }

    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
        Context context = parent.getContext();
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(context);
            v = vi.inflate(R.layout.bili_app_timeline_list_item, null);
        }

        // A recycled view keeps its holder in the tag, so the findViewById lookups run only the
        // first time a view is seen.
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder == null) {
            holder = new ViewHolder(v, childPosition);
            v.setTag(holder);
        }
        else {
            holder.mPosition = childPosition;
        }

        // Both branches set both colors because a recycled view may still carry the colors of a
        // row of the other kind.
        if (mData.mNew) {
            holder.mName.setTextColor(colorNew);
            holder.mUpdateTime.setTextColor(colorNew);
        }
        else {
            holder.mName.setTextColor(colorCommon);
            holder.mUpdateTime.setTextColor(colorDisable);
        }

        holder.mUpdateTime.setText(mBGMInfoText);
        holder.mName.setText(mData.mTitle);
        return v;
    }

    /**
     * A leading '-' maps to the "all" string. A '-' later in the text, as in "1-12", or digits
     * only, as in "12", go into the count format. Any other text is shown unchanged.
     */
    private String getBGMInfoText(String text, Resources res) {
        String newText;
        if (text.charAt(0) == '-') {
            newText = res.getString(R.string.time_line_bangumi_all);
        }
        else {
            if (text.indexOf('-') > 0 || TextUtils.isDigitsOnly(text))
                newText = res.getString(R.string.time_line_bangumi_count_fmt, text);
            else
                newText = text;
        }
        return newText;
    }

    private String getUpdateDateText(Context context) {
        Calendar calendar = mData.getCalendar();
        return context.getString(R.string.time_month_day_fmt2,
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    private String getUpdateTimeText(Context context) {
        // Converted to seconds to match mLastUpdate, which this arithmetic treats as seconds.
        long now = System.currentTimeMillis() / 1000;
        long elapsedTime = now - mData.mLastUpdate;

        // The else below pairs with the inner if. Updates more than ten minutes ahead show their
        // clock time, and nearer future ones show the not-long-ago text.
        if (elapsedTime < 0)
            if (elapsedTime < -10 * 60) {
                Calendar calendar = mData.getCalendar();
                return String.format(Locale.US, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }
            else
                return context.getString(R.string.not_long_ago);

        // For example, 45 seconds shows as seconds, 150 seconds shows as 2 minutes, and 3600 or
        // more falls through to the HH:mm clock time.
        if (elapsedTime < 60)
            return context.getString(R.string.seconds_ago_fmt1, elapsedTime);
        else if (elapsedTime < 60 * 60)
            return context.getString(R.string.minutes_ago_fmt1, elapsedTime / 60);
        else {
            Calendar calendar = mData.getCalendar();
            return String.format(Locale.US, "%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }
    }

    @Override
    public void onClick(View v) {
        TimelineListFragment.intentToBangumi(v.getContext(), mData.mTitle, mData.mSpid);
    }

    private static class ViewHolder {
        public int mPosition;
        public TextView mName;
        public TextView mUpdateTime;

        public ViewHolder(View v, int position) {
            mPosition = position;
            mName = (TextView) v.findViewById(R.id.name);
            mUpdateTime = (TextView) v.findViewById(R.id.update_time);
        }
    }
}
