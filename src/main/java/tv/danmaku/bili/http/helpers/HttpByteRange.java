package tv.danmaku.bili.http.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed Content-Range value: "bytes first-last/total", where the range or the total may be
 * '*' (unknown), e.g. "bytes 0-499/1234", "bytes 500-999/*", or an asterisk in place of
 * "first-last" for an unsatisfiable range.
 */
public class HttpByteRange {

	/** The unit is not "bytes". */
	public static class UnsupportedRangeFormatException extends RuntimeException {
		private static final long serialVersionUID = -3016207391858325566L;

		public UnsupportedRangeFormatException(String message) {
			super(message);
		}
	}

	/** The value does not follow the Content-Range syntax. */
	public static class RangeFormatException extends RuntimeException {
		private static final long serialVersionUID = 6571468317590436402L;

		public RangeFormatException(String message) {
			super(message);
		}
	}

	private static final Pattern PATTERN = Pattern.compile(
			"^\\s*(\\S+)\\s+(?:(\\d+)\\s*-\\s*(\\d+)|\\*)\\s*/\\s*(\\d+|\\*)\\s*$");

	private long mStart = -1;
	private long mEnd = -1;
	private long mTotalLength = -1;

	public static HttpByteRange parseContentRange(String value) {
		if (value == null)
			throw new RangeFormatException("null Content-Range");
		Matcher m = PATTERN.matcher(value);
		if (!m.matches())
			throw new RangeFormatException("invalid Content-Range: " + value);
		if (!"bytes".equalsIgnoreCase(m.group(1)))
			throw new UnsupportedRangeFormatException("unsupported range unit: " + value);

		HttpByteRange range = new HttpByteRange();
		if (m.group(2) != null) {
			range.mStart = Long.parseLong(m.group(2));
			range.mEnd = Long.parseLong(m.group(3));
			if (range.mEnd < range.mStart)
				throw new RangeFormatException("range end before start: " + value);
		}
		if (!"*".equals(m.group(4))) {
			range.mTotalLength = Long.parseLong(m.group(4));
			if (range.mEnd >= range.mTotalLength)
				throw new RangeFormatException("range end beyond total length: " + value);
		}
		return range;
	}

	/** First byte, or -1 when the range is an asterisk. */
	public long getStart() {
		return mStart;
	}

	public boolean hasEnd() {
		return mEnd >= 0;
	}

	public long getEnd() {
		return mEnd;
	}

	public boolean hasTotalLength() {
		return mTotalLength >= 0;
	}

	public long getTotalLength() {
		return mTotalLength;
	}
}
