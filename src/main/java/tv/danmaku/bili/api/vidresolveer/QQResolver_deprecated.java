/*
 * Declares an empty deprecated class with no fields, methods or behavior.
 */
package tv.danmaku.bili.api.vidresolveer;

@Deprecated
public class QQResolver_deprecated {
}
