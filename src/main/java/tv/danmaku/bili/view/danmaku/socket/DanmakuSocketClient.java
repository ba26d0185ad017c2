/*
 * Keeps a TCP connection to a danmaku chat server on its own HandlerThread and drives every socket
 * step through messages to mHandler. Open connects without blocking, and hello sends a 12-byte
 * join packet carrying cid and mid. After that, a read step keeps reposting itself, and an echo
 * step sends a 4-byte heartbeat every 30 seconds. The flags mClosed and mPaused are set from any
 * thread and read through isActive(), which halts each step; pause and close also drop the queued
 * steps. Bytes read go to a DanmakuSocketParser, whose queued results reach the listener on the
 * socket thread, and failures reconnect with a delay that doubles up to five minutes.
 */
package tv.danmaku.bili.view.danmaku.socket;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;

import tv.danmaku.android.BuildHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.org.apache.commons.io.IOUtils;

/**
 * wrapper of nio, use auto close
 */
@SuppressWarnings("unused")
public class DanmakuSocketClient extends HandlerThread implements Closeable {

    private static final String TAG = "DanmakuSocketClient";
    private static final boolean ENABLE_VERBOSE = false;
    /**
     * Starting backoff; reconnectIfNotInterrupted doubles the delay before using it, so the first
     * reconnect waits 4 s.
     */
    private static final long MIN_RECONNECT_DELAY = 2 * 1000l;
    /**
     * Cap on the backoff: 2 s doubles through 4, 8, and so on up to 256 s, then stays at 300 s.
     */
    private static final long MAX_RECONNECT_DELAY = 5 * 60 * 1000l;

    /**
     * Callbacks run on the socket thread, from onMsgContinueRead.
     */
    public interface OnPacketDataArriveListener {
        void onDanmakuData(String danmaku);

        void onCommandData(String playerCommand);

        /**
         * Receives at most one online value per read round, the newest one parsed.
         */
        void onOnlineStateUpdate(int state);
    }

    /**
     * Outgoing packet: size() gives the byte count that writeIn must put into the buffer, and it
     * may not exceed 65535, the write buffer's capacity.
     */
    public interface IPacketData {
        int size();

        void writeIn(ByteBuffer buffer);
    }

    // params to build connection
    private final int mCid;

    private final int mMid;

    /**
     * Current backoff; it doubles on each reconnect and goes back to the minimum once a hello is
     * sent.
     */
    private long mReconnectDelay = MIN_RECONNECT_DELAY;

    private SocketHandler mHandler;

    // socket fields
    private ByteBuffer mInitBuffer;

    private ByteBuffer mHeartbeatBuffer;

    private ByteBuffer mWriteInBuffer;

    private SocketAddress mSocketAddress;

    private SocketChannel mSocketChannel;

    private Selector mSocketSelector;

    // states var
    private boolean mClosed;

    private boolean mPaused;

    /**
     * Set once the join packet is written; resume uses it to choose between sending hello and
     * resuming reads.
     */
    private boolean mHelloed;

    // hooks
    private OnPacketDataArriveListener mOnDanmakuArriveListener;

    private DanmakuSocketParser mSocketParser = new DanmakuSocketParser();

    public DanmakuSocketClient(final int cid, final int mid) throws IOException {
        super(TAG);
        mCid = cid;
        mMid = mid;
        // 12 bytes: 2 for the code, 2 for the length, 4 for cid and 4 for mid.
        mInitBuffer = ByteBuffer.allocate(12);
        // 4 bytes: a 2-byte code and a 2-byte length.
        mHeartbeatBuffer = ByteBuffer.allocate(4);
        mSocketSelector = Selector.open();
    }

    public void setOnDanmakuArriveListener(final OnPacketDataArriveListener listener) {
        mOnDanmakuArriveListener = listener;
    }

    // callback all invoke in this thread
    @Override
    public void start() {
        // HandlerThread.getLooper() waits until the thread has prepared its looper, so the handler
        // can be built right after start; close, pause, resume and writePacket all use mHandler
        // and so need start() first.
        super.start();
        mHandler = new SocketHandler(getLooper());
        mHandler.sendEmptyMessage(MSG_OPEN);
    }

    @Override
    public void close() {
        // The flags change on the caller's thread so that isActive() turns false at once. The
        // queued steps are dropped, and MSG_CLOSE then closes the channel and selector on the
        // socket thread and quits the looper.
        mClosed = true;
        mPaused = true;
        removeMessagesForPause();
        mHandler.sendEmptyMessage(MSG_CLOSE);
    }

    public boolean isActive() {
        return !mClosed && !mPaused;
    }

    public void pauseSocket() {
        mPaused = true;
        removeMessagesForPause();
        mHandler.sendEmptyMessage(MSG_PAUSE_SOCKET);
    }

    public void resumeSocket() {
        mPaused = false;
        // Drops a pause that is still queued, so it cannot undo this resume.
        mHandler.removeMessages(MSG_PAUSE_SOCKET);
        mHandler.sendEmptyMessage(MSG_RESUME_SOCKET);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void supportQuitSafely() {
        if (BuildHelper.isApi18_JellyBeanMr2OrLater()) {
            getLooper().quit(); // FIXME: use quitSafety
        } else {
            getLooper().quit();
        }
    }

    // util & check methods
    private void checkInterruption() throws InterruptedException {
        // Turns a thread interrupt into InterruptedException, which the handler catches;
        // reconnectIfNotInterrupted then does nothing, so no reconnect is queued.
        if (isInterrupted()) {
            throw new InterruptedException("interrupted");
        }
    }

    private void writeFully(final SocketChannel channel, final ByteBuffer buf) throws IOException {
        // rewind sends everything from index 0 up to the limit, wherever the caller left the
        // position; the loop repeats because a non-blocking write may send only part of the
        // buffer.
        buf.rewind();
        while (buf.hasRemaining()) {
            channel.write(buf);
        }
    }

    // support code for socket mechanism
    private final static void LogPacketFormat(final String format, final Object... args) {
        if (ENABLE_VERBOSE) {
            DebugLog.vfmt(TAG, format, args);
        }
    }

    private void reconnectIfNotInterrupted() {
        if (!isInterrupted()) {
            // Doubles before waiting: at 2 s the next open comes after 4 s, and at 256 s it comes
            // after 300 s.
            mReconnectDelay = Math.min(mReconnectDelay * 2, MAX_RECONNECT_DELAY);
            DebugLog.wfmt(TAG, "reconnect after %d seconds", (mReconnectDelay / 1000l));
            // Paused here on the socket thread, so no pause message runs later to drop this open.
            onMsgPauseSocket();
            mHandler.sendEmptyMessageDelayed(MSG_OPEN, mReconnectDelay);
        }
    }

    /**
     * Leaves MSG_WRITE, MSG_PAUSE_SOCKET and MSG_CLOSE queued.
     */
    private void removeMessagesForPause() {
        mHandler.removeMessages(MSG_OPEN);
        mHandler.removeMessages(MSG_HELLO);
        mHandler.removeMessages(MSG_CONTINUE_READ);
        mHandler.removeMessages(MSG_ECHO);
        mHandler.removeMessages(MSG_RESUME_SOCKET);
    }

    // socket handle logic delegates which invoke in socket thread only
    private static final int MSG_OPEN = 0x01;
    private static final int MSG_HELLO = 0x02;
    private static final int MSG_ECHO = 0x03;
    private static final int MSG_CONTINUE_READ = 0x04;
    private static final int MSG_WRITE = 0x05;
    private static final int MSG_PAUSE_SOCKET = 0x06;
    private static final int MSG_RESUME_SOCKET = 0x07;
    private static final int MSG_CLOSE = 0x8;

    /**
     * Runs on the socket thread; the channel and selector are closed here, and the handler quits
     * the looper right after.
     */
    protected void onMsgClose() {
        mClosed = true;
        mPaused = true;
        removeMessagesForPause();
        mHandler.removeMessages(MSG_PAUSE_SOCKET);
        if (mSocketChannel != null) {
            IOUtils.closeQuietly(mSocketChannel);
        }
        if (mSocketSelector != null) {
            IOUtils.closeQuietly(mSocketSelector);
        }
    }

    protected void onMsgPauseSocket() {
        mPaused = true;
        removeMessagesForPause();
        // The channel stays open, so a later resume can go on reading without reconnecting.
        mHandler.removeMessages(MSG_PAUSE_SOCKET);
    }

    protected void onMsgResumeSocket() {
        mPaused = false;
        // only remove above message for resume
        mHandler.removeMessages(MSG_PAUSE_SOCKET);
        mHandler.removeMessages(MSG_RESUME_SOCKET);
        // A null channel, or one that is not connected or still connecting, gets a fresh connect
        // after 5 s.
        if (mSocketChannel == null || !mSocketChannel.isConnected() || mSocketChannel.isConnectionPending()) {
            LogPacketFormat("onMsgResumeSocket: open");
            mHandler.sendEmptyMessageDelayed(MSG_OPEN, 5000);
        } else {
            // Connected but never joined: send hello. Already joined: read again shortly and send
            // a heartbeat after 5 s.
            if (!mHelloed) {
                LogPacketFormat("onMsgResumeSocket: hello");
                mHandler.sendEmptyMessageDelayed(MSG_HELLO, 5000);
            } else {
                LogPacketFormat("onMsgResumeSocket: continue read");
                mHandler.sendEmptyMessageDelayed(MSG_CONTINUE_READ, 100);
                mHandler.sendEmptyMessageDelayed(MSG_ECHO, 5000);
            }
        }
    }

    protected void onMsgOpen() throws IOException, InterruptedException {
        // After a fatal server error the parser forbids reconnecting, so the client pauses instead
        // of opening.
        if (!mSocketParser.canReconnect()) {
            DebugLog.wfmt(TAG, "unable to recover from previous parse error");
            pauseSocket();
            return;
        }
        // An open still queued ends the pause a reconnect left; any other pause removed it.
        mPaused = false;
        if (isActive()) {
            LogPacketFormat("onMsgOpen: connect to chat server...");
            mSocketAddress = new InetSocketAddress("livecmt.example", 88); // $NON-NLS-1$
            // Closes any previous channel before opening a new one; IOUtils.closeQuietly accepts
            // null on the first open.
            IOUtils.closeQuietly(mSocketChannel);
            mSocketChannel = SocketChannel.open();
            // In non-blocking mode connect returns at once and the selector waits for it to
            // complete; select() here has no timeout.
            mSocketChannel.configureBlocking(false);
            mSocketChannel.connect(mSocketAddress);
            SelectionKey selectionKey = mSocketChannel.register(mSocketSelector, SelectionKey.OP_CONNECT);
            mSocketSelector.select();
            checkInterruption();
            // finishConnect returns false while the connect is still pending; a failed connect
            // throws IOException, which the handler turns into a reconnect.
            if (mSocketChannel.finishConnect()) {
                LogPacketFormat("onMsgOpen: connected");
                mHandler.sendEmptyMessage(MSG_HELLO);
            } else {
                LogPacketFormat("onMsgOpen: not writable(%d), reconnect...", selectionKey.readyOps());
                reconnectIfNotInterrupted();
            }
        }
    }

    protected void onMsgHello() throws IOException, InterruptedException {
        // Drops duplicate hellos, such as one queued by resume.
        mHandler.removeMessages(MSG_HELLO);
        if (isActive()) {
            // Registering a channel that is already on this selector replaces its interest set,
            // here with write readiness.
            SelectionKey selectionKey = mSocketChannel.register(mSocketSelector, SelectionKey.OP_WRITE);
            mSocketSelector.select();
            checkInterruption();
            if (selectionKey.isWritable()) {
                // Clean the buffer we will use.
                mInitBuffer.clear();
                mInitBuffer.limit(12);

                // code: 0x0101
                mInitBuffer.putShort((short)257);

                // length 0x000c
                mInitBuffer.putShort((short)12);

                // cid
                mInitBuffer.putInt(mCid);

                // mid
                mInitBuffer.putInt(mMid);

                // write init buffer
                writeFully(mSocketChannel, mInitBuffer);

                LogPacketFormat("onMsgHello: hello!");

                // set states
                mHelloed = true;
                // A successful join resets the backoff, so the next failure waits 4 s again.
                mReconnectDelay = MIN_RECONNECT_DELAY;
                // launch continue read and echo
                mHandler.sendEmptyMessage(MSG_CONTINUE_READ);
                // The first heartbeat goes out 30 s after the join.
                mHandler.sendEmptyMessageDelayed(MSG_ECHO, 30000);
            } else {
                LogPacketFormat("onMsgHello: not writable, retry hello");
                mHandler.sendEmptyMessageDelayed(MSG_HELLO, 5000);
            }
        }
    }

    protected void onMsgContinueRead() throws InterruptedException {
        // Keeps only one read step queued.
        mHandler.removeMessages(MSG_CONTINUE_READ);
        if (isActive()) {
            try {
                SelectionKey selectionKey = mSocketChannel.register(mSocketSelector, SelectionKey.OP_READ);
                // Waits up to 30 s for data; if none arrives, the step just reposts itself.
                mSocketSelector.select(30 * 1000);
                checkInterruption();

                if (selectionKey.isReadable()) {
                    LogPacketFormat("onMsgContinueRead: parse...");
                    // Each parse call handles at most one packet, so buffered data is drained over
                    // repeated rounds.
                    mSocketParser.parse(mSocketSelector, mSocketChannel);
                    // update online state or append danmaku
                    OnPacketDataArriveListener listener = mOnDanmakuArriveListener;
                    String danmaku, command;
                    Integer state;
                    // Stops at the first null or empty value; the parser's pop methods return null
                    // once their list is empty.
                    while (!TextUtils.isEmpty((danmaku = mSocketParser.popFirstDanmaku()))) {
                        LogPacketFormat("onMsgContinueRead: receiving danmaku: %s", danmaku);
                        if (listener != null) {
                            listener.onDanmakuData(danmaku);
                        }
                    }

                    while (!TextUtils.isEmpty((command = mSocketParser.popFirstCommand()))) {
                        LogPacketFormat("onMsgContinueRead: receiving command: %s", command);
                        if (listener != null) {
                            listener.onCommandData(command);
                        }
                    }

                    while ((state = mSocketParser.popFirstOnlineState()) != null) {
                        LogPacketFormat("onMsgContinueRead: receiving online: %s", state);
                        if (listener != null) {
                            listener.onOnlineStateUpdate(state);
                        }
                    }
                } else {
                    LogPacketFormat("onMsgContinueRead: not readable");
                }
                checkInterruption();
                // A zero delay queues the next read behind messages already waiting, so writes,
                // heartbeats and pauses run between reads.
                mHandler.sendEmptyMessageDelayed(MSG_CONTINUE_READ, 0);
            } catch (IllegalStateException e) {
                DebugLog.printStackTrace(e);
                reconnectIfNotInterrupted();
            } catch (IOException e) {
                DebugLog.printStackTrace(e);
                reconnectIfNotInterrupted();
            }
        }
    }

    protected void onMsgWrite(final IPacketData packetData) throws IOException, InterruptedException {
        if (packetData != null && isActive()) {
            SelectionKey selectionKey = mSocketChannel.register(mSocketSelector, SelectionKey.OP_WRITE);
            // Waits up to 3 s; if the channel is still not writable, the packet is dropped.
            mSocketSelector.select(3 * 1000);
            checkInterruption();
            if (selectionKey.isWritable()) {
                // Allocated on the first write and reused after that.
                if (mWriteInBuffer == null) {
                    mWriteInBuffer = ByteBuffer.allocate(65535);
                }

                mWriteInBuffer.clear();
                mWriteInBuffer.limit(packetData.size());
                packetData.writeIn(mWriteInBuffer);
                // writeFully rewinds, so all bytes from 0 to the limit go out however far writeIn
                // moved the position.
                writeFully(mSocketChannel, mWriteInBuffer);
                LogPacketFormat("onMsgWrite: write...");
            } else {
                LogPacketFormat("onMsgWrite: not writable");
            }
            checkInterruption();
        }
    }

    protected void onMsgEcho() throws IOException, InterruptedException {
        mHandler.removeMessages(MSG_ECHO);
        if (isActive()) {
            SelectionKey selectionKey = mSocketChannel.register(mSocketSelector, SelectionKey.OP_WRITE);
            // Waits up to 1 s for write readiness.
            mSocketSelector.select(1 * 1000);
            checkInterruption();
            if (selectionKey.isWritable()) {
                // Clean the buffer we will use.
                mHeartbeatBuffer.clear();
                mHeartbeatBuffer.limit(4);

                mHeartbeatBuffer.rewind();
                // 0x0102
                mHeartbeatBuffer.put((byte)1);
                mHeartbeatBuffer.put((byte)2);
                // 0x0004
                mHeartbeatBuffer.put((byte)0);
                mHeartbeatBuffer.put((byte)4);

                // write qst buffer
                writeFully(mSocketChannel, mHeartbeatBuffer);
                LogPacketFormat("onMsgEcho: echo...");
            } else {
                LogPacketFormat("onMsgEcho: not writable");
            }
            checkInterruption();
            // The next heartbeat is queued 30 s later even when this one could not be sent.
            mHandler.sendEmptyMessageDelayed(MSG_ECHO, 30 * 1000);
        }
    }

    // public write interface
    public void writePacket(final IPacketData packetData) {
        // Can be called from any thread; packets are dropped while paused or closed, and otherwise
        // written later on the socket thread.
        if (isActive()) {
            mHandler.obtainMessage(MSG_WRITE, packetData).sendToTarget();
        }
    }

    private class SocketHandler extends Handler {

        public SocketHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@SuppressWarnings("NullableProblems") final Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case MSG_OPEN:
                        onMsgOpen();
                        break;
                    case MSG_HELLO:
                        onMsgHello();
                        break;
                    case MSG_ECHO:
                        onMsgEcho();
                        break;
                    case MSG_CONTINUE_READ:
                        onMsgContinueRead();
                        break;
                    case MSG_WRITE:
                        onMsgWrite((IPacketData)msg.obj);
                        break;
                    case MSG_PAUSE_SOCKET:
                        onMsgPauseSocket();
                        break;
                    case MSG_RESUME_SOCKET:
                        onMsgResumeSocket();
                        break;
                    case MSG_CLOSE:
                        onMsgClose();
                        // Quits the looper after closing, which ends the socket thread.
                        supportQuitSafely();
                        break;
                    default:
                        break;
                }
            } catch (UnresolvedAddressException e) {
                DebugLog.printStackTrace(e);
                reconnectIfNotInterrupted();
            } catch (IllegalStateException e) {
                DebugLog.printStackTrace(e);
                reconnectIfNotInterrupted();
            } catch (IOException e) {
                DebugLog.printStackTrace(e);
                reconnectIfNotInterrupted();
            } catch (InterruptedException e) {
                DebugLog.printStackTrace(e);
                reconnectIfNotInterrupted();
            }
        }
    }
}
