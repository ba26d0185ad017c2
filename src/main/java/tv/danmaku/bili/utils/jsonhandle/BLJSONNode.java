/*
 * Defines the node tree used to walk parsed JSON: each lookup returns another node instead of
 * null, so calls such as opt("data").opt(0).optInt() can be chained and end in a default when any
 * step misses.
 */
package tv.danmaku.bili.utils.jsonhandle;

/**
 * 对JSON中包含的元素进行抽象化，使用BLJSONNode建立一个JSON访问元素库构造和跟踪JSON元素，优化JSON解析流程。
 *
 * 如遇到不合理的调用，则退化成BLJSONValue空对象，总是返回默认值。
 */
public abstract class BLJSONNode
{
   /**
    * 按下标访问数组元素，非数组时返回BLJSONValue空对象
    */
   public abstract BLJSONNode opt(int index);

   /**
    * 按键访问对象元素，非对象时返回BLJSONValue空对象
    */
   public abstract BLJSONNode opt(String key);

   public abstract int length();
   public abstract boolean isNull();

   public int optInt()                               { return optInt(0); }
   public abstract int optInt(final int defValue);
   public long optLong()                             { return optLong(0); }
   public abstract long optLong(final long defValue);
   /**
    * The no-argument double getter defaults to NaN rather than 0, so a missing value can be told
    * apart with Double.isNaN.
    */
   public double optDouble()                         { return optDouble(Double.NaN); }
   public abstract double optDouble(final double defValue);

   public abstract String optString();
   public boolean optBoolean()                       { return optBoolean(false); }
   public abstract boolean optBoolean(final boolean defValue);
}
