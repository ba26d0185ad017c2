/*
 * Enumerates three constants, STRICT, BROWSER_COMPATIBLE and RFC6532, and holds no other state.
 */
package tv.danmaku.org.apache.http.entity.mime;

public enum HttpMultipartMode
{
  STRICT, BROWSER_COMPATIBLE, RFC6532;

  private HttpMultipartMode()
  {
  }
}
