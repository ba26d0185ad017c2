/*
 * Shows the help screen as a preference list loaded from XML, in which three entries act as
 * buttons. Each click listener forwards to MainApp.onAppOptionsItemSelected with a menu id, so
 * these entries run the same actions as the app's menu items. Two entries also get summaries: the
 * app version formatted into a string resource, and a summary taken from the plugin package chosen
 * for this device.
 */
package tv.danmaku.bili.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import tv.danmaku.android.PackageManagerHelper;
import tv.danmaku.bili.AppPreferenceActivity;
import tv.danmaku.bili.MainApp;
import tv.danmaku.bili.R;
import tv.danmaku.bili.pluginapk.PluginApk;
import tv.danmaku.bili.pluginapk.PluginApkManager;

public class HelpActivity extends AppPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.help_preferences);
        setupPreferences();
    }

    private void setupPreferences() {
        String appVersionLable = PackageManagerHelper.getVersion(this);
        String appVersionFormat = getString(R.string.pref_summary_app_version_fmt);
        // The resource is a format string that receives the version label; a format "v%s" with
        // "1.2" gives "v1.2".
        String appVersion = String.format(appVersionFormat, appVersionLable);
        setupPref(R.string.pref_key_check_update, appVersion, new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                MainApp.onAppOptionsItemSelected(HelpActivity.this, R.id.menu_check_update);
                // Returning true marks the click as handled.
                return true;
            }
        });
        PluginApk pluginApk = PluginApkManager.getSuitablePackage(this);
        setupPref(R.string.pref_key_check_plugin_apk, pluginApk.getPrefSummary(this), new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                MainApp.onAppOptionsItemSelected(HelpActivity.this, R.id.menu_check_plugin_apk);
                return true;
            }

        });
        setupPref(R.string.pref_key_feed_back, new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                MainApp.onAppOptionsItemSelected(HelpActivity.this, R.id.menu_feed_back);
                return true;
            }
        });
    }

    /**
     * findPreference returns null for a key that is missing from the XML, and the next call then
     * throws, so the keys must match the preference resource.
     */
    private void setupPref(int keyId, Preference.OnPreferenceClickListener listener) {
        String key = getString(keyId);
        Preference pref = findPreference(key);
        pref.setOnPreferenceClickListener(listener);
    }

    private void setupPref(int keyId, String summary, Preference.OnPreferenceClickListener listener) {
        String key = getString(keyId);
        Preference pref = findPreference(key);
        pref.setSummary(summary);
        pref.setOnPreferenceClickListener(listener);
    }

    /**
     * The bundle is empty because the activity reads no extras.
     */
    public static Intent createIntent(Context context) {
        Bundle extras = new Bundle();
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtras(extras);
        return intent;
    }
}
