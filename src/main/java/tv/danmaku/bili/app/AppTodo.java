/*
 * Empty class with no fields or methods; it holds nothing.
 */
package tv.danmaku.bili.app;

public class AppTodo {
}
