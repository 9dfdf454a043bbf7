package unnamed;

public final class LoginPacket extends SliceHeader {
    public int sequence;
    public int session;

    public LoginPacket() {
        super();
        this.sequence = 0;
        this.session = 0;
    }

/**
 * 将报文对象序列化为 40 字节的二进制数据
 */
    public final byte[] toBytes() {
        // The layout is a fixed 40 bytes, with big-endian ints at 0, 8, 12, 20, 32 and 36.
        // refIndices, weights, mvData and chromaIndices must hold at least 3, 4, 6 and 2 bytes, or
        // arraycopy throws.
        byte[] data = new byte[40];
        ByteUtil.writeIntBigEndian(this.sliceType, data, 0);
        data[4] = this.qpDelta;
        System.arraycopy(this.refIndices, 0, data, 5, 3);
        ByteUtil.writeIntBigEndian(this.sliceId, data, 8);
        ByteUtil.writeIntBigEndian(this.firstMb, data, 12);
        System.arraycopy(this.weights, 0, data, 16, 4);
        ByteUtil.writeIntBigEndian(this.frameNum, data, 20);
        System.arraycopy(this.mvData, 0, data, 24, 6);
        System.arraycopy(this.chromaIndices, 0, data, 30, 2);
        ByteUtil.writeIntBigEndian(this.sequence, data, 32);
        ByteUtil.writeIntBigEndian(this.session, data, 36);
        return data;
    }
}
