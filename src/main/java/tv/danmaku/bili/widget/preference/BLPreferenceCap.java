/*
 * Single-method contract for a preference to report whether it should be hidden.
 */
package tv.danmaku.bili.widget.preference;

public interface BLPreferenceCap {
    public boolean shouldHide();
}
