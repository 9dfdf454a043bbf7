/*
 * Builds the 44-byte pan/tilt control request. The first 32 bytes follow the heartbeat packet's
 * header layout, and three big-endian ints follow them.
 */
package unnamed;

// 云台控制使用的44字节数据包
public final class PtzPacket extends PacketHeader {
    public int channel;
    public int controlCode;
    public int counter3;

    public PtzPacket() {
        super();
        this.channel = 0;
        this.controlCode = 0;
        this.counter3 = 0;
    }

    public final byte[] toBytes() {
        byte[] data = new byte[44];
        ByteUtil.writeIntBigEndian(this.length, data, 0);
        data[4] = this.version;
        System.arraycopy(this.reserved, 0, data, 5, 3);
        ByteUtil.writeIntBigEndian(this.checksum, data, 8);
        ByteUtil.writeIntBigEndian(this.command, data, 12);
        System.arraycopy(this.deviceAddress, 0, data, 16, 4);
        ByteUtil.writeIntBigEndian(this.sessionId, data, 20);
        System.arraycopy(this.hardwareAddress, 0, data, 24, 6);
        System.arraycopy(this.padding, 0, data, 30, 2);
        // Bytes 32–43 hold channel, controlCode and counter3. This method does not set length or
        // checksum, so both are sent as the caller left them.
        ByteUtil.writeIntBigEndian(this.channel, data, 32);
        ByteUtil.writeIntBigEndian(this.controlCode, data, 36);
        ByteUtil.writeIntBigEndian(this.counter3, data, 40);
        return data;
    }
}
