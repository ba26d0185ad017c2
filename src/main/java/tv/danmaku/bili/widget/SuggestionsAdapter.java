package tv.danmaku.bili.widget;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import tv.danmaku.android.util.DebugLog;

/**
 * Rows of the search suggestions list, filled from the searchable's suggestion provider: the
 * recent queries for empty text, remote suggestions otherwise. Each row shows the suggestion text
 * and its icon.
 */
public class SuggestionsAdapter extends ResourceCursorAdapter {
    private static final String TAG = "SuggestionsAdapter";

    private final SearchView mSearchView;
    private final SearchableInfo mSearchable;

    public SuggestionsAdapter(Context context, SearchView searchView, SearchableInfo searchable) {
        super(context, android.R.layout.simple_list_item_1, null, 0);
        mSearchView = searchView;
        mSearchable = searchable;
    }

    /**
     * Asks the provider for content://authority[/path]/search_suggest_query, the text going in the
     * selection arguments when the searchable names a selection, else as the last path segment.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        String query = (constraint == null) ? "" : constraint.toString();
        if (mSearchable == null || TextUtils.isEmpty(mSearchable.getSuggestAuthority())) {
            return null;
        }

        Uri.Builder uriBuilder = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(mSearchable.getSuggestAuthority());
        String contentPath = mSearchable.getSuggestPath();
        if (contentPath != null) {
            uriBuilder.appendEncodedPath(contentPath);
        }
        uriBuilder.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);

        String selection = mSearchable.getSuggestSelection();
        String[] selectionArgs = null;
        if (selection != null) {
            selectionArgs = new String[] { query };
        } else {
            uriBuilder.appendPath(query);
        }

        try {
            Cursor cursor = mContext.getContentResolver().query(uriBuilder.build(), null,
                    selection, selectionArgs, null);
            if (cursor != null) {
                // fill the window here, off the UI thread
                cursor.getCount();
            }
            return cursor;
        } catch (RuntimeException e) {
            DebugLog.printStackTrace(e);
            return null;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setText(getString(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1));
        Drawable icon = getIcon(context, getString(cursor, SearchManager.SUGGEST_COLUMN_ICON_1));
        textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    /**
     * Icons are android.resource://package/resid; the id is looked up in the app's resources,
     * which also hold the framework's.
     */
    private static Drawable getIcon(Context context, String iconUri) {
        if (TextUtils.isEmpty(iconUri)) {
            return null;
        }
        try {
            String id = Uri.parse(iconUri).getLastPathSegment();
            return context.getResources().getDrawable(Integer.parseInt(id));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The text to search for when the row is chosen.
     */
    @Override
    public String convertToString(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        String query = getString(cursor, SearchManager.SUGGEST_COLUMN_QUERY);
        if (query == null) {
            query = getString(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1);
        }
        return query;
    }

    private static String getString(Cursor cursor, String columnName) {
        int col = cursor.getColumnIndex(columnName);
        if (col < 0 || cursor.isNull(col)) {
            return null;
        }
        return cursor.getString(col);
    }

    /**
     * Deletes the recent queries, then sets the search text again so the list is queried anew.
     */
    public void clearHistory() {
        if (mSearchable != null) {
            new SearchRecentSuggestions(mContext, mSearchable.getSuggestAuthority(),
                    SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES).clearHistory();
        }
        mSearchView.setQuery(mSearchView.getQuery());
    }

    public void close() {
        changeCursor(null);
    }
}
