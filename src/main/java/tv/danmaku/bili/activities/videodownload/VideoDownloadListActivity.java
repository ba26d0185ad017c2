/*
 * Hosts the download list screen by placing a VideoDownloadListFragment in the body container;
 * createIntent builds the explicit intent that opens it.
 */
package tv.danmaku.bili.activities.videodownload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import tv.danmaku.bili.AppActionBarActivity;
import tv.danmaku.bili.R;

public class VideoDownloadListActivity extends AppActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bili_fragment_simple);

        // On recreation the fragment manager restores the existing fragment, so adding one only on
        // a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            final Fragment f = VideoDownloadListFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.body, f).commit();
        }
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, VideoDownloadListActivity.class);
        return intent;
    }

}
