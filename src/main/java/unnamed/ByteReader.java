/*
 * Decodes little-endian integers at a given offset; masking each byte with 0xFF keeps its sign
 * from spreading into the higher bits.
 */
package unnamed;

// 读取字节,将值转化为2或4字节整型类
public abstract class ByteReader {
    // 将字节数组读成4字节整型 little-endian格式
    public final int readInt32(byte[] data, int offset) {
        return data[offset + 0] & 0xFF |
                (data[offset + 1] & 0xFF) << 8 |
                (data[offset + 2] & 0xFF) << 16 |
                (data[offset + 3] & 0xFF) << 24;
    }

    // 从字节数组读成2字节整型 little-endian格式
    public final short readInt16(byte[] data, int offset) {
        // The short cast keeps 16 bits, so bytes FF FF read as -1.
        return (short) (
                data[offset + 0] & 0xFF |
                        (data[offset + 1] & 0xFF) << 8
        );
    }
}
