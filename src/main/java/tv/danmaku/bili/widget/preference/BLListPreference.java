package tv.danmaku.bili.widget.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import tv.danmaku.bili.R;

/**
 * A ListPreference whose summary follows the chosen entry: the entry's line of the entry
 * summaries when given (attribute entrySummaries), else the entry itself.
 */
public class BLListPreference extends ListPreference {
    private CharSequence[] mBLEntrySummaries;

    public BLListPreference(Context context) {
        super(context);
    }

    public BLListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BLListPreference);
        mBLEntrySummaries = a.getTextArray(R.styleable.BLListPreference_entrySummaries);
        a.recycle();
    }

    public CharSequence[] getBLEntrySummaries() {
        return mBLEntrySummaries;
    }

    public void setBLEntrySummaries(Context context, int resId) {
        mBLEntrySummaries = context.getResources().getTextArray(resId);
        syncSummary();
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        syncSummary();
    }

    @Override
    public void setEntryValues(CharSequence[] entryValues) {
        super.setEntryValues(entryValues);
        syncEnabled();
    }

    /**
     * A list offering fewer than two choices has nothing to change, so it is disabled.
     */
    public void syncEnabled() {
        CharSequence[] values = getEntryValues();
        setEnabled(values != null && values.length > 1);
    }

    protected void syncSummary() {
        int index = findIndexOfValue(getValue());
        if (index < 0)
            return;
        if (mBLEntrySummaries != null && index < mBLEntrySummaries.length) {
            setSummary(mBLEntrySummaries[index]);
        } else if (getEntries() != null && index < getEntries().length) {
            setSummary(getEntries()[index]);
        }
    }
}
