/*
 * Declares an empty public class with no fields or methods.
 */
package tv.danmaku.bilixl;

public class Dummy {
}
