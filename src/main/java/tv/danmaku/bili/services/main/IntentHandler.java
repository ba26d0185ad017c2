/*
 * Contract pairing one intent action string with the code that processes intents carrying that
 * action.
 */
package tv.danmaku.bili.services.main;

import android.content.Context;
import android.content.Intent;

public interface IntentHandler {
    public String getAction();

    public void onHandleIntent(Context context, Intent intent);
}
