/*
 * Holds a single compile-time constant flag, VERBOSE, set to true.
 */
package tv.danmaku.contrib.android.support.v7.appcompat_plus;

public final class Pragma {
    public static final boolean VERBOSE = true;
}
