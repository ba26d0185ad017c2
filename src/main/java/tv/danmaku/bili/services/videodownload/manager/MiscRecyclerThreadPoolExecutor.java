/*
 * Single-thread executor with an unbounded queue, so queued closes run one at a time off the
 * caller's thread in submission order; executeClose wraps a Closeable in CloseRunnable.
 */
package tv.danmaku.bili.services.videodownload.manager;

import java.io.Closeable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MiscRecyclerThreadPoolExecutor extends ThreadPoolExecutor {
	
	private static final int CORE_POOL_SIZE = 1;
	private static final int MAX_POOL_SIZE = 1;
	private static final long KEEP_ALIVE_SECONDS = 300l;

	public MiscRecyclerThreadPoolExecutor() {
		super(
				CORE_POOL_SIZE, MAX_POOL_SIZE, 
				KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
	}
	
	public final void executeClose(Closeable closeable) {
		// A null Closeable is ignored rather than queued.
		if(closeable != null) {
			super.execute(new CloseRunnable(closeable));
		}
	}
}
