/*
 * Stand-in for the pull-to-refresh library's loading indicator labels
 * (com.handmark.pulltorefresh.library.ILoadingLayout), which no registry serves.
 */
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
    /** The text shown while the list is being pulled, before the pull is far enough to refresh. */
    void setPullLabel(CharSequence pullLabel);
}
