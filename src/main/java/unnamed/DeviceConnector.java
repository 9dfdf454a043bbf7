/*
 * Performs a single login over a socket. It opens the connection, sends the request built by
 * buildLogin, finds the 24-byte reply frame and maps its status to a result code, closing the
 * streams on every return path. Another thread may call closeConnection to set closed and close
 * the streams. A blocked read then fails with IOException, and login returns 0 instead of -12.
 * Status 1 returns 1 and fills info. Connection problems, missing replies and unknown statuses
 * give negative codes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * 设备代理: sends the 100-byte login request (LoginPacket) and reads the 24-byte reply:
 * length 24 at 0, status at 8 (1 success, 2 wrong user name or password, 18 too many links,
 * 0x27 version mismatch), then user id at 12, channel count at 16 and first channel number at 20,
 * all big-endian ints.
 */
public final class DeviceConnector {
    // 登陆流程已结束(由LoginThread置位)
    public boolean connected = false;
    // 连接已被超时线程关闭
    private boolean closed = false;
    private SocketConnection socket = null;
    private DataInputStream input = null;
    private DataOutputStream output = null;

    public final int login(DeviceInfo device, LoginInfo info) {
        byte[] buffer = new byte[24];
        String url = new StringBuffer("socket://").append(device.host).append(":").append(device.port).toString();
        try {
            // The third argument asks the platform to raise timeout exceptions, as defined by the
            // Connector API.
            this.socket = (SocketConnection) Connector.open(url, Connector.READ_WRITE, true);
            this.input = this.socket.openDataInputStream();
            this.output = this.socket.openDataOutputStream();
            byte[] request = buildLogin(device.username, device.password);
            this.output.write(request, 0, request.length);
            this.output.flush();

            // A single read may return fewer than 24 bytes. With fewer than 8 bytes there is no
            // usable reply.
            int bytesRead = this.input.read(buffer, 0, 24);
            if (bytesRead < 8) {
                return -1;
            }
            // Scans for a big-endian 24, the reply's own length field, to skip any leading bytes.
            // Example: 24 bytes read with the marker at offset 4. Bytes 4..23 move to 0..19, and
            // readFully fetches the missing 4. If the marker is at offset 0 with all 24 bytes,
            // readFully asks for zero bytes.
            for (int offset = 0; offset <= bytesRead - 4; offset++) {
                if (ByteUtil.readIntBigEndian(buffer, offset) == 24) {
                    if (offset != 0) {
                        System.arraycopy(buffer, offset, buffer, 0, bytesRead - offset);
                    }
                    this.input.readFully(buffer, bytesRead - offset, 24 - (bytesRead - offset));
                    int status = ByteUtil.readIntBigEndian(buffer, 8);
                    if (status == 1) {
                        info.userId = ByteUtil.readIntBigEndian(buffer, 12);
                        // Channel count and first channel are narrowed to byte, which keeps only
                        // their low 8 bits.
                        info.channelCount = (byte) ByteUtil.readIntBigEndian(buffer, 16);
                        info.firstChannel = (byte) ByteUtil.readIntBigEndian(buffer, 20);
                        return 1;
                    }
                    if (status == 2) {
                        return -3;
                    }
                    if (status == 18) {
                        return -2;
                    }
                    if (status == 0x27) {
                        return 0x27;
                    }
                    // Any other status returns the same -11 used for unexpected exceptions.
                    return -11;
                }
            }
            // Reached when no length marker was found among the bytes read.
            return -1;
        } catch (ConnectionNotFoundException ex) {
            return -4;
        } catch (SecurityException ex) {
            return -5;
        } catch (IllegalArgumentException ex) {
            return -6;
        } catch (NullPointerException ex) {
            return -7;
        } catch (IOException ex) {
            // 超时线程关闭了连接时由它提示, 此处不再提示
            return this.closed ? 0 : -12;
        } catch (Exception ex) {
            return -11;
        } finally {
            // Runs on every return path, so the streams and socket are closed whatever the result.
            closeStreams();
        }
    }

    // 生成登陆报文
    private byte[] buildLogin(String username, String password) {
        LoginPacket packet = new LoginPacket();
        packet.length = 100;
        packet.version = Byte.parseByte("90");
        packet.command = 0x10000;
        // The address fields and hardware address are filled with the constant 11.
        for (int i = 0; i < 4; i++) {
            packet.addressA[i] = 11;
            packet.addressB[i] = 11;
        }
        for (int i = 0; i < 6; i++) {
            packet.hardwareAddress[i] = 11;
        }
        byte[] name = username.getBytes();
        byte[] pwd = password.getBytes();
        // User name and password are cut to at most 32 bytes in the platform's default encoding. A
        // shorter value copies only its own bytes.
        System.arraycopy(name, 0, packet.userName, 0, Math.min(name.length, 32));
        System.arraycopy(pwd, 0, packet.password, 0, Math.min(pwd.length, 32));
        packet.checksum = PacketChecksum.sumFields(packet);
        return packet.toBytes();
    }

    // 超时时关闭与设备的连接, 使阻塞的读取返回
    public final void closeConnection() {
        // closed is set before the streams are closed. The login thread's IOException handler then
        // sees it and returns 0.
        this.closed = true;
        closeStreams();
    }

    /**
     * Each reference is set to null after closing. A later call, such as login's finally after
     * closeConnection, skips what is already closed.
     */
    private void closeStreams() {
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
        } catch (IOException ex) {
            System.out.println("关闭与设备的socket连接出错!");
        }
    }
}
