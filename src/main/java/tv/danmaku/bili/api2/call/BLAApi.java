/*
 * Declares an empty public class in the call package; it has no fields or methods.
 */
package tv.danmaku.bili.api2.call;

public class BLAApi {

}
