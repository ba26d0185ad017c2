/*
 * Cuts the byte stream from the danmaku socket into packets and queues what they carry. Each parse
 * call reads into one buffer until a whole packet is held: a 2-byte type, then a 2-byte total
 * length for variable types, then the payload. A partial packet stays buffered for the next call
 * on the same channel. Danmaku text, player commands and online counts go into three lists that
 * the client drains through the pop methods after each call. An error packet throws, and two of
 * the error codes also turn off reconnecting for good.
 */
package tv.danmaku.bili.view.danmaku.socket;

import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.android.util.DebugLog;

public class DanmakuSocketParser {
    private static final String TAG = "DanmakuSocketParser";
    private static final boolean ENABLE_VERBOSE = false;

    private static final int PKT_IDX_ONLINE = 0x0001;
    private static final int PKT_IDX_DM = 0x0002;
    private static final int PKT_IDX_PLAYER_COMMAND = 0x0004;
    private static final int PKT_IDX_JSACTION = 0x0008;
    private static final int PKT_IDX_ERROR = 0x0010;
    private static final int PKT_IDX_UPGRADE = 0x0011;

    private static final int ERR_SYSTEM_ERROR = 0x01;
    private static final int ERR_OBSOLETE = 0x02;
    private static final int ERR_USER_DATA_ERROR = 0x03;
    private static final int ERR_UNKNOWN_ERROR = 0x04;

    /**
     * Once false it stays false; the client checks it before every open.
     */
    private boolean mCanReconnect = true;

    private LinkedList<String> mDanmakuList = new LinkedList<String>();

    private LinkedList<String> mPlayerCommandList = new LinkedList<String>();

    private LinkedList<Integer> mOnlineStateList = new LinkedList<Integer>();

    /**
     * Holds the current packet from index 0; it starts at 4096 bytes and grows for larger packets.
     */
    private ByteBuffer mPacketBuffer;
    // The channel whose bytes mPacketBuffer holds; a new channel (a reconnect) starts empty.
    private SocketChannel mBufferedChannel;

    public DanmakuSocketParser() {
        mPacketBuffer = ByteBuffer.allocate(4096);
    }

    public boolean canReconnect() {
        return mCanReconnect;
    }

    public String popFirstDanmaku() {
        return popFirstPktData(mDanmakuList);
    }

    public String popFirstCommand() {
        return popFirstPktData(mPlayerCommandList);
    }

    /**
     * Online values are pushed at the front, so this returns the newest and drops the rest: after
     * 10 and then 12 are pushed, it returns 12 and 10 is discarded.
     */
    public Integer popFirstOnlineState() {
        Integer result = popFirstPktData(mOnlineStateList);
        mOnlineStateList.clear();
        return result;
    }

    /**
     * Skips null entries and returns null once the list is empty.
     */
    private <T> T popFirstPktData(final LinkedList<T> list) {
        T result;
        while (true) {
            if (list.isEmpty()) {
                result = null;
                break;
            } else {
                T value = list.pollFirst();
                if (value != null) {
                    result = value;
                    break;
                }
            }
        }
        return result;
    }

    public void parse(final Selector socketSelector, final SocketChannel socketChannel) throws DanmakuIOException {
        // The whole packet is read into the buffer from position 0, header first and then payload.
        // Bytes of a packet that has not fully arrived are kept for the next call.
        if (socketChannel != mBufferedChannel) {
            mPacketBuffer.clear();
            mBufferedChannel = socketChannel;
        }
        // Counts the header bytes taken so far: 2 for the type, plus 2 for a length field.
        int read = 0;
        short pktIdx = 0;
        int pktLength = 0;

        // PKT IDX
        if (fillPacketBuffer(socketChannel, 2) < 2) {
            // read fail
            return;
        }
        // Absolute big-endian read at index 0, which leaves the position after the bytes already
        // read.
        pktIdx = mPacketBuffer.getShort(0);
        // A fixed type gives its total size including the type bytes, such as 6 for ONLINE; 0
        // means the size is in the header, and -1 means the type is unknown.
        pktLength = getPacketLength(pktIdx);
        // An unknown type drops the buffered bytes, and reading starts over on the next call.
        if (pktLength == -1) {
            // unknown pkt idx
            mPacketBuffer.clear();
            return;
        }
        read += 2;

        if (pktLength == 0) {
            if (fillPacketBuffer(socketChannel, 4) < 4) {
                // read fail
                return;
            }
            // Reads the 2 length bytes that follow the type.
            pktLength = mPacketBuffer.getShort(2);
            read += 2;
            // The length counts the whole packet, so it must cover its own 4 header bytes; a
            // length of 3 throws, and so does any value above 32767, which getShort reads as
            // negative.
            if (pktLength < read) {
                mPacketBuffer.clear();
                throw new DanmakuIOException(String.format(Locale.US, "invalid pkt[%d] length [%d]", pktIdx, pktLength));
            }
        }

        // Leaves the payload size: a DM packet with length 20 has 16 payload bytes, and ONLINE has
        // 6 - 2 = 4.
        pktLength -= read;

        if (pktLength > 0) {
            ensurePacketCapacity(read + pktLength);
            // Reading is capped at the packet's end, so after a full read the position equals read
            // + pktLength and no byte of the next packet is taken.
            if (fillPacketBuffer(socketChannel, read + pktLength) < read + pktLength) {
                // read fail
                return;
            }
            // Moves the position back to the payload start, where the relative reads below begin.
            mPacketBuffer.position(mPacketBuffer.position() - pktLength);
        }

        switch (pktIdx) {
            case PKT_IDX_ONLINE:
                // parse packet
                LogPacketFormat("pkt[%d]: ONLINE", pktIdx);
                try {
                    int state = mPacketBuffer.getInt();
                    // push adds at the front, which popFirstOnlineState relies on to return the
                    // newest value.
                    mOnlineStateList.push(state);
                } catch (Exception e) {
                    DebugLog.printStackTrace(e);
                }
                break;
            case PKT_IDX_DM:
                LogPacketFormat("pkt[%d]: DM", pktIdx);
                try {
                    // The payload is decoded straight from the backing array, starting at the
                    // payload's index.
                    String json = new String(mPacketBuffer.array(), mPacketBuffer.position(), pktLength, "UTF-8");
                    mDanmakuList.addLast(json);
                    LogPacketFormat("pkt[%d]: DM: %s", pktIdx, json);
                } catch (UnsupportedEncodingException e) {
                    DebugLog.printStackTrace(e);
                }
                break;
            case PKT_IDX_PLAYER_COMMAND:
                try {
                    String json = new String(mPacketBuffer.array(), mPacketBuffer.position(), pktLength, "UTF-8");
                    // Payloads that start with '{' are JSON objects handled as live commands; any
                    // other payload is queued as it is.
                    if (json.startsWith("{")) {
                        // live command, begin with '{'
                        handleLiveCommand(json);
                    } else {
                        mPlayerCommandList.addLast(json);
                    }
                    LogPacketFormat("pkt[%d]: COMMAND: %s", pktIdx, json);
                } catch (UnsupportedEncodingException e) {
                    DebugLog.printStackTrace(e);
                }
                break;
            case PKT_IDX_JSACTION:
                LogPacketFormat("pkt[%d]: JSACTION", pktIdx);
                break;
            case PKT_IDX_UPGRADE:
                LogPacketFormat("pkt[%d]: UPGRADE", pktIdx);
                break;
            case PKT_IDX_ERROR:
                int err = 0;
                // The error code is the payload's single byte.
                if (pktLength > 0) {
                    err = mPacketBuffer.get();
                }
                LogPacketFormat("pkt[%d]: ERROR(%d)", pktIdx, err);
                switch (err) {
                    case ERR_OBSOLETE:
                    case ERR_USER_DATA_ERROR:
                        // These two codes make the error fatal, so the client will pause instead
                        // of reopening.
                        mCanReconnect = false;
                        break;
                    default:
                        break;
                }
                mPacketBuffer.clear();
                // The client catches this as an IOException and reconnects, unless reconnecting
                // was just turned off.
                throw new DanmakuIOException(String.format(Locale.US, "server error"));
            default:
                LogPacketFormat("pkt[%d]: UNKNOWN", pktIdx);
                break;
        }

        // Clearing is safe here because reading never goes past this packet's end.
        mPacketBuffer.clear();
    }

    /**
     * Parses a JSON command object. A DANMU_MSG with an info array of at least 2 elements queues
     * that array's text as danmaku, and any other non-empty cmd queues a one-element JSON array of
     * the cmd, so cmd X becomes ["X"]. An empty cmd or malformed JSON queues nothing.
     */
    private void handleLiveCommand(final String json) {
        if (!TextUtils.isEmpty(json) && json.startsWith("{")) {
            try {
                JSONObject jobj = new JSONObject(json);
                final String cmd = jobj.optString("cmd");
                if (!TextUtils.isEmpty(cmd))
                {
                    if (cmd.equals("DANMU_MSG"))
                    {
                        JSONArray info = jobj.optJSONArray("info");
                        if (info != null && info.length() >= 2)
                        {
                            mDanmakuList.addLast(info.toString());
                        }
                    }
                    else
                    {
                        String bcmd = "[\"" + cmd + "\"]";
                        mPlayerCommandList.addLast(bcmd);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * flip and then put copy bytes 0 to position into the new buffer and leave its position at the
     * same count: with 4 header bytes held and 5000 needed, the new 5000-byte buffer holds those 4
     * bytes with position 4.
     */
    private void ensurePacketCapacity(final int capacity) {
        if (capacity > mPacketBuffer.capacity()) {
            ByteBuffer larger = ByteBuffer.allocate(capacity);
            mPacketBuffer.flip();
            larger.put(mPacketBuffer);
            mPacketBuffer = larger;
        }
    }

    private int fillPacketBuffer(final SocketChannel socketChannel, final int limit) throws DanmakuIOException {
        try {
            // The limit never drops below the bytes already held for the current packet.
            mPacketBuffer.limit(Math.max(limit, mPacketBuffer.position()));
            // A non-blocking read may return fewer bytes than asked, even 0; callers then return
            // early without a packet, and the bytes held so far stay for the next call.
            int read = socketChannel.read(mPacketBuffer);
            // A negative count means the peer closed the stream.
            if (read < 0) {
                mPacketBuffer.clear();
                throw new DanmakuIOException("Connection lost: socketChannel.read() < 0");
            }
            // Returns the number of bytes held for the current packet.
            return mPacketBuffer.position();
        } catch (IOException e) {
            mPacketBuffer.clear();
            throw new DanmakuIOException(e);
        }
    }

    private final static void LogPacketFormat(final String format, final Object... args) {
        if (ENABLE_VERBOSE) {
            DebugLog.vfmt(TAG, format, args);
        }
    }

    /**
     * Maps a packet type to its fixed total length in bytes, to 0 when the length is read from the
     * header, or to -1 for an unknown type.
     */
    private int getPacketLength(final short idx) {
        int result;
        switch (idx) {
            case PKT_IDX_ONLINE:
                result = 6;
                break;
            // variable length, read from the packet header
            case 0x0000:
            case PKT_IDX_DM:
            case 0x0003:
            case PKT_IDX_PLAYER_COMMAND:
            case 0x0005:
            case 0x0006:
            case 0x0007:
                result = 0;
                break;
            case PKT_IDX_JSACTION:
                result = 4;
                break;
            case PKT_IDX_UPGRADE:
                result = 2;
                break;
            case PKT_IDX_ERROR:
                result = 3;
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }
}
