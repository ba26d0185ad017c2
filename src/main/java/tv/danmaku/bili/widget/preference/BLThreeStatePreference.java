/*
 * List preference that falls back to shared three-state resource arrays for its entries, entry
 * values and per-entry summaries whenever they were left unset.
 */
package tv.danmaku.bili.widget.preference;

import android.content.Context;
import android.util.AttributeSet;

import tv.danmaku.bili.R;

public class BLThreeStatePreference extends BLListPreference {

    public BLThreeStatePreference(Context context) {
        super(context);
        initPreference(context, null);
    }
    
    public BLThreeStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference(context, attrs);
    }

    /**
     * Each array is filled only when still null, so arrays given in the XML attributes take
     * priority; both constructors run this after the superclass has read attrs.
     */
    private final void initPreference(Context context, AttributeSet attrs) {
        CharSequence[] entries = getEntries();
        if (entries == null) {
            setEntries(R.array.pref_common_threeState_entries);
        }
        
        CharSequence[] entryValues = getEntryValues();
        if (entryValues == null) {
            setEntryValues(R.array.pref_common_threeState_entryValues);
        }
        
        CharSequence[] summaries = getBLEntrySummaries();
        if (summaries == null) {
            setBLEntrySummaries(context, R.array.pref_common_threeState_summaries);
        }
    }

}
