/*
 * Stand-in for the player library's media description (ijkplayer-java, old API of
 * tv.danmaku.ijk.media.player.MediaInfo), which no registry serves. Plain fields the players fill
 * and MediaInfoHolder / MediaInfoDialogBuilder read.
 */
package tv.danmaku.ijk.media.player;

public class MediaInfo {
    public String mMediaPlayerName;

    public String mVideoDecoder;
    public String mVideoDecoderImpl;

    public String mAudioDecoder;
    public String mAudioDecoderImpl;

    public IjkMediaMeta mMeta;
}
