/*
 * Builds the about screen: a title line with the app label and version name, a diagnostic line of
 * resolver version codes that a background task later extends with local and server data versions,
 * two link rows, and top and bottom margins on the credits view sized from the screen height. Each
 * optional piece hides its own view when its lookup fails, so the rest of the screen still shows.
 */
package tv.danmaku.bili.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.danmaku.android.WindowManagerHelper;
import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;
import tv.danmaku.bili.api.mdata.BLMDException;
import tv.danmaku.bili.api.mdata.BLMDUpgradeClient;
import tv.danmaku.bili.api.mediaresource.resolver.lua.LuaResolveApi;

public class AboutActivity extends AppActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_app_about);
        final Resources res = getResources();

        TextView appBrief = (TextView) findViewById(R.id.app_brief);
        try {
            // Flags 0 asks for no extra package details, since only the label resource and version
            // name are read; if the lookup of the app's own package fails, the title line is
            // removed rather than left blank.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appBrief.setText(String.format("%s %s", getString(packageInfo.applicationInfo.labelRes),
                    packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            appBrief.setVisibility(View.GONE);
        }

        final TextView extraInfo = (TextView) findViewById(R.id.extra_info);
        try {
            Context c = getApplicationContext();
            LuaResolveApi.getCoreVersionName(c);
            String binVer = LuaResolveApi.getVersionName(c);
            LuaResolveApi.getVersionCode(c);
            // The format reads four entries, indexes 0 to 3; a shorter array throws an index
            // exception, which the catch below turns into a hidden line, as does any failure in
            // the resolver calls.
            int[] codes = LuaResolveApi.getLocalVersionCodes(c);
            extraInfo.setText(String.format("%s-c:%d|%d-u:%d|%d", binVer, codes[0], codes[1],
                    codes[2], codes[3]));
        } catch (Exception e) {
            extraInfo.setVisibility(View.GONE);
        }

        AsyncTask<Void, Integer, Integer[]> task = new AsyncTask<Void, Integer, Integer[]>() {

            @Override
            protected Integer[] doInBackground(Void... params) {
                // Stays null when either version lookup throws, which leaves the diagnostic line
                // exactly as set above.
                Integer[] integers = null;
                try {
                    int localV = BLMDUpgradeClient.defaultClient(getApplicationContext())
                            .getCurrent().mVersion;
                    int serverV = BLMDUpgradeClient.defaultClient(getApplicationContext())
                            .load(false).mVersion;
                    integers = new Integer[] {
                            localV, serverV
                    };
                } catch (BLMDException e) {
                    e.printStackTrace();
                }
                return integers;
            }

            @Override
            protected void onPostExecute(Integer[] result) {
                // Appends only after both versions were read, e.g. local 12 and server 15 give the
                // suffix -l:12|s:15; the text is appended even if the view was hidden above.
                if (result != null && result.length != 0) {
                    extraInfo.append(String.format("-l:%d|s:%d", result[0], result[1]));
                }
            }
        };
        task.execute();

        TextView releaseWebSite = (TextView) findViewById(R.id.release_website);
        releaseWebSite.setText(Html
                .fromHtml("<a href=\"" + "http://bbs.forum.example/forum.php?mod=forumdisplay&fid=62"
                        + "\">反馈论坛</a>"));
        releaseWebSite.setLinkTextColor(res.getColorStateList(R.color.abcp__primary_text_holo_dark));
        // LinkMovementMethod makes the anchor tappable; without it the HTML link only renders as
        // styled text.
        releaseWebSite.setMovementMethod(LinkMovementMethod.getInstance());

        TextView biliWebSite = (TextView) findViewById(R.id.bili_website);
        biliWebSite.setText(Html.fromHtml("<a href=\"" + "http://www.video-site.example\">示例弹幕网</a>"));
        biliWebSite.setLinkTextColor(res.getColorStateList(R.color.abcp__primary_text_holo_dark));
        biliWebSite.setMovementMethod(LinkMovementMethod.getInstance());

        // 尝试让制作人员名单留予足够空间
        Display display = WindowManagerHelper.getDefaultDisplay(this);
        int width = display.getWidth();
        int height = display.getHeight();
        if (width > 0 && height > 0) {
            View directorView = findViewById(R.id.director);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) directorView
                    .getLayoutParams();
            // Pushes the credits view down by half the screen height plus 10 px and reserves half
            // below it, e.g. a 1280 px tall display gives top 650 and bottom 640, keeping the
            // existing left and right margins.
            lp.setMargins(lp.leftMargin, height / 2 + 10, lp.rightMargin, height / 2);
            directorView.setLayoutParams(lp);
        }
    }

    /**
     * Carries an empty extras bundle; the screen reads no arguments.
     */
    public static Intent createIntent(Context context) {
        Bundle bundle = new Bundle();
        final Intent intent = new Intent(context, AboutActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

}
