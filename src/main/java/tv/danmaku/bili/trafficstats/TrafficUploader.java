/*
 * Formats playback statistics as "type:" plus an encoded query string and sends them through a
 * TrafficSocketClient as packets of type 0x0103. start and stop drive the client's lifetime.
 * feedData silently drops a record when the client is null or inactive. Otherwise it fills a
 * VTVBData from its arguments and writes its toUriString result. feedVTtrack and feedVBuf differ
 * only in the "vt" or "vb" prefix. LOData uses the same record format with an "lo" prefix and its
 * own keys.
 */
package tv.danmaku.bili.trafficstats;

import android.net.Uri;

public class TrafficUploader {
  private TrafficSocketClient mSocketClient;

  public TrafficUploader(TrafficSocketClient socketClient) {
    mSocketClient = socketClient;
  }

  public void start() {
    mSocketClient.start();
  }

  /**
   * Closes only an active client, so calling stop twice does not close it again.
   */
  public void stop() {
    if (mSocketClient.isActive()) {
      mSocketClient.close();
    }
  }

  private static final String TYPE_VT = "vt";
  private static final String TYPE_VB = "vb";

  public void feedData(String cid, int time, int filesize, int duration, int bufsize, int buftime, String fileurl, float r_p2p, float r_cdn, String type) {
    if (mSocketClient == null || !mSocketClient.isActive()) {
      return;
    }

    VTVBData vtvb = new VTVBData(type, fileurl);
    vtvb.cid = cid;
    // The division is already integer division, so 2500 ms becomes 2 before Math.floor is applied.
    vtvb.time = (int) Math.floor(time / 1000);
    vtvb.filesize = filesize;
    vtvb.duration = duration;
    vtvb.bufsize = bufsize;
    vtvb.buftime = buftime;
    vtvb.r_p2p = r_p2p;
    vtvb.r_cdn = r_cdn;
    // fileurl is not set here because the constructor already stored it and derived videohost from
    // it.
    mSocketClient.writePacket((short) 0x0103, vtvb.toUriString());
  }

  public void feedVTtrack(String cid, int time, int filesize, int duration, int bufsize, int buftime, String fileurl, float r_p2p, float r_cdn) {
    feedData(cid, time, filesize, duration, bufsize, buftime, fileurl, r_p2p, r_cdn, TYPE_VT);
  }

  public void feedVBuf(String cid, int time, int filesize, int duration, int bufsize, int buftime, String fileurl, float r_p2p, float r_cdn) {
    feedData(cid, time, filesize, duration, bufsize, buftime, fileurl, r_p2p, r_cdn, TYPE_VB);
  }

  /**
   * Implemented by each record type to render itself as one line of text for the socket packet.
   */
  public interface IStatsData {
    public String toUriString();
  }

  /**
   * Filled field by field by feedData after construction; fileurl itself is not among the query
   * parameters, only its host.
   */
  public class VTVBData implements IStatsData {
    public String cid;
    public int time;
    public int filesize;
    public int duration;
    public int bufsize;
    public int buftime;
    public String fileurl;
    public float r_p2p;
    public float r_cdn;
    public String platform = "android";
    public String videohost;
    public String type;

    public VTVBData(String _type, String _fileurl) {
      type = _type;
      fileurl = _fileurl;

      // Uri.getHost returns null for a URL without an authority part.
      videohost = Uri.parse(fileurl).getHost();
    }

    @Override
    public String toUriString() {
      // Starting from an empty Uri leaves only the percent-encoded query, so a record reads like
      // vt:?cid=12&time=2&filesize=...
      Uri.Builder builder = Uri.EMPTY.buildUpon();
      builder.appendQueryParameter("cid", cid).appendQueryParameter("time", String.valueOf(time)).appendQueryParameter("filesize", String.valueOf(filesize))
          .appendQueryParameter("duration", String.valueOf(duration)).appendQueryParameter("bufsize", String.valueOf(bufsize))
          .appendQueryParameter("buftime", String.valueOf(buftime)).appendQueryParameter("videohost", videohost)
          .appendQueryParameter("r_p2p", String.valueOf(r_p2p)).appendQueryParameter("r_cdn", String.valueOf(r_cdn)).appendQueryParameter("platform", platform);
      return String.format("%s:%s", type, builder.toString());
    }

  }

  /**
   * Fields default to null or 0 until a caller sets them; the query keys initalize, playurl and
   * comment differ from the field names.
   */
  public class LOData implements IStatsData {
    public String type = "lo";
    public String platform = "android";

    public String from;
    public int user;
    public int initalize_duration;
    public int comment_load_duration;
    public int playurl_duration;

    @Override
    public String toUriString() {
      Uri.Builder builder = Uri.EMPTY.buildUpon();
      builder.appendQueryParameter("from", from).appendQueryParameter("initalize", String.valueOf(initalize_duration))
          .appendQueryParameter("playurl", String.valueOf(playurl_duration)).appendQueryParameter("user", String.valueOf(user))
          .appendQueryParameter("comment", String.valueOf(comment_load_duration)).appendQueryParameter("platform", platform);
      return String.format("%s:%s", type, builder.toString());
    }

  }
}
