/*
 * Holds the action string for an app-exit intent.
 */
package tv.danmaku.bili;

public class AppIntent {
	
	public static final String ACTION_EXIT_APP = "tv.danmaku.bili.AppIntent.EXIT_APP";
}
