/*
 * Declares one generic build() method that returns a value of type T.
 */
package tv.danmaku.org.apache.commons.lang3.builder;

public abstract interface Builder<T>
{
  public abstract T build();
}
