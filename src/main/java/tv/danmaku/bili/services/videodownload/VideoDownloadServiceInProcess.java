/*
 * Same download service, except isInProcess is overridden to return true.
 */
package tv.danmaku.bili.services.videodownload;

public class VideoDownloadServiceInProcess extends VideoDownloadService {

    @Override
    protected boolean isInProcess() {
        return true;
    }
    
}
