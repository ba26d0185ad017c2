/*
 * Runs posted Runnables one at a time, in order of due time, on a single shared HandlerThread.
 * init creates the instance once under a class lock, and quit stops its looper and drops it.
 */
package tv.danmaku.bili.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class GlobalBgThread {	
	private static final String TID = "GlobalBackgroundWorker";
	private static GlobalBgThread sInstance;
	
	private static class GlobalBgHandler extends Handler{
		public GlobalBgHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}
	
	private Looper mLooper;
	private Handler mHandler;
	
	protected GlobalBgThread(){
		HandlerThread mThread = new HandlerThread(TID, 1);
		mThread.start();
		mLooper = mThread.getLooper();
		mHandler = new GlobalBgHandler(mLooper);
	}
	
	public static void init(){
		synchronized(GlobalBgThread.class){
			if(sInstance == null)
				sInstance = new GlobalBgThread();
		}
	}
	
	public static void quit() {
		synchronized(GlobalBgThread.class){
			if(sInstance != null){
				sInstance.quit_l();
				sInstance = null;
			}
		}
	}
	
	/**
	 * Looper.quit ends the loop without running messages still queued, so any pending delayed
	 * tasks are lost.
	 */
	public void quit_l(){
		if(mLooper != null){
			mLooper.quit();
			mLooper = null;
		}
		mHandler = null;
	}	
	
	public void post_l(Runnable r, long delayMillis){
		mHandler.postDelayed(r, delayMillis);
	}
	
	/**
	 * Both static posters use sInstance without a lock or null check. init must come first, and
	 * calling them after quit throws a NullPointerException.
	 */
	public static void post(Runnable r){
		sInstance.post_l(r, 0);
	}
	
	public static void postDelayed(Runnable r, long delayMillis){
		sInstance.post_l(r, delayMillis);
	}
}
