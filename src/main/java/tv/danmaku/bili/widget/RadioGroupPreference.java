/*
 * Keeps one string value for a group of RadioButtonPreference children, persists it under the
 * group's key, and checks exactly the children whose radio value equals it. Children are bound
 * when they are added and send their clicks to onRadioItemClick. That method offers the click
 * first to the item-click listener, then to the preference change listener, and only then stores
 * the value. syncChecked runs after every path, including refused clicks, so the check marks
 * always match mValue. Values are compared as strings, so the int-based lookups convert with
 * String.valueOf.
 */
package tv.danmaku.bili.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A titled group of RadioButtonPreference items, one of which is checked. The radio value of the
 * checked item is stored as a string under the group's key.
 */
public class RadioGroupPreference extends PreferenceCategory {

    public interface OnPreferenceRadioItemClickListener {
        /**
         * Called before the clicked item becomes the group's value. Returning true consumes the
         * click and leaves the value as it was.
         */
        boolean onPreferenceRadioItemClick(RadioGroupPreference radioGroup, RadioButtonPreference radioItem);
    }

    /**
     * Null until a default or persisted value is set; while it is null, no child is checked.
     */
    private String mValue;
    private OnPreferenceRadioItemClickListener mOnPreferenceRadioItemClickListener;

    public RadioGroupPreference(Context context) {
        super(context);
    }

    public RadioGroupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreferenceRadioItemClickListener(OnPreferenceRadioItemClickListener listener) {
        mOnPreferenceRadioItemClickListener = listener;
    }

    @Override
    protected boolean onPrepareAddPreference(Preference preference) {
        if (preference instanceof RadioButtonPreference) {
            RadioButtonPreference item = (RadioButtonPreference) preference;
            item.setRadioGroup(this);
            // A child added after the value is known gets its check state here, because
            // syncChecked visits only the children already present.
            item.setChecked(mValue != null && mValue.equals(item.getRadioValue()));
        }
        return super.onPrepareAddPreference(preference);
    }

    void onRadioItemClick(RadioButtonPreference item) {
        if (mOnPreferenceRadioItemClickListener != null
                && mOnPreferenceRadioItemClickListener.onPreferenceRadioItemClick(this, item)) {
            // A consumed click still resyncs, so every item shows the unchanged value.
            syncChecked();
            return;
        }
        String newValue = item.getRadioValue();
        // callChangeListener lets the OnPreferenceChangeListener veto the change; on false the old
        // value stays and the items are resynced.
        if (callChangeListener(newValue)) {
            setRadioValue(newValue);
        } else {
            syncChecked();
        }
    }

    public String getRadioValue() {
        return mValue;
    }

    /**
     * Empty or non-numeric values fall back to defValue: "2" gives 2, while null, "" or "abc" give
     * defValue.
     */
    public int getRadioValueAsInteger(int defValue) {
        if (TextUtils.isEmpty(mValue))
            return defValue;
        try {
            return Integer.parseInt(mValue);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public void setRadioValue(String value) {
        mValue = value;
        // The order is: store, persist, re-check the children, then notify, so the redraw sees the
        // new check state.
        persistString(value);
        syncChecked();
        notifyChanged();
    }

    public RadioButtonPreference findByRadioValue(int radioValue) {
        // The match is on the exact text, so a stored "02" is not found when looking up 2.
        String value = String.valueOf(radioValue);
        for (int i = 0; i < getPreferenceCount(); ++i) {
            Preference pref = getPreference(i);
            if (pref instanceof RadioButtonPreference
                    && value.equals(((RadioButtonPreference) pref).getRadioValue())) {
                return (RadioButtonPreference) pref;
            }
        }
        return null;
    }

    public void removeByRadioValue(int radioValue) {
        RadioButtonPreference item = findByRadioValue(radioValue);
        if (item != null) {
            removePreference(item);
        }
    }

    public void setRadioSummary(int radioValue, String summary) {
        RadioButtonPreference item = findByRadioValue(radioValue);
        if (item != null) {
            item.setSummary(summary);
        }
    }

    private void syncChecked() {
        for (int i = 0; i < getPreferenceCount(); ++i) {
            Preference pref = getPreference(i);
            if (pref instanceof RadioButtonPreference) {
                RadioButtonPreference item = (RadioButtonPreference) pref;
                item.setChecked(mValue != null && mValue.equals(item.getRadioValue()));
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // On restore, the persisted string is read, with the current mValue as the fallback;
        // otherwise the XML default, read as a string by onGetDefaultValue, is used and written
        // back.
        mValue = restorePersistedValue ? getPersistedString(mValue) : (String) defaultValue;
        if (!restorePersistedValue) {
            persistString(mValue);
        }
        syncChecked();
    }
}
