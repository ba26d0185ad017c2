package tv.danmaku.bili.activities.qrcode.common.executor;

import android.os.AsyncTask;

/**
 * Hands out the AsyncTaskExecInterface to run tasks with: every task goes to the shared thread
 * pool, so long tasks (a remux, a comment being sent) don't queue behind each other.
 */
public final class AsyncTaskExecManager {

    public AsyncTaskExecInterface build() {
        return new PoolAsyncTaskExecInterface();
    }

    private static final class PoolAsyncTaskExecInterface implements AsyncTaskExecInterface {

        @Override
        public <T> void execute(AsyncTask<T, ?, ?> task, T... param) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        }
    }
}
