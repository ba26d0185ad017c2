/*
 * Waits on a Future and turns interruption, task failure and cancellation into a null result after
 * logging the exception. The one-argument form blocks until the task ends. The timed form waits at
 * most mills milliseconds and also returns null on timeout. A task that yields null on success
 * cannot be told apart from a failure.
 */
package tv.danmaku.android.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FutureHelper {
	
	/**
	 * 等待任务完成并返回结果
	 * InterruptedException, ExecutionException, CancellationException 时返回null
	 */
	public static <T> T getQuietly(Future<T> task) {
		try {
			return task.get();
		} catch (InterruptedException e) {
			DebugLog.printStackTrace(e);
		} catch (ExecutionException e) {
			DebugLog.printStackTrace(e);
		} catch(CancellationException e) {
			DebugLog.printStackTrace(e);
		}
		return null;
	}
	
	/**
	 *  最多等待mills毫秒，超时或出错时返回null
	 */
	public static <T> T getQuietly(Future<T> task, long mills) {
		try {
			return task.get(mills, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			DebugLog.printStackTrace(e);
		} catch (ExecutionException e) {
			DebugLog.printStackTrace(e);
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch(CancellationException e) {
			DebugLog.printStackTrace(e);
		}
		return null;
	}
}
