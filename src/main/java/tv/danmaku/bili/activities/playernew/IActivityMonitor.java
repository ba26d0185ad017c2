/*
 * Lifecycle, window focus, key and touch callbacks an implementer receives; the key and touch
 * methods return a boolean, in the Android manner of reporting whether the event was handled.
 */
package tv.danmaku.bili.activities.playernew;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

public interface IActivityMonitor {

    void onWindowFocusChanged(boolean hasFocus);

    void onActivityCreate(Bundle savedInstanceState);

    void onActivityStart();

    void onActivityResume();

    void onActivityPause();

    void onActivityStop();

    void onActivityDestroy();

    void onActivitySaveInstanceState(Bundle outState);

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    boolean onTouchEvent(MotionEvent event);

}
