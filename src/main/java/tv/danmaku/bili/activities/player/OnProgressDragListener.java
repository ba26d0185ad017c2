/*
 * Callbacks for the start, each move and the end of a progress drag, each given the current and
 * total time in milliseconds plus a text.
 */
package tv.danmaku.bili.activities.player;

public interface OnProgressDragListener {
	public void onProgressDraggingStart(int currentTimeMSec, int totalTimeMSec, String relativeText);

	public void onProgressDragging(int currentTimeMSec, int totalTimeMSec, String relativeText);

	public void onProgressDraggingEnd(int currentTimeMSec, int totalTimeMSec, String relativeText);

}
