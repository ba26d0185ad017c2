/*
 * Builds a list of text rows, each tagged with its position, with 1 dp dividers, and reports the
 * position of a tapped row to an OnItemClickListener. The checked row is drawn pink and marked
 * selected. Each call to setSingleChoiceItems clears the old rows and replaces the listener. show
 * and dismiss toggle visibility. showAt also shifts the view horizontally under an anchor when its
 * parent uses RelativeLayout params.
 */
package tv.danmaku.bili.activities.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.danmaku.bili.R;

public class SingleChoiceItemsView extends LinearLayout implements View.OnClickListener {
    private OnItemClickListener mOnItemClickListener;

    public SingleChoiceItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleChoiceItemsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SingleChoiceItemsView(Context context) {
        super(context);
    }

    public void setSingleChoiceItems(String[] items, int checkedItem, OnItemClickListener onClickListener) {
        mOnItemClickListener = onClickListener;

        removeAllViews();
        final int len = items.length;
        for (int i = 0; i < len; ++i) {
            final boolean checked = (checkedItem == i);
            // Only the last item gets a divider above it here, so with three items a single
            // divider sits between the second and third.
            appendItemView(items[i], i, i == len - 1, checked);
        }
    }

   public void setSingleChoiceItems(CharSequence[] items, int checkedItem, OnItemClickListener onClickListener) {
        mOnItemClickListener = onClickListener;

        removeAllViews();
        final int len = items.length;
        for (int i = 0; i < len; ++i) {
            final boolean checked = (checkedItem == i);
            // This overload passes true for every item, so a divider precedes each row, including
            // the first.
            appendItemView(items[i].toString(), i, true, checked);
        }
    }

    protected void appendItemView(String text, int which, boolean addUderLine, boolean checked) {
        if (addUderLine) {
            View dividingLine = createDividingLine();
            addView(dividingLine);
        }

        TextView textView = createTextView(text, checked);
        textView.setOnClickListener(this);
        textView.setFocusable(true);
        // Focusable for keys but not in touch mode, so a single tap fires the click instead of
        // first taking focus.
        textView.setFocusableInTouchMode(false);
        // The boxed position stored here is what onClick reads back and passes to the listener.
        textView.setTag(Integer.valueOf(which));
        addView(textView);
    }

    private View createDividingLine() {
        // The divider is themed with CommonUnderline. Its size and background colour are then set
        // explicitly.
        ContextThemeWrapper cntw = new ContextThemeWrapper(getContext(),  R.style.CommonUnderline);
        View view = new View(cntw);
        completeViewLayoutParams(view);
        return view;
    }

    private TextView createTextView(String text, boolean checked) {
        TextView textView = new TextView(new ContextThemeWrapper(getContext(), R.style.PlayerOptionsMenuItem));
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (checked) {
            // Only the checked row gets the pink colour. Other rows keep the colour from the
            // PlayerOptionsMenuItem style.
            textView.setTextColor(getResources().getColor(R.color._bkgd__pink_light));
        }
        textView.setText(text);
        textView.setSelected(checked);
        return textView;
    }

    private void completeViewLayoutParams(View view) {
        // Converts 1 dp to pixels for the screen density; at density 2.0 the divider is 2 px tall.
        final int heightInPixes = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getContext().getResources().getDisplayMetrics());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightInPixes);
        view.setLayoutParams(lp);
        view.setBackgroundResource(R.color.underline_color);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * Makes the view visible, then aligns it horizontally with the anchor when the parent is a
     * RelativeLayout.
     */
    public void showAt(View view) {
        show();
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && lp instanceof RelativeLayout.LayoutParams) {
            int[] xy = new int[2];
            view.getLocationOnScreen(xy);

            int[] xy2 = new int[2];
            getLocationOnScreen(xy2);

            RelativeLayout.LayoutParams vlp = (RelativeLayout.LayoutParams) lp;
            // Adds the horizontal screen distance to the anchor: anchor at x 300 and this view at
            // x 100 adds 200 to leftMargin.
            vlp.leftMargin += xy[0] - xy2[0];
        }

    }

    public void dismiss() {
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view instanceof TextView) {
            // Row tags are always Integers set in appendItemView, so the cast and unboxing hold
            // for rows built here.
            final Integer index = (Integer)view.getTag();
            if (null != mOnItemClickListener) {
                mOnItemClickListener.onClick(this, index);
            }
        }
    }

    public interface OnItemClickListener {
        void onClick(SingleChoiceItemsView curView, int which);
    }
}
