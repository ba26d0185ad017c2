/*
 * Gives static access to functions in the native "bili" library, which is loaded when the class is
 * initialised. Each public method goes through a lazily created singleton to call its native
 * counterpart. The CPU count is also turned into a bounded count of concurrent tasks.
 */
package tv.danmaku.bili.api;

import org.videolan.libvlc.LibVLC;

public class LibBili {
    private static volatile LibBili mInstance = null;

    private static final int CO_TASK_COUNT_MIN = 2;

    private static final int CO_TASK_COUNT_MAX = 5;

    private native int nativeGetCpuCount();

    private native int nativeGetCpuId();

    private native String nativeGetAppKey();

    private native String nativeGetAppSecret();

    public static int getCpuCount() {
        return getInstance().nativeGetCpuCount();
    }

    public static int getCpuId() {
        return getInstance().nativeGetCpuId();
    }

    public static String getAppKey() {
        return getInstance().nativeGetAppKey();
    }

    public static String getAppSecret() {
        return getInstance().nativeGetAppSecret();
    }

    public static int getSuitableConcurrentTaskCount() {
        return getSuitableConcurrentTaskCount(CO_TASK_COUNT_MIN, CO_TASK_COUNT_MAX);
    }

    /**
     * The count is the CPU count plus one, clamped to [min, max]. With the defaults, 8 CPUs give
     * 9, capped to 5, and 0 CPUs give 1, raised to 2. If min is greater than max, max wins because
     * it is applied last.
     */
    public static int getSuitableConcurrentTaskCount(int min, int max) {
        int taskCount = getCpuCount() + 1;
        taskCount = Math.max(min, taskCount);
        return Math.min(max, taskCount);
    }

    static {
        System.loadLibrary("bili");
    }

    /**
     * The lock is the LibVLC class monitor, so creation is serialised with any other code that
     * locks that class. The volatile field makes the published instance visible to other threads.
     */
    private static LibBili getInstance() {
        synchronized (LibVLC.class) {
            if (mInstance == null) {
                mInstance = new LibBili();
            }
            return mInstance;
        }
    }

}
