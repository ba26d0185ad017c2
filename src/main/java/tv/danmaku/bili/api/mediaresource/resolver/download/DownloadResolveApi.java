package tv.danmaku.bili.api.mediaresource.resolver.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

import tv.danmaku.bili.utils.JSONParcelableStorage;
import tv.danmaku.bili.services.videodownload.manager.VideoDownloadEnvironment;
import tv.danmaku.media.MediaResource;
import tv.danmaku.media.resource.PlayIndex;
import tv.danmaku.media.resource.ResolveException;
import tv.danmaku.media.resource.Segment;

/**
 * Plays a downloaded page from its folder: the index the downloader saved for the type tag, with
 * every segment pointing at its local file. A remuxed MP4, when there is one, is played as the
 * single stream, with or without the index and segments it was made from.
 */
public class DownloadResolveApi {

    /** A page is completed when its download resolves to local files; a page not yet resolved has no tag. */
    public static boolean isDownloadCompleted(VideoDownloadEnvironment env, Context context, int aid, int page,
            String from, String typeTag) {
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(typeTag)) {
            return false;
        }
        try {
            return resolve(context, env, aid, page, from, typeTag) != null;
        } catch (ResolveException e) {
            return false;
        }
    }

    public static MediaResource resolve(Context context, VideoDownloadEnvironment env, int aid, int page,
            String from, String typeTag) throws ResolveException {
        PlayIndex playIndex = new PlayIndex(from, typeTag);
        // The remux action deletes the typed folder (index and segments) once the MP4 is written.
        File remuxFile = env.getRemuxFile(typeTag);
        if (remuxFile != null && remuxFile.length() > 0) {
            playIndex.mIsDownloaded = true;
            playIndex.mNormalMrl = Uri.fromFile(remuxFile).toString();
            Segment segment = new Segment();
            segment.mUrl = playIndex.mNormalMrl;
            segment.mBytes = (int) remuxFile.length();
            playIndex.mSegmentList.add(segment);
            return new MediaResource(playIndex);
        }
        try {
            File indexFile = env.getIndexFile(false, typeTag);
            if (!indexFile.isFile()) {
                throw new ResolveException("no downloaded index for av" + aid + " p" + page + " " + typeTag);
            }
            JSONParcelableStorage.readFromFile(playIndex, indexFile);
            if (playIndex.isSegmentListEmpty()) {
                throw new ResolveException("empty downloaded index " + indexFile);
            }
            for (int i = 0; i < playIndex.mSegmentList.size(); ++i) {
                File segmentFile = env.getSegmentFilePath(false, typeTag, i);
                if (!segmentFile.isFile()) {
                    throw new ResolveException("missing downloaded segment " + segmentFile);
                }
                Segment segment = playIndex.mSegmentList.get(i);
                segment.mUrl = Uri.fromFile(segmentFile).toString();
                segment.mBackupUrls = null;
            }
        } catch (IOException e) {
            throw new ResolveException(e);
        } catch (JSONException e) {
            throw new ResolveException(e);
        }

        playIndex.mFrom = from;
        playIndex.mTypeTag = typeTag;
        playIndex.mIsDownloaded = true;
        playIndex.mParsedMilli = -1;
        playIndex.mAvailablePeriodMilli = -1;
        playIndex.mPlayerCodecConfigList.clear();

        if (playIndex.mSegmentList.size() == 1) {
            playIndex.mNormalMrl = playIndex.mSegmentList.get(0).mUrl;
            playIndex.mIndexMrl = null;
        } else {
            playIndex.mNormalMrl = null;
            playIndex.mIndexMrl = "http/local://av" + aid + "/p" + page + "/" + typeTag;
        }
        return new MediaResource(playIndex);
    }
}
