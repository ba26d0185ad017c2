/*
 * Supplies rows for a list or grid of video pages, one per ResolveParams entry, each showing that
 * page's title. Callers set the highlighted index, the column count and the title gravity. The
 * highlighted row gets the focused background, and the divider is hidden when more than one column
 * is used. Inflated views are reused through a ViewHolder stored in each view's tag.
 */
package tv.danmaku.bili.activities.player.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.mediaresource.resolver.ResolveParams;

public class PageListAdapter extends BaseAdapter {

    private ResolveParams[] mResolveParamsArray;
    private LayoutInflater mLayoutInflater;

    /**
     * -1 means no page is highlighted, since no row position equals it.
     */
    private int mSelectedPosition = -1;
    /**
     * Stays 0 until setNumColumn is called, and any value of 1 or less keeps dividers visible.
     */
    private int mNumberColumn;

    private int mItemGravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

    public PageListAdapter(Context aContext, ResolveParams[] aResolveParamsArray) {

        mResolveParamsArray = aResolveParamsArray;

        // A missing inflater service fails fast with an AssertionError instead of a later
        // NullPointerException in getView.
        mLayoutInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mLayoutInflater == null) {
            throw new AssertionError("LayoutInflater not found.");
        }
    }

    public void setItems(ResolveParams[] aResolveParamsArray) {
        mResolveParamsArray = aResolveParamsArray;
    }

    @Override
    public int getCount() {
        // A null array counts as an empty list.
        return mResolveParamsArray == null ? 0 : mResolveParamsArray.length;
    }

    @Override
    public Object getItem(int aPosition) {
        // A null array or an out-of-range position returns null instead of throwing.
        return mResolveParamsArray != null && aPosition >= 0 && aPosition < mResolveParamsArray.length ? mResolveParamsArray[aPosition] : null;
    }

    @Override
    public long getItemId(int aPosition) {
        return aPosition;
    }

    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup aViewGroup) {
        ResolveParams params = mResolveParamsArray[aPosition];
        if (params == null) {
            return null;
        }

        ViewHolder vh = ViewHolder.get(mLayoutInflater, aPosition, aConvertView, aViewGroup);

        vh.title.setText(params.mPageTitle);
        vh.title.setGravity(mItemGravity);
        vh.divider.setVisibility(mNumberColumn > 1 ? View.GONE : View.VISIBLE);
        // Only the row equal to mSelectedPosition gets the focused drawable; every other row gets
        // the normal selector.
        vh.converView.setBackgroundResource(mSelectedPosition != aPosition ? R.drawable.abcp_pink__list_selector_holo_light : R.drawable.abcp_pink__list_focused_holo);

        return vh.converView;
    }

    static class ViewHolder {
        int position;
        private View converView;

        TextView title;
        private View divider;

        public ViewHolder(View view) {
            title       = (TextView) view.findViewById(R.id.title);
            divider     = view.findViewById(R.id.divider_line);
        }

        /**
         * Inflates only when there is no view to recycle, and creates a holder only when the view
         * has no tag yet. converView and position are refreshed on every call, so a recycled
         * holder always points at its current row.
         */
        public static ViewHolder get(LayoutInflater layoutInflater, int aPosition, View converView, ViewGroup parent) {
            if (converView == null) {
                converView = layoutInflater.inflate(R.layout.bili_app_page_list_item, parent, false);
            }

            ViewHolder holder = (ViewHolder) converView.getTag();
            if (holder == null) {
                holder = new ViewHolder(converView);
                converView.setTag(holder);
            }
            holder.converView = converView;
            holder.position = aPosition;

            return holder;
        }
    }

    public void setSelectedPosition(int aSelectedPosition) {
        mSelectedPosition = aSelectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Only stored, with no refresh requested; it applies from the next getView call. The same
     * holds for setItemGravity and setItems.
     */
    public void setNumColumn(int aNumColumn) {
        mNumberColumn = aNumColumn;
    }

    public void setItemGravity(int aItemGravity) {
        mItemGravity = aItemGravity;
    }
}
