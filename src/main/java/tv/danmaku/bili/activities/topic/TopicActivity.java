/*
 * Builds the Intent that opens a topic by delegating to TopicSeasonPagerActivity, taking the spid
 * as either a string or an int.
 */
package tv.danmaku.bili.activities.topic;

import android.content.Context;
import android.content.Intent;

import tv.danmaku.bili.activities.topic.pager.TopicSeasonPagerActivity;

public class TopicActivity {

	public static Intent createIntent(Context context, String spName, String spid) {
		// A non-numeric spid string makes Integer.parseInt throw NumberFormatException.
		return createIntent(context, spName, Integer.parseInt(spid));
	}
	
	public static Intent createIntent(Context context, String spName, int spid) {
		return TopicSeasonPagerActivity.createIntent(context, spName, spid);
		
	}
}
