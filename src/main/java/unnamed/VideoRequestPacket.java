package unnamed;

public final class VideoRequestPacket extends PacketHeader {
    public int channel;
    public int session;

    public VideoRequestPacket() {
        super();
        this.channel = 0;
        this.session = 0;
    }

/**
 * 将报文对象序列化为 40 字节的二进制数据
 */
    public final byte[] toBytes() {
        // The layout is a fixed 40 bytes, with big-endian ints at 0, 8, 12, 20, 32 and 36.
        // reserved, deviceAddress, hardwareAddress and padding must hold at least 3, 4, 6 and 2 bytes, or
        // arraycopy throws.
        byte[] data = new byte[40];
        ByteUtil.writeIntBigEndian(this.length, data, 0);
        data[4] = this.version;
        System.arraycopy(this.reserved, 0, data, 5, 3);
        ByteUtil.writeIntBigEndian(this.checksum, data, 8);
        ByteUtil.writeIntBigEndian(this.command, data, 12);
        System.arraycopy(this.deviceAddress, 0, data, 16, 4);
        ByteUtil.writeIntBigEndian(this.sessionId, data, 20);
        System.arraycopy(this.hardwareAddress, 0, data, 24, 6);
        System.arraycopy(this.padding, 0, data, 30, 2);
        ByteUtil.writeIntBigEndian(this.channel, data, 32);
        ByteUtil.writeIntBigEndian(this.session, data, 36);
        return data;
    }
}
