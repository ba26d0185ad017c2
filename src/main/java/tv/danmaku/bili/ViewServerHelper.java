/*
 * Activity lifecycle hooks whose bodies are empty, so calling them has no effect.
 */
package tv.danmaku.bili;

import android.app.Activity;

public class ViewServerHelper {
    
    public static void onCreate(Activity activity) {
    }
    
    public static void onResume(Activity activity) {
    }
    
    public static void onDestroy(Activity activity) {
    }
}
