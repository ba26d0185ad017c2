/*
 * Supplies search suggestions for the system search UI. An empty query returns the recent-query
 * history kept by SearchRecentSuggestionsProvider. Typed text is sent to BiliSearchSuggestApi, and
 * the results are turned into a MatrixCursor with id, text, icon, intent data and query columns. A
 * network, HTTP, JSON or API failure falls back to the same history query, so the user still sees
 * suggestions.
 */
package tv.danmaku.bili.providers;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.json.JSONException;

import tv.danmaku.bili.api.BiliSearchSuggest;
import tv.danmaku.bili.api.BiliSearchSuggestApi;
import tv.danmaku.bili.api.exception.BiliApiException;
import tv.danmaku.bili.http.HttpCacheSaver;

public class BiliSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	public static final String AUTHORITY = "tv.danmaku.bili.providers.BiliSearchSuggestionProvider";
	public static final int MODE = DATABASE_MODE_QUERIES;

	public BiliSearchSuggestionProvider() {
		// Registers the authority and mode the base class uses to store and read history.
		// DATABASE_MODE_QUERIES keeps only the query text, with no second line.
		setupSuggestions(AUTHORITY, MODE);
	}

	@Override
	public Cursor query(Uri uri, String[] projection,
	                    String selection, String[] selectionArgs, String sortOrder) {
	    Cursor c;

	    // selectionArgs[0] holds the text typed so far.
	    if (selectionArgs[0].equals("")) {
	        c = super.query(uri, projection, selection, selectionArgs, sortOrder);
	    } else {
	        try {
	            HttpCacheSaver hcs = new HttpCacheSaver();

	            ArrayList<BiliSearchSuggest> list = BiliSearchSuggestApi.getSuggestList(getContext(), selectionArgs[0], hcs);

	            String[] columns = new String[] {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA, SearchManager.SUGGEST_COLUMN_QUERY};
	            MatrixCursor cursor = new MatrixCursor(columns);
	            c = cursor;
	            // One array is reused for every row. MatrixCursor.addRow copies the values in, so
	            // overwriting it for the next row is fine.
	            String[] temp = new String[5];
	            int id = 0;

	            // A digits-only query such as "12345" gets an extra first row "av12345", with id
	            // 0, used as display text, intent data and query. The API rows then continue from
	            // id 1.
	            if (TextUtils.isDigitsOnly(selectionArgs[0])) {
	                temp[0] = Integer.toString(id++);
	                String s = "av" + selectionArgs[0];
	                temp[1] = s;
	                // The icon is given as an android.resource URI holding a numeric resource id.
	                temp[2] = "android.resource://tv.danmaku.bili/" + "17301569";
	                temp[3] = s;
	                temp[4] = s;
	                cursor.addRow(temp);
	            }

	            // Each suggestion's value serves as display text, intent data and the query to
	            // run.
	            for (BiliSearchSuggest r : list) {
	                temp[0] = Integer.toString(id++);
	                temp[1] = r.getValue();
	                temp[2] = "android.resource://tv.danmaku.bili/" + "17301583";
	                temp[3] = r.getValue();
	                temp[4] = r.getValue();
	                cursor.addRow(temp);
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	            // Falls back to the stored history when fetching suggestions fails.
	            c = super.query(uri, projection, selection, selectionArgs, sortOrder);
	        } catch (HttpException e) {
	            e.printStackTrace();
	            c = super.query(uri, projection, selection, selectionArgs, sortOrder);
	        } catch (JSONException e) {
	            e.printStackTrace();
	            c = super.query(uri, projection, selection, selectionArgs, sortOrder);
	        } catch (BiliApiException e) {
	            e.printStackTrace();
	            c = super.query(uri, projection, selection, selectionArgs, sortOrder);
	        }
	    }

	    return c;
	}
}
