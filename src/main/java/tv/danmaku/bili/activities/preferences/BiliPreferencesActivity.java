/*
 * The app's preference screen: it inflates the preference XML, wires binders to the default
 * preference file, and can open a nested screen at launch. createIntent builds the launching
 * intent, optionally carrying the key of the screen to open. Two binders start other activities
 * for a result, so they are kept in fields, and onActivityResult routes each result to its binder
 * by request code.
 */
package tv.danmaku.bili.activities.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.ListAdapter;

import tv.danmaku.bili.AppPreferenceActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.activities.preferences.binders.ChoosePlayerModePrefBinder;
import tv.danmaku.bili.activities.preferences.binders.DisablePushPrefBinder;
import tv.danmaku.bili.activities.preferences.binders.MainPrefGroupBinder;
import tv.danmaku.bili.activities.preferences.binders.PrefBinderEnv;
import tv.danmaku.bili.activities.preferences.binders.danmaku.DanmakuEnginePrefBinder;
import tv.danmaku.bili.activities.preferences.binders.danmaku.DanmakuMaxOnScreenPrefBinder;
import tv.danmaku.bili.activities.preferences.binders.danmaku.DanmakuTextStylePrefBinder;
import tv.danmaku.bili.activities.preferences.binders.download.DownloadStoragePrefBinder2;

public class BiliPreferencesActivity extends AppPreferenceActivity {

    public static final String TAG = BiliPreferencesActivity.class.getName();

    /**
     * Extra holding the preference key of the nested screen to open right after creation.
     */
    public static final String EXTRA_INITIAL_SHOW_SCREEN_KEY = "bili_preferences_initial_show_screen_key";
    /**
     * Request codes handed to the binders and matched again in onActivityResult, so each must stay
     * distinct.
     */
    public static final int REQ_CODE__FROM_CHOOSE_PLAYER_MODE = 1;
    public static final int REQ_CODE__FROM_CHOOSE_FOLDER = 10;

    private ChoosePlayerModePrefBinder mChoosePlayerModePrefBinder;
    private DownloadStoragePrefBinder2 mDownloadStoragePrefBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        setupPreferences();

        final Intent intent = getIntent();
        final String initialShowScreenKey = intent != null && intent.getExtras() != null
                ? intent.getExtras().getString(EXTRA_INITIAL_SHOW_SCREEN_KEY)
                : null;
        if (!TextUtils.isEmpty(initialShowScreenKey)) {
            // Posting defers the search to a later pass of the main loop, after onCreate has
            // returned and the activity has set up its list.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int position;
                    PreferenceScreen screen = getPreferenceScreen();
                    ListAdapter adapter = screen.getRootAdapter();
                    // Linear scan over the root adapter's items; break leaves position at the
                    // first preference whose key matches.
                    for (position = 0 ; position < adapter.getCount(); ++position) {
                        Object item = adapter.getItem(position);
                        if (item instanceof Preference) {
                            Preference pref = (Preference)item;
                            if (pref.hasKey() && pref.getKey().equals(initialShowScreenKey))
                                break;
                        }
                    }
                    if (position != -1) {
                        // Clicking the item with a null parent and view acts as if the user had
                        // tapped it, which for a nested PreferenceScreen shows that screen.
                        screen.onItemClick(null, null, position, 0);
                    }
                }
            });
        }
    }

    private void setupPreferences() {
        SharedPreferences sharedPreferences = BiliPreferences.getDefaultSharedPreferences(this);
        // One binder environment, built over the default preference file, is shared by every
        // binder set up below.
        PrefBinderEnv binderEnv = PrefBinderEnv.getBinderEnv(this, sharedPreferences);

        MainPrefGroupBinder.setupPrefBinder(binderEnv);

        mChoosePlayerModePrefBinder =
            ChoosePlayerModePrefBinder.setupPrefBinder(binderEnv, REQ_CODE__FROM_CHOOSE_PLAYER_MODE);

        mDownloadStoragePrefBinder =
            DownloadStoragePrefBinder2.setupPrefBinder(binderEnv, REQ_CODE__FROM_CHOOSE_FOLDER);

        DanmakuEnginePrefBinder.setupPrefBinder(binderEnv);

        DanmakuTextStylePrefBinder.setupPrefBinder(binderEnv);

        DanmakuMaxOnScreenPrefBinder.setupPrefBinder(binderEnv);

        DisablePushPrefBinder.setupPrefBinder(binderEnv);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQ_CODE__FROM_CHOOSE_PLAYER_MODE: {
            // The player-mode result is forwarded only when data is present, while the folder
            // result below is forwarded even with null data.
            if (data != null) {
                mChoosePlayerModePrefBinder.onActivityResult(requestCode, resultCode, data);
            }
        }
        break;

        case REQ_CODE__FROM_CHOOSE_FOLDER: {
            mDownloadStoragePrefBinder.onActivityResult(requestCode, resultCode, data);
        }
        break;
        }
    }

    public static Intent createIntent(final Context context) {
        // The null literal resolves to the String overload, which adds no extra.
        return createIntent(context, null);
    }

    public static Intent createIntent(final Context context, int initialShowScreenKeyStringId) {
        // Turns the string resource id into the key text; an id that does not exist makes
        // getString throw Resources.NotFoundException.
        String initialShowScreenKey = context.getResources().getString(initialShowScreenKeyStringId);
        return createIntent(context, initialShowScreenKey);
    }

    public static Intent createIntent(final Context context, String initialShowScreenKey) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(context, BiliPreferencesActivity.class);

        // A null or empty key leaves the bundle empty, yet the bundle is still attached, so
        // onCreate finds extras but no key and shows the top screen.
        if (!TextUtils.isEmpty(initialShowScreenKey))
            bundle.putString(EXTRA_INITIAL_SHOW_SCREEN_KEY, initialShowScreenKey);
        intent.putExtras(bundle);

        return intent;
    }
}
