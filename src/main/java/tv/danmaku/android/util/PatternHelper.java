/*
 * Compiles a regex once and extracts capture group 1 from the first match in a string, optionally
 * parsing it as an int.
 */
package tv.danmaku.android.util;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 封装一个Pattern，取第一个匹配的第1个分组
 */
public class PatternHelper {
	public Pattern mPattern;
	
	public PatternHelper(String pattern) {
		mPattern = Pattern.compile(pattern);
	}
	
	public PatternHelper(String pattern, int flags) {
		mPattern = Pattern.compile(pattern, flags);
		
	}
	
	public final String getFirstMatchString(String string) {
		Matcher matcher = mPattern.matcher(string);
		if (matcher != null && matcher.find()) {
			MatchResult result = matcher.toMatchResult();
			// The pattern needs at least one group, or group(1) throws IndexOutOfBoundsException;
			// an optional group that did not take part returns null.
			return result.group(1);
		} else {
			return null;
		}
	}
	
	public final int getFirstMatchInt(String string, int defaultValue) {
		String number = getFirstMatchString(string);
		if (number != null) {
			try {
				// Example: "id=(\\d+)" on "id=42" gives 42; no match, non-digits or an overflowing
				// number keep defaultValue.
				defaultValue = Integer.valueOf(number);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}
	
}
