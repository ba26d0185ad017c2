/*
 * Defines a clickable tile that shows a category icon with its name below or beside it, per the
 * inflated item layout. The icon and name can come from XML attributes when the view is inflated,
 * or later from a CategoryMeta. setCategory also stores the category tid as the view tag, which
 * click handlers read to decide where to navigate.
 */
package tv.danmaku.bili.fragments.categorynav;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.danmaku.bili.R;
import tv.danmaku.bili.api.category.CategoryMeta;

public class CategoryNavHomeItem extends LinearLayout {
    private ImageView mIcon;
    private TextView mName;

    public CategoryNavHomeItem(Context context) {
        this(context, null);
    }

    public CategoryNavHomeItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.bili_app_category_nav_home_item, this);

        mIcon = (ImageView) findViewById(R.id.icon);
        mName = (TextView) findViewById(R.id.name);

        {
            // Reads the standard drawable and text attributes so a tile declared in XML can show a
            // fixed icon and label without a CategoryMeta; recycle releases the TypedArray
            // afterwards.
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CategroyNavItemStyle);
            final Drawable icon = a.getDrawable(R.styleable.CategroyNavItemStyle_android_drawable);
            setIconDrawable(icon);
            final CharSequence name = a.getText(R.styleable.CategroyNavItemStyle_android_text);
            setCategoryName(name);
            a.recycle();
        }
        setClickable(true);

    }

    /**
     * The name resource id wins when it is nonzero, otherwise the plain string is shown; the tid
     * tag is what the fragment's listener casts back to Integer.
     */
    public void setCategory(CategoryMeta meta) {
        setIconDrawable(meta.mHomePageDrawableResId);
        if (meta.mNameResId != 0) {
            setCategoryName(meta.mNameResId);
        } else {
            setCategoryName(meta.mNameString);
        }
        setTag(meta.mTid);
    }

    public void setIconDrawable(Drawable icon) {
        mIcon.setImageDrawable(icon);
    }

    public void setIconDrawable(int drawableRes) {
        mIcon.setImageResource(drawableRes);
    }

    public void setCategoryName(CharSequence name) {
        mName.setText(name);
    }

    public void setCategoryName(int stringRes) {
        mName.setText(stringRes);
    }
}
