/*
 * Defines two string key constants, one for a name entry and one for an id entry.
 */
package tv.danmaku.android.loader;

public class LoaderBundle {

    public static final String _BUNDLE_NAME = "_name";
    public static final String _BUNDLE_ID = "_id";
}
