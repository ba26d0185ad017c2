/*
 * Sends traffic statistics over the inherited socket client: writePacket wraps a type and a string
 * into TrafficStatsData, which the parent then serialises as a 2-byte type, a 2-byte total size
 * and the string's bytes.
 */
package tv.danmaku.bili.trafficstats;

import java.io.IOException;
import java.nio.ByteBuffer;

import tv.danmaku.bili.view.danmaku.socket.DanmakuSocketClient;

public class TrafficSocketClient extends DanmakuSocketClient {
  public TrafficSocketClient(int cid, int player_id) throws IOException {
    super(cid, player_id);
  }

  public void writePacket(short type, String data) {
    TrafficStatsData stats_data = new TrafficStatsData(type, data);
    super.writePacket(stats_data);
  }

  public class TrafficStatsData implements IPacketData {
    public short type;
    public String data;

    private int mSize;

    private byte[] mByteData;

    public TrafficStatsData(short _type, String _data) {
      type = _type;
      data = _data;

      mByteData = data.getBytes();
      // Four header bytes for the two shorts plus the payload, so a 10-byte string gives a size of
      // 14.
      mSize = 4 + mByteData.length;
    }

    @Override
    public void writeIn(ByteBuffer out) {
      out.putShort(type);
      // The cast keeps only the low 16 bits, so sizes above 32767 do not fit this field.
      out.putShort((short) mSize);
      // Encodes with the same default charset as mByteData, so the bytes written match the length
      // counted in mSize.
      out.put(data.getBytes());
    }

    @Override
    public int size() {
      return mSize;
    }
  }
}
