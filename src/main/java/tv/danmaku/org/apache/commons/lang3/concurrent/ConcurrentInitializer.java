/*
 * Declares one generic get() returning T that may throw ConcurrentException.
 */
package tv.danmaku.org.apache.commons.lang3.concurrent;

public abstract interface ConcurrentInitializer<T>
{
  public abstract T get()
    throws ConcurrentException;
}
