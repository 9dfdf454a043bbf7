package unnamed;

// 云台控制使用的44字节数据包
public final class LargePacket extends SliceHeader {
    public int counter1;
    public int counter2;
    public int counter3;

    public LargePacket() {
        super();
        this.counter1 = 0;
        this.counter2 = 0;
        this.counter3 = 0;
    }

    public final byte[] toBytes() {
        byte[] data = new byte[44];
        ByteUtil.writeIntBigEndian(this.sliceType, data, 0);
        data[4] = this.qpDelta;
        System.arraycopy(this.refIndices, 0, data, 5, 3);
        ByteUtil.writeIntBigEndian(this.sliceId, data, 8);
        ByteUtil.writeIntBigEndian(this.firstMb, data, 12);
        System.arraycopy(this.weights, 0, data, 16, 4);
        ByteUtil.writeIntBigEndian(this.frameNum, data, 20);
        System.arraycopy(this.mvData, 0, data, 24, 6);
        System.arraycopy(this.chromaIndices, 0, data, 30, 2);
        ByteUtil.writeIntBigEndian(this.counter1, data, 32);
        ByteUtil.writeIntBigEndian(this.counter2, data, 36);
        ByteUtil.writeIntBigEndian(this.counter3, data, 40);
        return data;
    }
}
