package unnamed;

//握手请求使用的32字节数据包
public final class RequestPacket32 extends SliceHeader {
	//创建字节数组流
	public final byte[] toBytes() {
		byte[] data = new byte[32];
		//将所有成员变量转化为字节顺序流
		ByteUtil.writeIntBigEndian(this.sliceType, data, 0);
		data[4] = this.qpDelta;
		System.arraycopy(this.refIndices, 0, data, 5, 3);
		ByteUtil.writeIntBigEndian(this.sliceId, data, 8);
		ByteUtil.writeIntBigEndian(this.firstMb, data, 12);
		System.arraycopy(this.weights, 0, data, 16, 4);
		ByteUtil.writeIntBigEndian(this.frameNum, data, 20);
		System.arraycopy(this.mvData, 0, data, 24, 6);
		System.arraycopy(this.chromaIndices, 0, data, 30, 2);
		//返回报文字节
		return data;
	}
}
