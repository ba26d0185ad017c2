/*
 * Stand-in for the product's live comment TCP server (test/start harness only), protocol of
 * DanmakuSocketClient/DanmakuSocketParser, big-endian: the client says hello 0x0101,len 12,int cid,
 * int mid and sends heartbeats 0x0102,len 4; the server answers 0x0001 + int (people in the room)
 * and pushes posted live danmaku as 0x0004,short len,{"cmd":"DANMU_MSG","info":[[fields],"text",[uid,uname]]}.
 * Traffic stats packets 0x0103 are counted as reports. A hello for a cid that is no live room gets error packet 0x0010 with code 3 (no reconnect).
 */
package tv.danmaku.stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class LiveCommentServer {
    private final StubStore store;
    private ServerSocket serverSocket;
    private final List<Client> clients = new ArrayList<Client>();
    /** packets received (hello + heartbeats), for tests */
    public volatile int packetsReceived;

    private class Client {
        final Socket socket;
        final DataOutputStream out;
        int cid = -1;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(byte[] packet) {
            try {
                out.write(packet);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            synchronized (clients) {
                clients.remove(this);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    LiveCommentServer(StubStore store) {
        this.store = store;
    }

    void start(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Client c = new Client(serverSocket.accept());
                        synchronized (clients) {
                            clients.add(c);
                        }
                        Thread ct = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(c);
                            }
                        }, "stub-livecmt-client");
                        ct.setDaemon(true);
                        ct.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "stub-livecmt");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // ignore
        }
        for (Client c : snapshot()) c.close();
    }

    private List<Client> snapshot() {
        synchronized (clients) {
            return new ArrayList<Client>(clients);
        }
    }

    /** clients connected to a room's cid */
    public int online(int cid) {
        int n = 0;
        for (Client c : snapshot()) if (c.cid == cid) n++;
        return n;
    }

    /** closes every open client connection, as a server dropping its clients would (for tests) */
    public void dropClients() {
        for (Client c : snapshot()) c.close();
    }

    private void serve(Client c) {
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            while (true) {
                int type = in.readUnsignedShort();
                int len = in.readUnsignedShort();
                byte[] payload = new byte[Math.max(0, len - 4)];
                in.readFully(payload);
                packetsReceived++;
                if (type == 0x0101 && payload.length >= 8) {
                    int cid = ((payload[0] & 0xff) << 24) | ((payload[1] & 0xff) << 16) | ((payload[2] & 0xff) << 8) | (payload[3] & 0xff);
                    boolean known;
                    synchronized (store) {
                        known = CommentHandlers.liveRoomByCid(store, cid) != null;
                    }
                    if (!known) {
                        c.send(new byte[] {0x00, 0x10, 3});
                        c.close();
                        return;
                    }
                    c.cid = cid;
                    sendOnline(cid);
                } else if (type == 0x0102) {
                    c.send(onlinePacket(online(c.cid)));
                } else if (type == 0x0103) {
                    synchronized (store) { // traffic stats report ("vt:…"): accepted and counted
                        Integer n = store.reports.get("livecmt:traffic");
                        store.reports.put("livecmt:traffic", n == null ? 1 : n + 1);
                    }
                }
            }
        } catch (IOException e) {
            c.close();
        }
    }

    private static byte[] onlinePacket(int n) {
        return new byte[] {0x00, 0x01, (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    private void sendOnline(int cid) {
        byte[] p = onlinePacket(online(cid));
        for (Client c : snapshot()) if (c.cid == cid) c.send(p);
    }

    /** pushes one posted danmaku to everyone in the room */
    void broadcastDanmaku(int cid, JSONObject d, String uname) throws JSONException {
        JSONArray fields = new JSONArray().put(d.optDouble("time", 0)).put(d.optInt("mode", 1)).put(d.optInt("size", 25))
                .put(d.optLong("color")).put(d.optLong("date")).put(d.optLong("dmid")).put(0).put(d.optInt("mid")).put(0);
        JSONObject cmd = new JSONObject().put("cmd", "DANMU_MSG")
                .put("info", new JSONArray().put(fields).put(d.optString("msg")).put(new JSONArray().put(d.optInt("mid")).put(uname)));
        sendCommand(cid, cmd.toString());
    }

    /** sends a 0x0004 player command (JSON text) to everyone in the room */
    public void sendCommand(int cid, String json) {
        byte[] body;
        try {
            body = json.getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        int len = body.length + 4;
        byte[] p = new byte[len];
        p[0] = 0x00;
        p[1] = 0x04;
        p[2] = (byte) (len >> 8);
        p[3] = (byte) len;
        System.arraycopy(body, 0, p, 4, body.length);
        for (Client c : snapshot()) if (c.cid == cid) c.send(p);
    }
}
