package tv.danmaku.bili.activities.qrcode.result;

import android.app.Activity;

/**
 * Base of what the scanner does with a parsed code: the title and text it shows for it.
 */
public abstract class ResultHandler {

    private final ParsedResult mResult;

    ResultHandler(Activity activity, ParsedResult result) {
        mResult = result;
    }

    public final ParsedResult getResult() {
        return mResult;
    }

    public abstract int getDisplayTitle();

    public CharSequence getDisplayContents() {
        return mResult.toString().replace("\r", "");
    }
}
