/*
 * A header row that shows a category's name and, when tapped, asks the owning fragment to open
 * that category by tid. getView inflates the header layout once per view and caches the name view
 * in a holder tag. It rebinds the name and click listener on every call.
 */
package tv.danmaku.bili.fragments.categorylist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.danmaku.bili.R;

public class CategroyListItemHeader extends AbsCategoryListItem
{

    public int mNameId;
    public String mName;

    /**
     * Does nothing when getFragment returns null.
     */
    View.OnClickListener mClick = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            CategoryListFragment fragment = getFragment();
            if (fragment != null)
            {
                fragment.intentToCategory(mTid);
            }
        }
    };

    public CategroyListItemHeader(int nameId, String name, int tid)
    {
        super(tid);

        mNameId = nameId;
        mName = name;
        mTid = tid;
    }

    @Override
    int getItemViewType()
    {
        return VIEW_TYPE_HEADER;
    }

    @Override
    View getView(int position, View convertView, ViewGroup parent, int itemPerRow)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.bili_app_category_item_2_header, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // A non-zero mNameId is treated as a string resource id; 0 falls back to the plain mName
        // string.
        if (mNameId != 0)
        {
            holder.mName.setText(mNameId);
        } else
        {
            holder.mName.setText(mName);
        }

        // Set on every bind so a recycled header view opens this header's category, not the one it
        // showed before.
        convertView.setOnClickListener(mClick);

        return convertView;
    }

    private static class ViewHolder
    {
        TextView mName;

        ViewHolder(View v)
        {
            mName = (TextView) v.findViewById(R.id.name);
        }
    }

}
