/*
 * Headless fragment that asks UMeng to check for an app update when it resumes, at most once per
 * 24 hours of its lifetime. initFragment adds it to a FragmentManager only when no fragment
 * already holds the tag.
 */
package tv.danmaku.bili.fragments.autoupdate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import tv.danmaku.bili.umeng.UMeng;
import tv.danmaku.bili.widget.fragments.AppFragment;

public class AutoUpdateFragment extends AppFragment {

    @SuppressWarnings("unused")
    private static final String TAG = "AutoUpdateFragment";
    private static final boolean ENABLE_VERBOSE = false;

    private final long AUTO_CHECK_MIN_PERIOD_MS = 24 * 60 * 60 * 1000; // 24h
    private long mLastCheckTime = 0;

    // static util api -------------------------------------------------------
    public static void initFragment(FragmentManager fm) {
        initFragment(fm, TAG);
    }

    public static void initFragment(FragmentManager fm, String tag) {
        Fragment f = fm.findFragmentByTag(tag);
        if (f == null) {
            fm.beginTransaction().add(newInstance(), tag).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mLastCheckTime across configuration changes such as
        // rotation, so recreating the activity does not trigger another check.
        super.setRetainInstance(true);
    }

    public void onResume() {
        super.onResume();

        long currentTime = System.currentTimeMillis();
        // With mLastCheckTime at 0 the first resume always checks, and abs also lets a clock set
        // back by a day or more trigger a check.
        if (Math.abs(currentTime - mLastCheckTime) >= AUTO_CHECK_MIN_PERIOD_MS) {
            mLastCheckTime = currentTime;
            UMeng.autoCheckUpdate(getActivity());
        }
    }

    // constructor -----------------------------------------------------------
    public static AutoUpdateFragment newInstance() {
        return new AutoUpdateFragment();
    }
}
