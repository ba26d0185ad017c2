/*
 * Contract for animations that can freeze their elapsed time and later continue.
 */
package tv.danmaku.bili.view.animation.pausable;

public interface Pausable {
	
	/**
	 * 暂停，在执行时不计开始动画的动画时长。
	 */
	void pause();
	
	/**
	 * 继续，恢复动画计时。
	 */
	void resume();
	
}
