/*
 * Kinds of player stage line; the queue keeps at most one unfinished line per kind.
 */
package tv.danmaku.bili.activities.player.event;

public enum Stage {
    SimpleEvent,
    LoadDanmaku,
    ResolveMediaResource,
    PrepareMedia
}
