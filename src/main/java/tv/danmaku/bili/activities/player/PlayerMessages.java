/*
 * Integer message codes that player components post through a Handler, plus a toast payload type
 * sent with the toast codes. Every code value in the class is distinct, so a handler can switch on
 * them without ambiguity. Codes sit in numeric groups such as 10xxx for resolving, 50xxx for
 * player callbacks, 60xxx for danmaku input and 70xxx for toasts and traffic. The group is a
 * convention only; for example, the danmaku resolve codes fall inside the 102xx block.
 */
package tv.danmaku.bili.activities.player;

public class PlayerMessages {
    public static final int MEDIA_RESOURCE_RESOLVE_BEGIN    = 10100;
    public static final int MEDIA_RESOURCE_RESOLVE_END      = 10101;

    public static final int PLAYER_PARAMS_SUCCEEDED_TO_RESOLVE  = 10201;
    public static final int PLAYER_PARAMS_FAILED_TO_RESOLVE     = 10202;
    public static final int PLAYER_PARAMS_PLAYER_BUFFERING_START   = 10207;
    public static final int PLAYER_PARAMS_PLAYER_BUFFERING_UPDATE  = 10208;
    public static final int PLAYER_PARAMS_SEND_PLAYER_REPORT    = 10205;
    public static final int PLAYER_PARAMS_SEND_RESOLVE_REPORT   = 10206;
    
    public static final int PLAYER_ONLINE_STATE_UPDATE          = 10209;

    /**
     * PlayerEventTranslater sends these two codes with the IMediaPlayer as the message object.
     */
    public static final int MEDIA_PLAYER_PREPARED       = 50100;
    public static final int MEDIA_PLAYER_COMPLETION     = 50101;
    
    public static final int DANMAKU_RESOLVED             = 10203;
    public static final int DANMAKU_RESOLVE_BEGIN        = 10204;

    public static final int DANMAKU_INPUT_FINISHED      = 60000;
    public static final int DANMAKU_APPEND_NEW                  = 60001;
    public static final int DANMAKU_APPEND_NEW_DMID_FROM_ME     = 60002;
    
    public static final int SHOW_TOAST_MESSAGE                  = 70000;
    public static final int HIDE_TOAST_MESSAGE                  = 70001;
    public static final int SHOW_CENTER_TOAST_MESSAGE           = 70002;
    
    public static final int CHECK_BUFFERING                     = 20100;
    
    public static final int READY_FOR_NEXT_SEGMENT              = 20201;
    
    public static final int SAVE_BREAK_POINT                    = 20202;
    
    public static final int FEED_TRAFFIC_STATS                  = 70003;
    
    /**
     * Payload for the toast codes: the text, a duration chosen from the LENGTH constants or any
     * other int, and whether to place it at the bottom.
     */
    public static class ToastMessage {
        public static final int LENGTH_UNLIMITED    = 500000;
        public static final int LENGTH_LONG_30SEC   = 30000;
        public static final int LENGTH_LONG         = 5000;
        public static final int LENGTH_SHORT        = 1000;
        public static final int LENGTH_COMMON       = 100; 
        public String   text;
        public int      duration;
        public boolean  showAtBottom;

        // shared instance reused by obtain()
        static ToastMessage msg = new ToastMessage();
        
        public ToastMessage() {
        }
        
        public ToastMessage(String text, int duration) {
            this.text         = text;
            this.duration     = duration;
            this.showAtBottom = false;
        }
        
        /**
         * Allocates nothing: it sets all three fields on the shared instance, so two successive
         * calls return the same object.
         */
        public static ToastMessage obtain(String text, int duration, boolean showAtBottom) {
            msg.text         = text;
            msg.duration     = duration;
            msg.showAtBottom = showAtBottom;
            return msg;
        }
    }
}
