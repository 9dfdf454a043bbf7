/*
 * Runs as a thread that sends one pan-tilt-zoom control request to a device, waits 100 ms, then
 * sends a second request carrying the bitwise complement of the same control code. Each send
 * builds a packet, opens a new socket to the device's host and port, writes the packet, reads a
 * 16-byte reply and closes the connection in a finally block. The socket and stream fields hold
 * the connection only during one sendCommand call so that closeConnection can release them. run
 * ignores the status codes that sendCommand returns.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

// 云台 PTZ 控制报文发送线程
public final class PtzClient implements Runnable {
    private SocketConnection connection;
    private DataInputStream input;
    private DataOutputStream output;
    private byte[] request;
    private int userId;
    private int channel;
    private int command;
    public DeviceInfo device;

    public PtzClient(DeviceInfo deviceInfo, int controlCode, int userId, int channel) {
        super();
        this.connection = null;
        this.input = null;
        this.output = null;
        this.request = null;
        this.device = deviceInfo;
        this.userId = userId;
        this.command = controlCode;
        this.channel = channel;
    }

    public final void run() {
        System.out.println("****创建PTZ线程****");
        try {
            this.sendCommand(this.userId, this.command);
            Thread.sleep(100);
            // ~ flips every bit, so a code of 5 is sent the second time as -6.
            this.sendCommand(this.userId, ~this.command);
        } catch (Exception e) {
            System.out.println("****发生PTZ报文出错!****");
        } finally {
            System.out.println("****PTZ线程结束****");
        }
    }

    private byte[] buildRequest(int userId, int controlCode) {
        PtzPacket packet = new PtzPacket();
        packet.length = 44;

        int i;
        for(i = 2; i >= 0; --i) {
            packet.reserved[i] = 0;
        }

        packet.version = Byte.parseByte("90");
        packet.command = 0x30200;

        for(i = 3; i >= 0; --i) {
            packet.deviceAddress[i] = 11;
        }

        packet.sessionId = userId;

        for(i = 0; i <= 5; ++i) {
            packet.hardwareAddress[i] = 11;
        }

        for(i = 1; i >= 0; --i) {
            packet.padding[i] = 0;
        }

        packet.channel = this.channel;
        packet.controlCode = controlCode;
        packet.counter3 = 0;
        // The checksum is computed last so it covers every field set above.
        packet.checksum = PacketChecksum.sumFields(packet);
        return packet.toBytes();
    }

    public final int sendCommand(int userId, int controlCode) {
        this.request = this.buildRequest(userId, controlCode);
        byte[] reply = new byte[16];
        String url = new StringBuffer("socket://").append(this.device.host).append(":").append(this.device.port).toString();
        try {
            // true asks for timeout exceptions.
            this.connection = (SocketConnection) Connector.open(url, Connector.READ_WRITE, true);
            this.input = this.connection.openDataInputStream();
            this.output = this.connection.openDataOutputStream();
            this.output.write(this.request, 0, this.request.length);
            this.output.flush();
            // A single read may return fewer than 16 bytes, and fewer than 8 is treated as
            // failure.
            int read = this.input.read(reply, 0, 16);
            if(read < 8) {
                return -60;
            }

            int pos;
            // Looks for a big-endian int equal to 16 at any offset as the start of the reply; when
            // it is found off position 0 or the read was short, the bytes are moved to the front
            // and the rest is read fully, so a read of 12 with the marker at 4 keeps 8 bytes and
            // reads 8 more.
            for(pos = 0; pos <= read - 4; ++pos) {
                if(ByteUtil.readIntBigEndian(reply, pos) == 16) {
                    if(pos != 0 || read != 16) {
                        System.arraycopy(reply, pos, reply, 0, read - pos);
                        this.input.readFully(reply, read - pos, 16 - (read - pos));
                    }

                    // The status int at offset 8 maps to 2 for 1, to -21 for 30 and to -60
                    // otherwise.
                    int status = ByteUtil.readIntBigEndian(reply, 8);
                    if(status == 1) {
                        return 2;
                    }

                    if(status == 30) {
                        return -21;
                    }

                    return -60;
                }
            }

            // No marker in the bytes read gives -20.
            return -20;
        } catch (ConnectionNotFoundException e) {
            // Failures map to codes: -4 connection not found, -5 security refusal, -6 invalid
            // argument, -60 for I/O or other errors, while a NullPointerException falls through to
            // the final -7.
            return -4;
        } catch (SecurityException e) {
            return -5;
        } catch (IllegalArgumentException e) {
            return -6;
        } catch (NullPointerException e) {
        } catch (IOException e) {
            e.printStackTrace();
            return -60;
        } catch (Exception e) {
            return -60;
        } finally {
            this.closeConnection();
        }

        return -7;
    }

    public final void closeConnection() {
        try {
            // Input, output and then the connection are closed and nulled in turn; an IOException
            // from any close skips the remaining ones and prints a message.
            if(this.input != null) {
                this.input.close();
                this.input = null;
            }

            if(this.output != null) {
                this.output.close();
                this.output = null;
            }

            if(this.connection == null) {
                return;
            }

            this.connection.close();
            this.connection = null;
        } catch (IOException e) {
            System.out.println("\u5173\u95ed\u4e0e\u8bbe\u5907\u7684socket\u8fde\u63a5\u51fa\u9519!");
        }
    }
}
