/*
 * Backs a checkable list of danmaku comments, each shown as its formatted time plus text, from
 * which a user picks comments whose publishers to block. Check state lives in mCheckedArray, one
 * Boolean per item, kept index-aligned with mItems. Row clicks flip that state through mClicked
 * and forward the change to an optional listener. Rows whose publisher is in mBlockedIds are
 * greyed and their checkbox disabled, and getCheckedUserIds turns the checked rows into a set of
 * publisher ids.
 */
package tv.danmaku.bili.activities.player.view;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.danmaku.bili.R;
import tv.danmaku.bili.view.danmaku.comment.CommentItem;

public class DanmakuBlockListAdapter extends BaseAdapter {

    private List<CommentItem> mItems;

    /**
     * Index i holds whether row i is checked. It is rebuilt as all-false whenever the items
     * change.
     */
    List<Boolean> mCheckedArray;

    Set<String> mBlockedIds;

    private CompoundButton.OnCheckedChangeListener mOnCheckedChange;

    /**
     * Flips the row's checkbox and the matching mCheckedArray slot together, using the position
     * that getView stored in the ViewHolder tag. Rows whose checkbox is disabled, because the
     * publisher is already blocked, ignore clicks.
     */
    View.OnClickListener mClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder != null && holder.check.isEnabled()) {
                boolean checked = !holder.check.isChecked();
                holder.check.setChecked(checked);
                mCheckedArray.set(holder.position, checked);
                if (mOnCheckedChange != null) {
                    mOnCheckedChange.onCheckedChanged(holder.check, checked);
                }
            }
        }
    };

    public DanmakuBlockListAdapter(List<CommentItem> items) {
        this.mItems = items;
        // The constructor argument only sets capacity. initCheckedArray must then fill one slot
        // per item, because mClicked and isItemChecked use set and get on existing indexes. mItems
        // must be assigned before this, since getCount reads it.
        mCheckedArray = new ArrayList<Boolean>(items.size());
        initCheckedArray();
        mBlockedIds = new HashSet<String>();
    }

    private void initCheckedArray() {
        for (int index = 0; index < this.getCount(); ++index) {
            mCheckedArray.add(Boolean.FALSE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bili_app_user_block_list_item, parent,
                    false);
            // The click listener is attached only when a view is inflated; recycled views already
            // carry it.
            view.setOnClickListener(mClicked);
        } else {
            view = convertView;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        CommentItem item = getItem(position);
        // Check state is taken from mCheckedArray rather than the recycled view, so a reused row
        // never shows another row's check.
        holder.check.setChecked(isItemChecked(position));
        String title = TimeFormater.formatTime(item.mTimeMilli) + " " + item.mText;
        holder.title.setText(title);
        // A blocked publisher gets a grey title and a disabled checkbox. Disabling the checkbox
        // also makes mClicked ignore the row.
        if (isUserBlocked(item.mPublisherId)) {
            holder.title.setTextColor(Color.GRAY);
            holder.check.setEnabled(false);
        } else {
            holder.title.setTextColor(item.getViewTextColor());
            holder.check.setEnabled(true);
        }
        // Lets mClicked map the clicked view back to its item index.
        holder.position = position;
        return view;
    }

    public boolean isItemChecked(int position) {
        return mCheckedArray.get(position);
    }

    public boolean isUserBlocked(String mPublisherId) {
        return mBlockedIds.contains(mPublisherId);
    }

    public boolean isCheckedSome() {
        for (boolean checked : mCheckedArray) {
            if (checked) {
                return true;
            }
        }

        return false;
    }

    public HashSet<String> getCheckedUserIds() {
        HashSet<String> uids = new HashSet<String>();

        // Null publisher ids are skipped, and duplicates collapse in the set. For example, checked
        // comments 0 and 3 from the same user yield one id.
        for (int i = 0; i < getCount(); i++) {
            if (isItemChecked(i)) {
                String puid = getItem(i).mPublisherId;
                if (puid != null) {
                    uids.add(puid);
                }
            }
        }

        return uids;
    }

    /**
     * Refreshes the list so newly blocked publishers grey out at once.
     */
    public void setBlockedIds(Set<String> ids) {
        mBlockedIds = ids;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public CommentItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Rebuilds the check array from the new list's size so indexes line up again. All previous
     * selections are lost.
     */
    public void setItems(List<CommentItem> items) {
        mItems.clear();
        mItems = items;
        mCheckedArray.clear();
        mCheckedArray = new ArrayList<Boolean>(items.size());
        initCheckedArray();
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView title;
        CheckBox check;
        int position;

        public ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.title);
            check = (CheckBox) view.findViewById(R.id.check);
        }

    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener l) {

        mOnCheckedChange = l;
    }

}
