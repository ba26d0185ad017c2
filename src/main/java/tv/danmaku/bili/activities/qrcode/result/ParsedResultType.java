/*
 * Eleven kinds a parsed scan result can be classified as.
 */
package tv.danmaku.bili.activities.qrcode.result;

public enum ParsedResultType {
  ADDRESSBOOK,
  EMAIL_ADDRESS,
  PRODUCT,
  URI,
  TEXT,
  GEO,
  TEL,
  SMS,
  CALENDAR,
  WIFI,
  ISBN
}
