/*
 * Serialises the shared header fields into a fixed 32-byte array, with all ints written
 * big-endian.
 */
package unnamed;

//握手请求使用的32字节数据包
public final class HeartBeatPacket extends PacketHeader {
	//创建字节数组流
	public final byte[] toBytes() {
		// Layout: length 0, version 4, reserved 5–7, checksum 8, command 12, device address 16–19,
		// session 20, hardware address 24–29, padding 30–31.
		byte[] data = new byte[32];
		//将所有成员变量转化为字节顺序流
		ByteUtil.writeIntBigEndian(this.length, data, 0);
		data[4] = this.version;
		System.arraycopy(this.reserved, 0, data, 5, 3);
		ByteUtil.writeIntBigEndian(this.checksum, data, 8);
		ByteUtil.writeIntBigEndian(this.command, data, 12);
		System.arraycopy(this.deviceAddress, 0, data, 16, 4);
		ByteUtil.writeIntBigEndian(this.sessionId, data, 20);
		System.arraycopy(this.hardwareAddress, 0, data, 24, 6);
		System.arraycopy(this.padding, 0, data, 30, 2);
		//返回报文字节
		return data;
	}
}
