package tv.danmaku.bilixl;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
