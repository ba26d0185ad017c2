/*
 * Turns push SDK callbacks into app behaviour. A successful register command triggers alias
 * registration. A pushed message has content that parses as a URI, and its type query parameter
 * picks the screen to open. extractIntent builds that screen's Intent, or the launcher Intent when
 * parsing fails or the type is unknown. onReceiveMessage then starts the Intent with its parent
 * stack on a cleared new task.
 */
package tv.danmaku.bili.broadcast;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.net.URLDecoder;

import tv.danmaku.bili.LauncherActivity;
import tv.danmaku.bili.activities.MWebActivity;
import tv.danmaku.bili.activities.live.LiveRoomActivity;
import tv.danmaku.bili.activities.login.PushAgentAlias;
import tv.danmaku.bili.activities.topic.TopicActivity;
import tv.danmaku.bili.activities.videopagelist.VideoPageListActivity;

public class MessageReceiver extends PushMessageReceiver {

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        // Alias registration runs only for a register command whose result code is 0; every other
        // command or code is ignored.
        if ("register".equals(command)
                && message.getResultCode() == 0L) {
            PushAgentAlias.register(context);
        }
    }

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        // Any exception while building or starting the stack is swallowed, so a malformed message
        // opens nothing instead of crashing the receiver.
        try {
            TaskStackBuilder builder = TaskStackBuilder.create(context
                    .getApplicationContext());
            Intent intent = extractIntent(context, message);
            builder.addNextIntentWithParentStack(intent);
            // NEW_TASK is needed to start activities from a receiver context, and CLEAR_TASK drops
            // whatever task the app already had, so the pushed screen and its parents form the
            // whole back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            builder.startActivities();
        } catch (Exception e) {
            // ignored
        }
    }
    
    private Intent extractIntent(Context context, MiPushMessage message) {
        Intent intent = null;
        // The type is compared ignoring case; for example, a query of type=BiliLive&roomid=42
        // opens LiveRoomActivity for room 42.
        Uri uri = Uri.parse(message.getContent());
        String type = uri.getQueryParameter("type");
        try {
            if ("bilivideo".equalsIgnoreCase(type)) {
                // A missing or non-numeric avid throws NumberFormatException, which the catch
                // below absorbs, leaving intent null so the launcher fallback applies.
                int avid = Integer.parseInt(uri.getQueryParameter("avid"));
                intent = VideoPageListActivity.createActionIntent(context, avid);
            } else if ("weblink".equalsIgnoreCase(type)) {
                // The url parameter is URL-decoded once more before it reaches the web screen.
                String url = URLDecoder.decode(uri.getQueryParameter("url"));
                intent = MWebActivity.createIntent(context, url);
            } else if ("bangumi".equalsIgnoreCase(type)) {
                intent = TopicActivity.createIntent(context,
                        uri.getQueryParameter("spname"),
                        uri.getQueryParameter("spid"));
            } else if ("bililive".equalsIgnoreCase(type)) {
                int roomId = Integer.parseInt(uri.getQueryParameter("roomid"));
                intent = LiveRoomActivity.createIntent(context, roomId);
            }
        } catch (Exception e) {
            // ignored
        }
        
        // This covers an unknown or absent type as well as any exception in the branches above.
        if (intent == null) {
            intent = LauncherActivity.createIntent(context);
        }
        
        return intent; 
    }

}
