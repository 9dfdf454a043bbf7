/*
 * Performs a one-shot handshake with a device: the constructor builds a request packet whose
 * length field is 32, and handshake opens a socket to the device, sends it, scans the reply for a
 * 16-byte message and maps its status word, or any exception, to an int code. Every attempt ends
 * in closeStreams through the finally block, so no connection is kept after the call returns.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

//握手客户端
public final class HandshakeClient {
    //与视频流服务器的socket连接
    private SocketConnection socket = null;
    private DataInputStream input = null;
    private DataOutputStream output = null;
    private byte[] request = null;

    //构造时生成握手请求报文
    public HandshakeClient(int sessionId) {
        this.request = buildHandshake(sessionId);
    }

    public final int handshake(DeviceInfo device) {
        byte[] buffer = new byte[1024];
        int bytesRead = 0;

        String url = new StringBuffer("socket://").append(device.host).append(":").append(device.port).toString();

        try {
            // The third argument asks for timeout exceptions on the connection; the open and
            // stream failures map to -4 to -7 below.
            this.socket = (SocketConnection) Connector.open(url, Connector.READ_WRITE, true);
            this.input = this.socket.openDataInputStream();
            this.output = this.socket.openDataOutputStream();

            this.output.write(this.request, 0, this.request.length);
            this.output.flush();

            // 获取返回的响应,并读取
            if ((bytesRead = this.input.read(buffer, 0, 16)) < 8) {
                // A single read may return fewer than 16 bytes; fewer than 8, including -1 at end
                // of stream, counts as failure -20.
                return -20;
            }

            int respCode = 0;

            // Looks for the big-endian value 0x10 at each offset where four bytes fit; the match
            // marks the start of the 16-byte reply.
            for (int offset = 0; offset <= bytesRead - 4; offset++) {
                if (ByteUtil.readIntBigEndian(buffer, offset) == 0x10) {
                    if (offset != 0 || bytesRead != 16) {
                        // Fetches the rest of the 16 bytes after the match: 12 bytes read with the
                        // match at offset 2 fetches 6 more into buffer[12..17].
                        this.input.readFully(buffer, bytesRead, 16 - (bytesRead - offset));
                    }

                    // The status word sits 8 bytes after the match; 1 gives 2, 30 gives -21,
                    // anything else -20.
                    if ((respCode = ByteUtil.readIntBigEndian(buffer, offset + 4 + 4)) == 1) {
                        return 2;
                    }

                    if (respCode == 30) {
                        return -21;
                    } else {
                        return -20;
                    }
                }
            }
            return -20;
        } catch (ConnectionNotFoundException ex) {
            return -4;
        } catch (SecurityException ex) {
            return -5;
        } catch (IllegalArgumentException ex) {
            return -6;
        } catch (NullPointerException ex) {
            return -7;
        } catch (IOException ex) {
            ex.printStackTrace();
            return -20;
        } catch (Exception ex) {
            return -20;
        } finally {
            closeStreams();
        }
    }

    //创建握手请求报文
    static byte[] buildHandshake(int sessionId) {
        HeartBeatPacket packet;
        (packet = new HeartBeatPacket()).length = 32;

        packet.reserved[2] = 0;
        packet.reserved[1] = 0;
        packet.reserved[0] = 0;

        packet.version = Byte.parseByte("90");
        packet.command = 0x10200;

        packet.deviceAddress[3] = 11;
        packet.deviceAddress[2] = 11;
        packet.deviceAddress[1] = 11;
        packet.deviceAddress[0] = 11;

        packet.sessionId = sessionId;

        packet.hardwareAddress[0] = 11;
        packet.hardwareAddress[1] = 11;
        packet.hardwareAddress[2] = 11;
        packet.hardwareAddress[3] = 11;
        packet.hardwareAddress[4] = 11;
        packet.hardwareAddress[5] = 11;

        packet.padding[1] = 0;
        packet.padding[0] = 0;

        // The checksum is summed from the fields set above, so any field change must come before
        // this line.
        packet.checksum = PacketChecksum.sumFields(packet);
        return packet.toBytes();
    }

    //关闭与设备的连接
    public final void closeStreams() {
        //关闭输入输出流
        try {
            // Each field is nulled after closing, so a second call skips what is already closed.
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
            if (this.socket == null) {
                return;
            }
            this.socket.close();
            this.socket = null;
        } catch (IOException ex) {
            System.out.println("关闭与设备的socket连接出错!");
        }
    }
}
