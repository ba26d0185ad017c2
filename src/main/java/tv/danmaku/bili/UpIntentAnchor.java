/*
 * Lets an object hold and return the Intent it uses as its up-navigation target.
 */
package tv.danmaku.bili;

import android.content.Intent;

public interface UpIntentAnchor {
    
    public void setAnchorUpIntent(Intent upIntent);
    
    public Intent getAnchorUpIntent();
}
