/*
 * Measures bytes received by the current process UID through TrafficStats.getUidRxBytes, starting
 * from construction. getBytes returns the change since its previous call and advances the interval
 * marks that getTime reads. getTotalBytes returns the change since construction without moving
 * those marks. A platform reading of -1 makes both return -1, and a -1 baseline is replaced by the
 * first valid reading.
 */
package tv.danmaku.bili.trafficstats;

import android.net.TrafficStats;

public class TrafficStatsHolder {
  // 进程UID
  private int processUID = 0;

  // 开始时间.
  private long startTime = 0;
  // 上次统计以来的流量
  public long bytes = 0;
  public long duration = 0;
  // 开始时流量
  private long startTrafficBytes = 0;
  // 结束时间
  private long endTime = 0;
  // 当前流量
  private long currentTrafficBytes = 0;

  /**
   * Start of the interval that getTime reports; it takes the previous endTime on each getBytes
   * call.
   */
  private long lastTime = 0;

  private long lastTrafficBytes = 0;

  public static TrafficStatsHolder newInstance() {
    return new TrafficStatsHolder();
  }

  // 构造函数
  public TrafficStatsHolder() {
    processUID = android.os.Process.myUid();

    startTime = System.currentTimeMillis();
    endTime = startTime;
    lastTime = startTime;

    startTrafficBytes = getCurrentProcessTrafficBytes();
    currentTrafficBytes = startTrafficBytes;
    lastTrafficBytes = startTrafficBytes;
  }

  private long getCurrentProcessTrafficBytes() {
    return TrafficStats.getUidRxBytes(processUID);
  }

  // 计算相对流量.
  public long getBytes() {
    long ret = -1;
    // Done before endTime is restamped, so calls to getBytes at 1000 ms and 4000 ms leave getTime
    // at 3000.
    lastTime = endTime;
    currentTrafficBytes = getCurrentProcessTrafficBytes();
    if (currentTrafficBytes != -1) {
      // A baseline that was unavailable becomes the current reading, so the first valid delta is
      // 0.
      if (lastTrafficBytes == -1) {
        lastTrafficBytes = currentTrafficBytes;
      }
      if (startTrafficBytes == -1) {
        startTrafficBytes = currentTrafficBytes;
      }
      bytes = currentTrafficBytes - lastTrafficBytes;
      lastTrafficBytes = currentTrafficBytes;
      endTime = System.currentTimeMillis();
      ret = bytes;
    }
    return ret;
  }

  // 计算总流量.
  public long getTotalBytes() {
    long ret = -1;
    currentTrafficBytes = getCurrentProcessTrafficBytes();
    if (currentTrafficBytes != -1) {
      if (startTrafficBytes == -1) {
        startTrafficBytes = currentTrafficBytes;
      }
      ret = currentTrafficBytes - startTrafficBytes;
    }
    return ret;
  }

  /**
   * Changes only when getBytes is called; getTotalBytes does not touch either time.
   */
  public long getTime() {
    return endTime - lastTime;
  }

  public long getTotalTime() {
    return endTime - startTime;
  }
}
