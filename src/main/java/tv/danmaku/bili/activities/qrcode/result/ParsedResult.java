package tv.danmaku.bili.activities.qrcode.result;

/**
 * What a scanned code says: its kind and its text (for a URI, the URI itself).
 */
public final class ParsedResult {

    private final ParsedResultType mType;
    private final String mText;

    ParsedResult(ParsedResultType type, String text) {
        mType = type;
        mText = text;
    }

    public ParsedResultType getType() {
        return mType;
    }

    @Override
    public String toString() {
        return mText;
    }
}
