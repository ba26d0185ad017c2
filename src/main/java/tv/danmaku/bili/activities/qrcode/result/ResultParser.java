/*
 * Converts zxing's parsed result into the app's ParsedResult, keeping zxing's type whenever the
 * app's enum has a constant of the same name.
 */
package tv.danmaku.bili.activities.qrcode.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.URIParsedResult;

/**
 * Parses a decoded code with zxing's result parsers into the app's ParsedResult.
 */
public final class ResultParser {

    private ResultParser() {
    }

    public static ParsedResult parseResult(Result rawResult) {
        com.google.zxing.client.result.ParsedResult result = com.google.zxing.client.result.ResultParser
                .parseResult(rawResult);
        ParsedResultType type;
        try {
            // Matching is by enum constant name; a zxing type the app lacks throws here and falls
            // back to TEXT.
            type = ParsedResultType.valueOf(result.getType().name());
        } catch (IllegalArgumentException e) {
            type = ParsedResultType.TEXT;
        }
        if (result instanceof URIParsedResult) {
            return new ParsedResult(type, ((URIParsedResult) result).getURI());
        }
        return new ParsedResult(type, result.getDisplayResult());
    }
}
