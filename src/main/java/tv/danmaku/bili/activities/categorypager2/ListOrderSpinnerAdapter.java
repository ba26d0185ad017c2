package tv.danmaku.bili.activities.categorypager2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Adapter for the list order spinner in the action bar. Each row shows the item's mItemTextId
 * label, in both the closed and the drop-down view.
 */
public class ListOrderSpinnerAdapter extends ArrayAdapter<ListOrderSpinnerItem> {

    public ListOrderSpinnerAdapter(Context context, ListOrderSpinnerItem[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindLabel(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindLabel(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * Items without a name (mItemTextId -1) keep the default text.
     */
    private final View bindLabel(int position, View v) {
        final ListOrderSpinnerItem item = getItem(position);
        final TextView textView = (TextView) v.findViewById(android.R.id.text1);
        if (item != null && textView != null && item.mItemTextId > 0) {
            textView.setText(item.mItemTextId);
        }
        return v;
    }
}
