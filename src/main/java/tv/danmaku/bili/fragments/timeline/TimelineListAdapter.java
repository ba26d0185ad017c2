/*
 * Turns a flat bangumi timeline list into the day groups an ExpandableListView shows.
 * setBangumiList buckets items by calendar day and builds one group for each of the last seven
 * days, counted from the server date. It folds days 7 and 8 into the first group and puts
 * everything older or unmatched into one trailing group. Group and child views are built by the
 * TimelineListGroup and TimelineListItem objects themselves; the adapter only indexes into
 * mGroupList.
 */
package tv.danmaku.bili.fragments.timeline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TreeMap;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.BiliTimelineBangumi;
import tv.danmaku.bili.api.BiliTimelineBangumiList;

public class TimelineListAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private ArrayList<TimelineListGroup> mGroupList = new ArrayList<TimelineListGroup>();
    /**
     * Server time from the last list; when set, it replaces the device clock as "now" for the day
     * calculations.
     */
    private Date mServerDate;

    public TimelineListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Leaves the calendar unchanged when no server date is known, so callers then use the device's
     * current time.
     */
    public final void adjustCalendar(Calendar calendar) {

        if (mServerDate != null)
            calendar.setTime(mServerDate);
    }

    public final void setBangumiList(BiliTimelineBangumiList list) {

        // The list is rebuilt from scratch on each call; earlier groups are dropped.
        mGroupList.clear();

        mServerDate = list.mServerDate;

        // Keyed with the day comparator, so items on the same date but at different times share
        // one group, and a freshly built "now minus i days" calendar still finds it.
        final TreeMap<Calendar, TimelineListGroup> groupMap = new TreeMap<Calendar, TimelineListGroup>(
                TimelineListGroup.sDayComparator);
        for (BiliTimelineBangumi item : list.mList) {

            final Calendar calendar = item.getCalendar();
            TimelineListGroup group = groupMap.get(calendar);
            if (null == group) {
                group = new TimelineListGroup(calendar, mContext);
                groupMap.put(calendar, group);
            }

            group.mList.add(new TimelineListItem(item, mContext));
        }

        // 0 - 6
        for (int i = 0; i < 7; i++) {

            // Always yields exactly seven groups, empty days included. Example: with a server date
            // of 3 January, i from 0 to 6 gives 3 Jan, 2 Jan, 1 Jan, 31 Dec, 30 Dec, 29 Dec and 28
            // Dec; the comparator checks the year first, so crossing into the old year still
            // matches.
            final Calendar calendar = Calendar.getInstance();
            adjustCalendar(calendar);
            calendar.add(Calendar.DAY_OF_MONTH, -i);
            // remove rather than get, so a day used here is not appended again by the leftover
            // loop below.
            TimelineListGroup group = groupMap.remove(calendar);
            if (group == null)
                group = new TimelineListGroup(calendar, mContext);

            Collections.sort(group.mList, TimelineListItem.sLastUpdateReverseComparator);

            mGroupList.add(group);
        }

        // The empty title makes getTitle fall back to position-based text; this group is never
        // added on its own, only merged into index 0.
        final TimelineListGroup planGroup = new TimelineListGroup("", mContext);
        // 7 - 8
        for (int i = 7; i < 9; i++) {

            final Calendar calendar = Calendar.getInstance();
            adjustCalendar(calendar);
            calendar.add(Calendar.DAY_OF_MONTH, -i);
            final TimelineListGroup group = groupMap.remove(calendar);
            if (null != group)
                planGroup.appendGroup(group);
        }
        // Items from 7 and 8 days back are sorted among themselves and appended after today's
        // items, not sorted in with them.
        if (!planGroup.mList.isEmpty()) {
            Collections.sort(planGroup.mList, TimelineListItem.sLastUpdateReverseComparator);
            TimelineListGroup todayGroup = mGroupList.get(0);
            todayGroup.appendGroup(planGroup);
        }

        // Collects days 9 to 29 and then every day still left in the map, which includes any date
        // outside the 0 to 29 window, such as one after today.
        final TimelineListGroup extraGroup = new TimelineListGroup(mContext.getString(R.string.one_week_ago), mContext);
        // 9 - 29
        for (int i = 9; i < 30; i++) {

            final Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -i);
            final TimelineListGroup group = groupMap.remove(calendar);
            if (null != group)
                extraGroup.appendGroup(group);
        }

        // Whatever the three range loops did not remove ends up here, so no item from the list is
        // dropped.
        for (TimelineListGroup group : groupMap.values()) {
            extraGroup.appendGroup(group);
        }
        // Added only when non-empty, so the adapter ends up with seven or eight groups.
        if (!extraGroup.mList.isEmpty()) {
            Collections.sort(extraGroup.mList, TimelineListItem.sLastUpdateReverseComparator);
            // Items in this mixed-date group show their own date, since its header carries no
            // single day.
            extraGroup.setShowDateForAll();
            mGroupList.add(extraGroup);
        }

        notifyDataSetChanged();
    }

    /**
     * Maps 0 (Sunday) through 6 (Saturday) to a localized name; any other value gives null.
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
        return null;
    }

    @Override
    public final int getGroupCount() {
        return mGroupList.size();
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        final TimelineListGroup group = getGroup(groupPosition);
        return group.mList.size();
    }

    @Override
    public final TimelineListGroup getGroup(int groupPosition) {
        return mGroupList.get(groupPosition);
    }

    @Override
    public final TimelineListItem getChild(int groupPosition, int childPosition) {
        final TimelineListGroup group = getGroup(groupPosition);
        return group.mList.get(childPosition);
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, so child ids restart from zero in every group.
        return childPosition;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final TimelineListGroup group = getGroup(groupPosition);
        // View creation and convertView reuse are left to the group itself.
        return group.getGroupView(groupPosition, isExpanded, convertView, parent);
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        final TimelineListItem item = getChild(groupPosition, childPosition);
        return item.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
