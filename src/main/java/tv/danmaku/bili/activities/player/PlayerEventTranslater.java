/*
 * Forwards the ijk player's prepared and completion callbacks to an Android Handler as messages,
 * with the player as the message object, so they are handled on the handler's thread. The handler
 * is held weakly, so once it is gone, events are dropped without error.
 */
package tv.danmaku.bili.activities.player;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayerEventTranslater implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener {
    /**
     * Weak so that registering this listener on a player does not keep the handler, and whatever
     * it references, alive.
     */
    private WeakReference<Handler> mWeakHandler;
    
    public PlayerEventTranslater(Handler handler) {
        mWeakHandler = new WeakReference<Handler>(handler);
    }

    private final void dispatchMessage(int what, IMediaPlayer mp) {
        if (mWeakHandler != null) {
            Handler handler = mWeakHandler.get();
            if (handler != null) {
                Message msg = handler.obtainMessage(what, mp);
                handler.sendMessage(msg);
            }
        }
    }
    
    @Override
    public void onPrepared(IMediaPlayer mp) {
        dispatchMessage(PlayerMessages.MEDIA_PLAYER_PREPARED, mp);
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        dispatchMessage(PlayerMessages.MEDIA_PLAYER_COMPLETION, mp);
    }
}
