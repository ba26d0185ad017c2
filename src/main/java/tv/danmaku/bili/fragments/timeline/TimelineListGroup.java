/*
 * Represents one header row of the timeline list plus the items under it. A group either belongs
 * to a calendar day, with its title taken from its list position and its weekday from the date, or
 * has a fixed title and no date. The adapter merges groups with appendGroup and reads mList
 * directly, and getGroupView renders the header, highlighting position 0. sDayComparator is the
 * key order the adapter uses to bucket items by day.
 */
package tv.danmaku.bili.fragments.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

import tv.danmaku.android.CalendarHelper;
import tv.danmaku.bili.R;

public class TimelineListGroup {

    // Orders calendars by day only, ignoring the time of day
    public static Comparator<Calendar> sDayComparator = new Comparator<Calendar>() {
        @Override
        public int compare(Calendar lhs, Calendar rhs) {

            // Year is compared first because DAY_OF_YEAR restarts each year: 31 Dec 2014 (day 365)
            // sorts before 1 Jan 2015 (day 1) only through the year check.
            final int lhsYear = lhs.get(Calendar.YEAR);
            final int rhsYear = rhs.get(Calendar.YEAR);
            if (lhsYear != rhsYear)
                return (lhsYear < rhsYear ? -1 : 1);

            final int lhsDay = lhs.get(Calendar.DAY_OF_YEAR);
            final int rhsDay = rhs.get(Calendar.DAY_OF_YEAR);
            return (lhsDay == rhsDay ? 0 : (lhsDay < rhsDay ? -1 : 1));
        }
    };

    /**
     * Null for titled groups; getGroupView then shows the "others" weekday label.
     */
    public Calendar mCalendar;
    public ArrayList<TimelineListItem> mList = new ArrayList<TimelineListItem>();
    private String mTitle;
    /**
     * Colors are looked up once per group at construction rather than on every bind.
     */
    private int colorPink, colorCommon;

    public TimelineListGroup(String title, Context context) {
        mTitle = title;
        prepareResources(context);
    }

    public TimelineListGroup(Calendar calendar, Context context) {
        mCalendar = calendar;
        prepareResources(context);
    }

    private void prepareResources(Context context) {
        final Resources res = context.getResources();
        colorPink = res.getColor(R.color._text__pink);
        colorCommon = res.getColor(R.color.global__text);
    }

    public void appendGroup(TimelineListGroup group) {
        // Copies only the items; the other group's date and title are not carried over.
        mList.addAll(group.mList);
    }

    public void setShowDateForAll() {
        for (TimelineListItem item : mList) {
            item.mShowDate = true;
        }
    }

    private static class ViewHolder {
        public int mPosition;
        public TextView mWeekDay;
        public TextView mText;
        public ImageView mClock;

        public ViewHolder(View view, int position) {
            mPosition = position;

            mWeekDay = (TextView) view.findViewById(R.id.weekday);
            mText = (TextView) view.findViewById(R.id.text);
            mClock = (ImageView) view.findViewById(R.id.clock);
        }
    }

    /**
     * Reuses convertView and the ViewHolder kept in its tag when present; the holder's position is
     * refreshed so it matches the row being bound.
     */
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        final Context context = parent.getContext();
        View view = convertView;
        if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.bili_app_timeline_list_group, null);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        if (null == holder) {
            holder = new ViewHolder(view, groupPosition);
            view.setTag(holder);
        } else {
            holder.mPosition = groupPosition;
        }

        // Only the group at position 0 is drawn in pink.
        if (groupPosition == 0) {
            holder.mWeekDay.setTextColor(colorPink);
            holder.mText.setTextColor(colorPink);
        } else {
            holder.mWeekDay.setTextColor(colorCommon);
            holder.mText.setTextColor(colorCommon);
        }

        if (null == mCalendar) {
            holder.mWeekDay.setText(R.string.others);
        } else {
            holder.mWeekDay.setText(getWeekDayText(context, mCalendar));
        }
        holder.mText.setText(getTitle(context, groupPosition));
        // The clock drawable's level follows the group position: 0 for the first group, 1 for the
        // next, and so on.
        holder.mClock.setImageLevel(groupPosition);

        return view;
    }

    /**
     * A non-empty fixed title wins. Otherwise position 0 reads as today, 1 as yesterday, and any
     * later one as month and day; MONTH is zero-based, so March gives 2 and is shown as 3.
     */
    public String getTitle(Context context, int groupPosition) {
        if (!TextUtils.isEmpty(mTitle)) {
            return mTitle;
        }

        String title;
        switch (groupPosition) {
            case 0:
                title = context.getString(R.string.today);
                break;
            case 1:
                title = context.getString(R.string.yesterday);
                break;
            default:
                title = context.getString(R.string.time_month_day_fmt2,
                        mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(Calendar.DAY_OF_MONTH));
                break;
        }
        return title;
    }

    public static String getWeekDayText(Context context, Calendar calendar) {
        // CalendarHelper supplies a zero-based weekday, matching the 0 to 6 cases below.
        final int weekDay = CalendarHelper.getWeekDay_ZeroBased(calendar);
        return getWeekDayZeroBasedText(context, weekDay);
    }

    /**
     * Unlike the adapter's version of this method, an out-of-range weekday gives the "others" text
     * instead of null.
     */
    public static String getWeekDayZeroBasedText(Context context, int weekDay) {
        switch (weekDay) {
            case 0:
                return context.getString(R.string.sunday);
            case 1:
                return context.getString(R.string.monday);
            case 2:
                return context.getString(R.string.tuesday);
            case 3:
                return context.getString(R.string.wednesday);
            case 4:
                return context.getString(R.string.thursday);
            case 5:
                return context.getString(R.string.friday);
            case 6:
                return context.getString(R.string.saturday);
            default:
                break;
        }
        return context.getString(R.string.others);
    }

}
