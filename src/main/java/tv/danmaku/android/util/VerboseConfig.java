/*
 * Implementations report through one boolean getter whether verbose output is enabled.
 */
package tv.danmaku.android.util;

/**
 * 是否允许详细日志
 */
public interface VerboseConfig {
	public boolean getEnableVerbose();
}
