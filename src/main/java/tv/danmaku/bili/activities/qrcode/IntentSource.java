/*
 * Declares four constants naming where an intent comes from, including NONE.
 */
package tv.danmaku.bili.activities.qrcode;

enum IntentSource {
    NATIVE_APP_INTENT, PRODUCT_SEARCH_LINK, ZXING_LINK, NONE
}
