/*
 * A thread pool fixed at one thread over an unbounded queue, so submitted download tasks run one
 * at a time in the order they were queued; the 300-second keep-alive has no effect because core
 * and max size are both 1 and core timeout is not enabled.
 */
package tv.danmaku.bili.services.videodownload.manager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VideoDownloadThreadPoolExecutor extends ThreadPoolExecutor {
    private static final int CORE_POOL_SIZE = 1;
    private static final long KEEP_ALIVE_SECONDS = 300L;
    private static final int MAX_POOL_SIZE = 1;

    public VideoDownloadThreadPoolExecutor() {
        super(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }
}
