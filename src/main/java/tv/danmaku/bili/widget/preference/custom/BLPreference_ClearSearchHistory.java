/*
 * Preference that, when clicked, erases the recent search queries stored by the app's search
 * suggestion provider and then shows a short toast.
 */
package tv.danmaku.bili.widget.preference.custom;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;
import android.util.AttributeSet;
import android.widget.Toast;

import tv.danmaku.bili.R;
import tv.danmaku.bili.widget.preference.BLPreference;

public class BLPreference_ClearSearchHistory extends BLPreference {

    public BLPreference_ClearSearchHistory(Context context) {
        super(context);
    }

    public BLPreference_ClearSearchHistory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BLPreference_ClearSearchHistory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onClick() {
        super.onClick();
        
        final Context context = getContext();
        // The authority string selects which suggestion provider's saved queries are cleared, so
        // it must match that provider's declared authority.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context,
                "tv.danmaku.bili.providers.BiliSearchSuggestionProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);

        // Removes every saved query in that provider before the toast is shown.
        suggestions.clearHistory();

        Toast.makeText(context, context.getString(R.string.emoticon__xiuxiu), Toast.LENGTH_SHORT).show();
    }
}
