/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package tv.danmaku.android;

public class SearchManagerHelper {
}
