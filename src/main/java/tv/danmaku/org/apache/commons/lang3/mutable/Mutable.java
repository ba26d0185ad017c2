/*
 * Declares a generic getValue and setValue pair over one value type T.
 */
package tv.danmaku.org.apache.commons.lang3.mutable;

public abstract interface Mutable<T>
{
  public abstract T getValue();

  public abstract void setValue(T value);
}
