/*
 * Part of the stand-in for the player library (ijkplayer-java): what the decoder stand-in learns
 * about a clip without decoding it. It reads the MP4 'moov' box (duration, track sizes, codecs,
 * frame rate, audio format) or the FLV 'onMetaData' script tag, from a local file or over HTTP
 * with byte ranges. Package-private helper, not part of the library's API.
 */
package tv.danmaku.ijk.media.player;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import android.text.TextUtils;

final class ContainerProbe {
    long mDurationMs;
    String mVideoCodec;
    int mWidth;
    int mHeight;
    int mFpsNum;
    int mFpsDen;
    long mVideoBitrate;
    String mAudioCodec;
    int mSampleRate;
    int mChannels;
    long mAudioBitrate;

    private static final int MAX_MOOV = 16 * 1024 * 1024;
    private static final int FLV_HEAD = 64 * 1024;

    /** Throws IOException when the source can't be read or isn't an MP4 or FLV with a duration. */
    static ContainerProbe probe(String source, String userAgent) throws IOException {
        Reader reader = Reader.open(source, userAgent);
        try {
            ContainerProbe probe = new ContainerProbe();
            byte[] head = reader.read(0, 16);
            if (head.length >= 3 && head[0] == 'F' && head[1] == 'L' && head[2] == 'V') {
                // Only the first 64 KiB is searched for the onMetaData tag, so a clip whose
                // metadata comes later ends with no duration and probe throws.
                probe.parseFlv(reader.read(0, FLV_HEAD));
            } else if (head.length >= 8 && isMp4TopBox(fourcc(head, 4))) {
                probe.parseMp4(reader);
            } else {
                throw new IOException("unsupported container: " + source);
            }
            if (probe.mDurationMs <= 0)
                throw new IOException("no duration in header: " + source);
            return probe;
        } finally {
            reader.close();
        }
    }

    String getVideoMime() {
        if ("avc1".equals(mVideoCodec) || "avc3".equals(mVideoCodec) || "flv:7".equals(mVideoCodec))
            return "video/avc";
        if ("hvc1".equals(mVideoCodec) || "hev1".equals(mVideoCodec) || "flv:12".equals(mVideoCodec))
            return "video/hevc";
        if ("mp4v".equals(mVideoCodec))
            return "video/mp4v-es";
        return null;
    }

    /** The decoder's short name for a codec, e.g. "h264" for 'avc1'. */
    static String codecShortName(String codec) {
        if (codec == null)
            return null;
        if (codec.equals("avc1") || codec.equals("avc3") || codec.equals("flv:7"))
            return "h264";
        if (codec.equals("hvc1") || codec.equals("hev1") || codec.equals("flv:12"))
            return "hevc";
        if (codec.equals("mp4v"))
            return "mpeg4";
        if (codec.equals("flv:2"))
            return "flv1";
        if (codec.equals("flv:4"))
            return "vp6f";
        if (codec.equals("mp4a") || codec.equals("flv:10"))
            return "aac";
        if (codec.equals("flv:2a"))
            return "mp3";
        return codec;
    }

    static String codecLongName(String codec) {
        if (codec == null)
            return null;
        if (codec.equals("avc1") || codec.equals("avc3") || codec.equals("flv:7"))
            return "H.264 / AVC / MPEG-4 AVC / MPEG-4 part 10";
        if (codec.equals("hvc1") || codec.equals("hev1") || codec.equals("flv:12"))
            return "H.265 / HEVC (High Efficiency Video Coding)";
        if (codec.equals("mp4v"))
            return "MPEG-4 part 2";
        if (codec.equals("flv:2"))
            return "FLV / Sorenson Spark / Sorenson H.263 (Flash Video)";
        if (codec.equals("flv:4"))
            return "On2 VP6";
        if (codec.equals("mp4a") || codec.equals("flv:10"))
            return "AAC (Advanced Audio Coding)";
        if (codec.equals("flv:2a"))
            return "MP3 (MPEG audio layer 3)";
        return codec;
    }

    // ---- MP4 ----

    private static boolean isMp4TopBox(String type) {
        return type.equals("ftyp") || type.equals("moov") || type.equals("free") || type.equals("mdat")
                || type.equals("wide") || type.equals("skip");
    }

    private void parseMp4(Reader reader) throws IOException {
        long offset = 0;
        while (true) {
            byte[] h = reader.read(offset, 16);
            if (h.length < 8)
                throw new IOException("no moov box");
            long size = u32(h, 0);
            int headerSize = 8;
            if (size == 1 && h.length >= 16) {
                size = u64(h, 8);
                headerSize = 16;
            } else if (size == 0) {
                size = Long.MAX_VALUE - offset;
            }
            if (size < headerSize)
                throw new IOException("bad box size");
            if (fourcc(h, 4).equals("moov")) {
                // A moov box larger than 16 MiB is cut to that length; parseMoov then stops at the
                // first child box that runs past the cut, so tracks after it go unread.
                int length = (int) Math.min(size - headerSize, MAX_MOOV);
                byte[] moov = reader.read(offset + headerSize, length);
                parseMoov(moov);
                return;
            }
            offset += size;
        }
    }

    private void parseMoov(byte[] b) {
        for (int p = 0; p + 8 <= b.length; ) {
            int size = (int) u32(b, p);
            String type = fourcc(b, p + 4);
            if (size < 8 || p + size > b.length)
                break;
            if (type.equals("mvhd")) {
                int v = b[p + 8];
                long timescale = v == 1 ? u32(b, p + 8 + 20) : u32(b, p + 8 + 12);
                long duration = v == 1 ? u64(b, p + 8 + 24) : u32(b, p + 8 + 16);
                if (timescale > 0)
                    mDurationMs = duration * 1000 / timescale;
            } else if (type.equals("trak")) {
                parseTrak(b, p + 8, p + size);
            }
            p += size;
        }
    }

    private void parseTrak(byte[] b, int start, int end) {
        int mdia = findBox(b, start, end, "mdia");
        if (mdia < 0)
            return;
        int mdiaEnd = mdia + (int) u32(b, mdia);
        int hdlr = findBox(b, mdia + 8, mdiaEnd, "hdlr");
        int mdhd = findBox(b, mdia + 8, mdiaEnd, "mdhd");
        int minf = findBox(b, mdia + 8, mdiaEnd, "minf");
        if (hdlr < 0 || minf < 0)
            return;
        String handler = fourcc(b, hdlr + 8 + 8);
        int stbl = findBox(b, minf + 8, minf + (int) u32(b, minf), "stbl");
        if (stbl < 0)
            return;
        int stblEnd = stbl + (int) u32(b, stbl);
        int stsd = findBox(b, stbl + 8, stblEnd, "stsd");
        if (stsd < 0 || u32(b, stsd + 12) < 1)
            return;
        int entry = stsd + 16;
        String format = fourcc(b, entry + 4);

        // Only the first trak with each handler is used; later video or sound tracks are ignored.
        if (handler.equals("vide") && mVideoCodec == null) {
            mVideoCodec = format;
            mWidth = u16(b, entry + 32);
            mHeight = u16(b, entry + 34);
            int stts = findBox(b, stbl + 8, stblEnd, "stts");
            if (mdhd >= 0 && stts >= 0) {
                int v = b[mdhd + 8];
                long timescale = v == 1 ? u32(b, mdhd + 8 + 20) : u32(b, mdhd + 8 + 12);
                long duration = v == 1 ? u64(b, mdhd + 8 + 24) : u32(b, mdhd + 8 + 16);
                long samples = 0;
                long count = u32(b, stts + 12);
                for (int i = 0; i < count; i++)
                    samples += u32(b, stts + 16 + i * 8);
                if (duration > 0 && timescale > 0 && samples > 0) {
                    // The frame rate is the sample count over the track duration in seconds, kept
                    // as thousandths. For example, 300 samples at timescale 30000 with duration
                    // 300300 gives 300*30000*1000/300300 = 29970, so the rate is 29970/1000 =
                    // 29.97 fps.
                    mFpsNum = (int) (samples * timescale * 1000 / duration);
                    mFpsDen = 1000;
                }
            }
        } else if (handler.equals("soun") && mAudioCodec == null) {
            mAudioCodec = format;
            mChannels = u16(b, entry + 24);
            mSampleRate = u16(b, entry + 32);
        }
    }

    private static int findBox(byte[] b, int start, int end, String wanted) {
        for (int p = start; p + 8 <= end && p + 8 <= b.length; ) {
            int size = (int) u32(b, p);
            if (size < 8)
                return -1;
            if (fourcc(b, p + 4).equals(wanted))
                return p + size <= b.length ? p : -1;
            p += size;
        }
        return -1;
    }

    // ---- FLV ----

    private void parseFlv(byte[] b) throws IOException {
        if (b.length < 13)
            throw new IOException("short flv");
        int p = (int) u32(b, 5) + 4;
        while (p + 11 <= b.length) {
            int tagType = b[p] & 0x1f;
            int dataSize = u24(b, p + 1);
            int data = p + 11;
            if (tagType == 18) {
                Amf amf = new Amf(b, data, Math.min(b.length, data + dataSize));
                Object name = amf.readValue();
                if ("onMetaData".equals(name)) {
                    applyFlvMeta(amf);
                    return;
                }
            }
            p = data + dataSize + 4;
        }
    }

    private void applyFlvMeta(Amf amf) {
        int type = amf.u8();
        if (type != 8 && type != 3)
            return;
        if (type == 8)
            amf.pos += 4;
        while (amf.pos + 3 <= amf.end) {
            int keyLength = amf.u16();
            if (keyLength == 0 && amf.pos < amf.end && (amf.b[amf.pos] & 0xff) == 9)
                return;
            String key = amf.string(keyLength);
            Object value = amf.readValue();
            if (key.equals("stereo") && value instanceof Boolean)
                mChannels = (Boolean) value ? 2 : 1;
            if (!(value instanceof Double))
                continue;
            double number = (Double) value;
            if (key.equals("duration")) {
                // FLV metadata gives duration in seconds and data rates in kilobits per second, so
                // a duration of 12.5 becomes 12500 ms and a videodatarate of 800 becomes 800000.
                mDurationMs = (long) (number * 1000);
            } else if (key.equals("width")) {
                mWidth = (int) number;
            } else if (key.equals("height")) {
                mHeight = (int) number;
            } else if (key.equals("framerate")) {
                mFpsNum = (int) (number * 1000);
                mFpsDen = 1000;
            } else if (key.equals("videodatarate")) {
                mVideoBitrate = (long) (number * 1000);
            } else if (key.equals("audiodatarate")) {
                mAudioBitrate = (long) (number * 1000);
            } else if (key.equals("audiosamplerate")) {
                mSampleRate = (int) number;
            } else if (key.equals("videocodecid")) {
                mVideoCodec = "flv:" + (int) number;
            } else if (key.equals("audiocodecid")) {
                mAudioCodec = (int) number == 2 ? "flv:2a" : "flv:" + (int) number;
            }
        }
    }

    /** AMF0 values: numbers come back as Double, strings as String, the rest is skipped (null). */
    private static final class Amf {
        final byte[] b;
        final int end;
        int pos;

        Amf(byte[] b, int start, int end) {
            this.b = b;
            this.pos = start;
            this.end = end;
        }

        int u8() {
            return pos < end ? b[pos++] & 0xff : -1;
        }

        int u16() {
            int v = ContainerProbe.u16(b, pos);
            pos += 2;
            return v;
        }

        String string(int length) {
            String s = new String(b, pos, Math.max(0, Math.min(length, end - pos)), java.nio.charset.Charset.forName("UTF-8"));
            pos += length;
            return s;
        }

        Object readValue() {
            int type = u8();
            switch (type) {
            case 0: {
                double d = Double.longBitsToDouble(u64(b, pos));
                pos += 8;
                return d;
            }
            case 1:
                return u8() != 0;
            case 2:
                return string(u16());
            case 3:
                skipProperties();
                return null;
            case 8:
                pos += 4;
                skipProperties();
                return null;
            case 10: {
                long count = u32(b, pos);
                pos += 4;
                for (long i = 0; i < count && pos < end; i++)
                    readValue();
                return null;
            }
            case 11:
                pos += 10;
                return null;
            case 12:
                pos += 4 + (int) u32(b, pos);
                return null;
            default:
                pos = end;
                return null;
            }
        }

        private void skipProperties() {
            while (pos + 3 <= end) {
                int keyLength = u16();
                if (keyLength == 0 && pos < end && (b[pos] & 0xff) == 9) {
                    pos++;
                    return;
                }
                pos += keyLength;
                readValue();
            }
            pos = end;
        }
    }

    // ---- bytes ----

    private static String fourcc(byte[] b, int p) {
        if (p + 4 > b.length)
            return "";
        return new String(b, p, 4, java.nio.charset.Charset.forName("ISO-8859-1"));
    }

    private static int u16(byte[] b, int p) {
        if (p + 2 > b.length)
            return 0;
        return ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
    }

    private static int u24(byte[] b, int p) {
        if (p + 3 > b.length)
            return 0;
        return ((b[p] & 0xff) << 16) | ((b[p + 1] & 0xff) << 8) | (b[p + 2] & 0xff);
    }

    private static long u32(byte[] b, int p) {
        if (p + 4 > b.length)
            return 0;
        return ((long) (b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
    }

    private static long u64(byte[] b, int p) {
        return (u32(b, p) << 32) | u32(b, p + 4);
    }

    /** Random access to a file, or to a URL through HTTP Range requests. */
    private static abstract class Reader {
        abstract byte[] read(long offset, int length) throws IOException;

        void close() {
        }

        static Reader open(String source, String userAgent) throws IOException {
            if (TextUtils.isEmpty(source))
                throw new IOException("empty source");
            String lower = source.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://"))
                return new HttpReader(source, userAgent);
            String path = lower.startsWith("file://") ? source.substring("file://".length()) : source;
            return new FileReader(new File(path));
        }
    }

    private static final class FileReader extends Reader {
        private final RandomAccessFile mFile;

        FileReader(File file) throws IOException {
            mFile = new RandomAccessFile(file, "r");
        }

        @Override
        byte[] read(long offset, int length) throws IOException {
            long available = mFile.length() - offset;
            if (available <= 0)
                return new byte[0];
            byte[] b = new byte[(int) Math.min(length, available)];
            mFile.seek(offset);
            mFile.readFully(b);
            return b;
        }

        @Override
        void close() {
            try {
                mFile.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private static final class HttpReader extends Reader {
        private final String mUrl;
        private final String mUserAgent;

        HttpReader(String url, String userAgent) {
            mUrl = url;
            mUserAgent = userAgent;
        }

        @Override
        byte[] read(long offset, int length) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (!TextUtils.isEmpty(mUserAgent))
                    conn.setRequestProperty("User-Agent", mUserAgent);
                conn.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + length - 1));
                int code = conn.getResponseCode();
                if (code == 416)
                    return new byte[0];
                if (code != 200 && code != 206)
                    throw new IOException("HTTP " + code + " for " + mUrl);
                InputStream in = conn.getInputStream();
                if (code == 200) {
                    long skipped = 0;
                    while (skipped < offset) {
                        long n = in.skip(offset - skipped);
                        if (n <= 0)
                            return new byte[0];
                        skipped += n;
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 65536));
                byte[] buffer = new byte[8192];
                while (out.size() < length) {
                    int n = in.read(buffer, 0, Math.min(buffer.length, length - out.size()));
                    if (n < 0)
                        break;
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                conn.disconnect();
            }
        }
    }
}
