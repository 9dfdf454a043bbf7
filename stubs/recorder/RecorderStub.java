// A plain stand-in for the recorder device (not the device itself): it answers the client's requests
// in the layouts the client's own packet classes write and its readers expect, on a port of this machine.
//
// Requests (big-endian; length at 0, command byte 90 at 4, checksum at 8 = sum of the signed bytes
// from offset 12 on, command code at 12, user id at 20 in the 32/40/44-byte ones):
//   100 bytes 0x10000  login: user name at 36, password at 68 (32 bytes each, NUL padded)
//    32 bytes 0x10200  handshake / heartbeat           32 bytes 0x10100  logout (no reply)
//    44 bytes 0x30200  PTZ: channel at 32, code at 36  40 bytes 0x30000  video: channel at 32
// Replies: login 24 bytes (length 24, status at 8: 1 ok / 2 wrong user or password, user id at 12,
// channel count at 16, first channel at 20); handshake and PTZ 16 bytes (length 16, status at 8:
// 1, or 30 for an unknown user id); video 64 bytes (length 64, status at 8: 1, 7 no such channel,
// 30 unknown user), then VideoStream frames until the client closes the socket.
//
// Run: java -cp target/test-classes recorder.RecorderStub [--port 8000] [--user admin]
//      [--password 12345] [--userid 7] [--channels 4] [--first 1] [--picture file]
//      [--lacking N]: channel N is listed at login but answers the video request with 7 (no such channel)
package recorder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RecorderStub {
    public String user = "admin", password = "12345", picture = null;
    public int userId = 7, channels = 4, firstChannel = 1, lacking = -1;
    private final int wantedPort;
    private ServerSocket server;
    private final Set<Integer> users = ConcurrentHashMap.newKeySet();
    private final List<String> lines = new ArrayList<>();

    public RecorderStub(int port) {
        wantedPort = port;
    }

    public void start() throws IOException {
        server = new ServerSocket(wantedPort, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                }
            } catch (IOException e) {
                // stopped
            }
        });
        t.setDaemon(true);
        t.start();
        log("recorder stand-in listening on 127.0.0.1:" + getPort());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The lines printed so far, one per request. */
    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    private void log(String line) {
        synchronized (lines) {
            lines.add(line);
        }
        System.out.println(line);
    }

    /** Reads one request; null at the end of the stream. */
    private byte[] readRequest(DataInputStream in) throws IOException {
        int length;
        try {
            length = in.readInt();
        } catch (IOException e) {
            return null;
        }
        if (length != 32 && length != 40 && length != 44 && length != 100) {
            throw new IOException("bad length " + length);
        }
        byte[] p = new byte[length];
        in.readFully(p, 4, length - 4);
        writeInt(p, 0, length);
        int sum = 0;
        for (int i = 12; i < length; i++) {
            sum += p[i];
        }
        if (sum != readInt(p, 8)) {
            throw new IOException("bad checksum " + readInt(p, 8) + ", sum " + sum);
        }
        return p;
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] p;
            while ((p = readRequest(in)) != null) {
                int code = readInt(p, 12), id = readInt(p, 20);
                if (p.length == 100 && code == 0x10000) {
                    String u = text(p, 36), pw = text(p, 68);
                    boolean ok = u.equals(user) && pw.equals(password);
                    if (ok) {
                        users.add(userId);
                    }
                    log("login user " + u + (ok ? " -> user id " + userId + ", " + channels + " channels from " + firstChannel : " -> wrong user name or password"));
                    out.write(reply(24, ok ? 1 : 2, userId, channels, firstChannel));
                } else if (p.length == 32 && code == 0x10200) {
                    boolean known = users.contains(id);
                    log("handshake user id " + id + (known ? "" : " (unknown)"));
                    out.write(reply(16, known ? 1 : 30));
                } else if (p.length == 32 && code == 0x10100) {
                    users.remove(id);
                    log("logout user id " + id);
                } else if (p.length == 44 && code == 0x30200) {
                    log("ptz user id " + id + " channel " + readInt(p, 32) + " code " + readInt(p, 36));
                    out.write(reply(16, 1));
                } else if (p.length == 40 && code == 0x30000) {
                    int channel = readInt(p, 32);
                    int status = !users.contains(id) ? 30 : channel < firstChannel || channel >= firstChannel + channels || channel == lacking ? 7 : 1;
                    log("video user id " + id + " channel " + channel + " -> status " + status);
                    out.write(reply(64, status));
                    if (status == 1) {
                        stream(socket, in, out);
                    }
                    return;
                } else {
                    log("unknown request: length " + p.length + ", code 0x" + Integer.toHexString(code));
                    return;
                }
                out.flush();
            }
        } catch (IOException e) {
            log("connection ended: " + e.getMessage());
        }
    }

    /** Writes frames a few times a second until the client closes; prints the heartbeats it sends meanwhile. */
    private void stream(Socket socket, DataInputStream in, OutputStream out) {
        Thread reader = new Thread(() -> {
            try {
                byte[] p;
                while ((p = readRequest(in)) != null) {
                    log("video heartbeat user id " + readInt(p, 20));
                }
            } catch (IOException e) {
                // socket closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        VideoStream video = new VideoStream(picture);
        try {
            while (!socket.isClosed()) {
                out.write(video.nextFrame());
                out.flush();
                Thread.sleep(200);
            }
        } catch (Exception e) {
            log("video ended: " + e);
        }
    }

    private static byte[] reply(int length, int... fromStatus) {
        byte[] r = new byte[length];
        writeInt(r, 0, length);
        for (int i = 0; i < fromStatus.length; i++) {
            writeInt(r, 8 + 4 * i, fromStatus[i]);
        }
        return r;
    }

    private static String text(byte[] p, int offset) {
        int end = offset;
        while (end < offset + 32 && p[end] != 0) {
            end++;
        }
        return new String(p, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static int readInt(byte[] b, int i) {
        return (b[i] & 255) << 24 | (b[i + 1] & 255) << 16 | (b[i + 2] & 255) << 8 | b[i + 3] & 255;
    }

    private static void writeInt(byte[] b, int i, int v) {
        b[i] = (byte) (v >>> 24);
        b[i + 1] = (byte) (v >>> 16);
        b[i + 2] = (byte) (v >>> 8);
        b[i + 3] = (byte) v;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            o.put(args[i], args[i + 1]);
        }
        RecorderStub stub = new RecorderStub(Integer.parseInt(o.getOrDefault("--port", "8000")));
        stub.user = o.getOrDefault("--user", stub.user);
        stub.password = o.getOrDefault("--password", stub.password);
        stub.userId = Integer.parseInt(o.getOrDefault("--userid", "" + stub.userId));
        stub.channels = Integer.parseInt(o.getOrDefault("--channels", "" + stub.channels));
        stub.firstChannel = Integer.parseInt(o.getOrDefault("--first", "" + stub.firstChannel));
        stub.picture = o.get("--picture");
        stub.lacking = Integer.parseInt(o.getOrDefault("--lacking", "-1"));
        stub.start();
        Thread.currentThread().join();
    }
}
