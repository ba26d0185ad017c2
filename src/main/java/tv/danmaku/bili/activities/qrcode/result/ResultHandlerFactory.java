package tv.danmaku.bili.activities.qrcode.result;

import android.text.TextUtils;

import com.google.zxing.Result;

import tv.danmaku.bili.activities.qrcode.CaptureActivity;

public final class ResultHandlerFactory {

	private ResultHandlerFactory() {
	}

	/**
	 * Returns null for non-URI results and for an empty URI string, so callers must check for
	 * null.
	 */
	public static ResultHandler makeResultHandler(CaptureActivity activity,
			Result rawResult) {
		ResultHandler result = null;
		ParsedResult parsedResult = parseResult(rawResult);

		if (parsedResult.getType() == ParsedResultType.URI) {
			String url = parsedResult.toString();
			if (!TextUtils.isEmpty(url)) {
				// The prefix match is case-sensitive, so a different casing falls to
				// BiliResultHandler.
				if (url.startsWith("bili://login")) {
					result = new BiliRemoteLoginResultHandler(activity,
							parsedResult);
				} else {
					result = new BiliResultHandler(activity, parsedResult);
				}
			}
		}

		return result;
	}

	private static ParsedResult parseResult(Result rawResult) {
		return ResultParser.parseResult(rawResult);
	}

}
