/*
 * Leaf node holding one scalar JSON value; every lookup into it yields the shared null value, and
 * each typed getter passes the stored object to a BLJSON conversion and keeps the default when
 * that conversion returns null.
 */
package tv.danmaku.bili.utils.jsonhandle;

public class BLJSONValue extends BLJSONNode
{
   /**
    * Shared empty leaf returned by failed lookups in the node classes; isNull() is true for it and
    * each getter returns its default.
    */
   public static final BLJSONValue sNullValue = new BLJSONValue(null);

   public final Object mValueObject;

   public BLJSONValue(final Object valueObject)
   {
      mValueObject = valueObject;
   }

   @Override
   public boolean isNull()
   {
      return mValueObject == null;
   }

   @Override
   public int length()
   {
      return 0;
   }

   @Override
   public BLJSONNode opt(String key)
   {
      return sNullValue;
   }

   @Override
   public BLJSONNode opt(int index)
   {
      return sNullValue;
   }

   @Override
   public boolean optBoolean(final boolean defValue)
   {
      // The default stands unless the value exists and BLJSON.toBoolean gives a non-null result.
      boolean retValue = defValue;
      if (mValueObject != null) {
         final Boolean result = BLJSON.toBoolean(mValueObject);
         if (result != null) {
            retValue = result.booleanValue();
         }
      }
      return retValue;
   }

   @Override
   public double optDouble(double defValue)
   {
      if (mValueObject != null) {
         final Double retValue = BLJSON.toDouble(mValueObject);
         if (retValue != null) {
            defValue = retValue.doubleValue();
         }
      }
      return defValue;
   }

   @Override
   public int optInt(int defValue)
   {
      if (mValueObject != null) {
         final Integer retValue = BLJSON.toInteger(mValueObject);
         if (retValue != null) {
            defValue = retValue.intValue();
         }
      }
      return defValue;
   }

   @Override
   public long optLong(long defValue)
   {
     if (mValueObject != null) {
        final Long retValue = BLJSON.toLong(mValueObject);
        if (retValue != null) {
           defValue = retValue.longValue();
        }
     }
     return defValue;
   }

   @Override
   public String optString()
   {
      // Unlike the numeric getters this takes no default: a missing value and a failed conversion
      // both give null.
      String result = null;
      if (mValueObject != null) {
         result = BLJSON.toString(mValueObject);
         if (result == null) {
            result = null;
         }
      }
      return result;
   }
}
