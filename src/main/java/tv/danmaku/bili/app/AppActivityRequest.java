/*
 * Integer codes, one for a login request and two for results.
 */
package tv.danmaku.bili.app;

public class AppActivityRequest {
    public static final int REQUEST_LOGIN = 1001;

    
    public static final int RET_OK     = 1001;
    public static final int RET_FAILED = 1002;

}
