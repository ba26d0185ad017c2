/*
 * Builds the player's media info alert dialog from table rows inflated out of layouts.
 * createMediaInfoDialog uses a short table of resolution, player and decoders when the stream
 * metadata is absent. Otherwise createIjkMediaInfoDialog lays out sections for the player, the
 * media, the video stream and the audio stream. The addRow, addRow2 and addSection2 helpers each
 * inflate one row or header, fill its texts and append it to the table. Rows therefore appear in
 * the order of the calls. Both dialogs carry only a close button.
 */
package tv.danmaku.bili.activities.player;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Locale;

import tv.danmaku.bili.R;
import tv.danmaku.bili.view.danmaku.DanmakuPlayerInfo;
import tv.danmaku.ijk.media.player.IjkMediaMeta;
import tv.danmaku.ijk.media.player.MediaInfo;
import tv.danmaku.media.MediaInfoHolder;

public class MediaInfoDialogBuilder {
    /**
     * Resolves the string resource through the table's context and delegates to the string form.
     */
    public static void addRow(TableLayout table, int keyId, String value) {
        addRow(table, table.getContext().getString(keyId), value);
    }
    
    public static void addRow(TableLayout table, String key, String value) {
        // Inflated with the table as parent but not attached, so the row gets the table's layout
        // params; addView attaches it after its texts are set.
        ViewGroup channelRow = (ViewGroup)LayoutInflater.from(table.getContext()).inflate(R.layout.bili_app_info_dialog_row,
                table, false);
        // A null or empty key or value is skipped, leaving that cell with whatever text the layout
        // defines.
        if (!TextUtils.isEmpty(key)) {
            TextView keyView = (TextView)channelRow.findViewById(R.id.key);
            keyView.setText(key);
        }
        if (!TextUtils.isEmpty(value)) {
            TextView valueView = (TextView)channelRow.findViewById(R.id.value);
            valueView.setText(value);
        }
        table.addView(channelRow);
    }

    public static void addRow2(TableLayout table, int keyId, String value) {
        addRow2(table, table.getContext().getString(keyId), value);
    }

    /**
     * Same as addRow but uses the two-column row layout of the detailed dialog.
     */
    public static void addRow2(TableLayout table, String key, String value) {
        ViewGroup channelRow = (ViewGroup)LayoutInflater.from(table.getContext()).inflate(R.layout.bili_app_info_dialog2_row,
                table, false);
        if (!TextUtils.isEmpty(key)) {
            TextView keyView = (TextView)channelRow.findViewById(R.id.key);
            keyView.setText(key);
        }
        if (!TextUtils.isEmpty(value)) {
            TextView valueView = (TextView)channelRow.findViewById(R.id.value);
            valueView.setText(value);
        }
        table.addView(channelRow);
    }

    public static void addSection2(TableLayout table, int keyId) {
        addSection2(table, table.getContext().getString(keyId));
    }

    /**
     * Adds a section header row; an empty title leaves the layout's own title text.
     */
    public static void addSection2(TableLayout table, String title) {
        ViewGroup channelRow = (ViewGroup)LayoutInflater.from(table.getContext()).inflate(R.layout.bili_app_info_dialog2_section,
                table, false);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = (TextView)channelRow.findViewById(R.id.title);
            titleView.setText(title);
        }
        table.addView(channelRow);
    }

    /**
     * Builds the same dialog without the danmaku engine row.
     */
    public static AlertDialog createMediaInfoDialog(Context context, MediaInfoHolder mediaInfo) {
        return createMediaInfoDialog(context, mediaInfo, null);
    }
    
    public static AlertDialog createMediaInfoDialog(Context context, MediaInfoHolder mediaInfo, DanmakuPlayerInfo playerInfo) {
        AlertDialog dialog;
        
        // The detailed view needs the holder, its MediaInfo and its meta all present; if any is
        // missing the short table is used.
        if (mediaInfo == null || mediaInfo.mMediaInfo == null || mediaInfo.mMediaInfo.mMeta == null) {
            // 不能显示媒体详情, 输出最简略信息
            int id = R.layout.bili_app_info_dialog;
            View v = LayoutInflater.from(context).inflate(id, null);
            TableLayout table = (TableLayout)v.findViewById(R.id.info_table);
            addRow(table, R.string.VideoView_resolution, mediaInfo.getResolution());
            addRow(table, R.string.VideoView_player, mediaInfo.getPlayerInline());
            addRow(table, R.string.VideoView_video_decode, mediaInfo.getVideoDecoderInline());
            addRow(table, R.string.VideoView_audio_decode, mediaInfo.getAudioDecoderInline());
            // The danmaku engine row appears only when player info is given, in both variants.
            if (playerInfo != null) {
                addRow(table, R.string.DanmakuPlayer_danmaku_engine, playerInfo.getNameLine());
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.VideoView_media_info);
            builder.setView(v);
            // With a null listener the close button only dismisses the dialog.
            builder.setNegativeButton(R.string.close, null);

            dialog = builder.create();
        } else {
            // 显示所有媒体详情信息
            dialog = createIjkMediaInfoDialog(context, mediaInfo, playerInfo);
        }
        
        return dialog;
    }
    
    /**
     * Expects mediaInfoHolder.mMediaInfo and its mMeta to be non-null, which createMediaInfoDialog
     * checks before calling it.
     */
    public static AlertDialog createIjkMediaInfoDialog(Context context, MediaInfoHolder mediaInfoHolder, DanmakuPlayerInfo playerInfo) {
        MediaInfo mediaInfo = mediaInfoHolder.mMediaInfo;
        IjkMediaMeta meta = mediaInfo.mMeta;
        int id = R.layout.bili_app_info_dialog;
        View v = LayoutInflater.from(context).inflate(id, null);
        TableLayout table = (TableLayout)v.findViewById(R.id.info_table);
        {
            addSection2(table, R.string.PlayerMeta_player);
            addRow2(table, R.string.VideoView_resolution, mediaInfoHolder.getResolution());
            addRow2(table, R.string.VideoView_player, mediaInfoHolder.getPlayerInline());
            addRow2(table, R.string.VideoView_video_decode, mediaInfoHolder.getVideoDecoderInline());
            addRow2(table, R.string.VideoView_audio_decode, mediaInfoHolder.getAudioDecoderInline());
            if (playerInfo != null) {
                addRow2(table, R.string.DanmakuPlayer_danmaku_engine, playerInfo.getNameLine());
            }

            addSection2(table, R.string.PlayerMeta_media);
            addRow2(table, R.string.PlayerMeta_duration, meta.getDurationInline());

            // Each stream section is added only when that stream's meta exists, so a file without
            // video meta shows no video section.
            IjkMediaMeta.IjkStreamMeta streamMeta = meta.mVideoStream;
            if (streamMeta != null) {
                // Stream sections are titled by formatting the stream index into the
                // PlayerMeta_stream_fmt1 string.
                addSection2(table, context.getString(R.string.PlayerMeta_stream_fmt1, streamMeta.mIndex));
                addRow2(table, R.string.PlayerMeta_type, context.getString(R.string.PlayerMeta_video));
                addRow2(table, R.string.PlayerMeta_codec, streamMeta.getCodecLongNameInline());
                addRow2(table, R.string.PlayerMeta_resolution, streamMeta.getResolutionInline());
                addRow2(table, R.string.PlayerMeta_fps, streamMeta.getFpsInline());
                addRow2(table, R.string.PlayerMeta_bitrate, streamMeta.getBitrateInline());
            }
            
            // The same variable is reused for the audio stream. Its section lists sample rate and
            // channel layout in place of resolution and fps.
            streamMeta = meta.mAudioStream;
            if (streamMeta != null) {
                addSection2(table, context.getString(R.string.PlayerMeta_stream_fmt1, streamMeta.mIndex));
                addRow2(table, R.string.PlayerMeta_type, context.getString(R.string.PlayerMeta_audio));
                addRow2(table, R.string.PlayerMeta_codec, streamMeta.getCodecLongNameInline());
                addRow2(table, R.string.PlayerMeta_sample_rate, streamMeta.getSampleRateInline());
                addRow2(table, R.string.PlayerMeta_channel_layout, getChannelLayoutInline(context, streamMeta.mChannelLayout));
                addRow2(table, R.string.PlayerMeta_bitrate, streamMeta.getBitrateInline());
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.VideoView_media_info);
        builder.setView(v);
        builder.setNegativeButton(R.string.close, null);
        
        return builder.create();
    }
    
    /**
     * Maps four known layout values to named strings. Any other value, including 0, is shown as
     * lowercase hex, so 7 becomes "0x7".
     */
    private static String getChannelLayoutInline(Context context, long channelLayout) {
        if (channelLayout == 0x4L) {
            return context.getString(R.string.PlayerMeta_ch_mono);
        } else if (channelLayout == 0x3L) {
            return context.getString(R.string.PlayerMeta_ch_stereo);
        } else if (channelLayout == 0x60fL) {
            return context.getString(R.string.PlayerMeta_ch_5point1);
        } else if (channelLayout == 0x3fL) {
            return context.getString(R.string.PlayerMeta_ch_5point1_back);
        } else {
            return String.format(Locale.US, "0x%x", channelLayout);
        }
    }
}
