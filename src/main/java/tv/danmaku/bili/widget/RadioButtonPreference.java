package tv.danmaku.bili.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import tv.danmaku.bili.R;

/**
 * One choice of a RadioGroupPreference. It stores nothing itself: the group keeps the chosen
 * radio value under its own key and checks the item whose value matches.
 */
public class RadioButtonPreference extends CheckBoxPreference {
    private String mRadioValue;
    private RadioGroupPreference mRadioGroup;

    public RadioButtonPreference(Context context) {
        this(context, null);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RadioButtonPreference);
        mRadioValue = a.getString(R.styleable.RadioButtonPreference_radioValue);
        a.recycle();
        setPersistent(false);
        setWidgetLayoutResource(R.layout.bili_preference_widget_radio);
    }

    public String getRadioValue() {
        return mRadioValue;
    }

    void setRadioGroup(RadioGroupPreference group) {
        mRadioGroup = group;
    }

    @Override
    protected void onClick() {
        if (mRadioGroup != null) {
            mRadioGroup.onRadioItemClick(this);
        } else {
            super.onClick();
        }
    }
}
