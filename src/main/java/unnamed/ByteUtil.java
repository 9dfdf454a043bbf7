package unnamed;

public final class ByteUtil {

	/**
	 * 将整数转换为二进制数据(BigEndian)，耗费四个连续字节，复制到指定的字节数组中
	 * @param n 整数
	 * @param b 字节数组
	 * @param i 写入的起始位置
	 */
	public static final void writeIntBigEndian(int n, byte[] b, int i) {
		// Most significant byte first, so 0x01020304 becomes the bytes 01 02 03 04.
		b[i] = (byte) (n >>> 24);
		b[i + 1] = (byte) (n >>> 16);
		b[i + 2] = (byte) (n >>> 8);
		b[i + 3] = (byte) n;

	}

	/**
	 * 获取子数组中以大字尾顺序排列的32位整数
	 * @param b 包含整数的字节数组
	 * @param i 开始读取的字节数组的位置
	 * @return 整数
	 */
	public static final int readIntBigEndian(byte[] b, int i) {
		// Negative bytes get 256 added to undo sign extension, so 0xFF reads as 255, not -1.
		return ((b[i] >= 0 ? b[i] : b[i] + 256) << 24)
				+ ((b[i + 1] >= 0 ? b[i + 1] : b[i + 1] + 256) << 16)
				+ ((b[i + 2] >= 0 ? b[i + 2] : b[i + 2] + 256) << 8)
				+ (b[i + 3] >= 0 ? b[i + 3] : b[i + 3] + 256);
	}

}
