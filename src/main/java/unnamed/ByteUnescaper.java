/*
 * Removes in place each 0x03 met while the zero counter is exactly two, shifting the later bytes
 * left, and returns the new length within data[offset, offset+size).
 */
package unnamed;

//字节过滤可用于过滤原始字节包:去掉连续两个0x00之后的0x03
public final class ByteUnescaper {

    //静态方法,供其它程序直接调用
    public static final int unescape(byte[] data, int offset, int size) {
        int writePos = 0;
        int consecutiveZeros = 0;
        for (int readPos = 0; readPos < size; readPos++) {
            // Check for 0x03 after two consecutive 0x00 bytes

            if (consecutiveZeros == 2 && data[offset + writePos] == 0x03) {
                // The tail moves left over the 0x03, so writePos stays put: 00 00 03 01 becomes 00
                // 00 01 and 3 is returned.
                System.arraycopy(
                        data,
                        offset + writePos + 1,
                        data,
                        offset + writePos,
                        size - readPos - 1
                );
                consecutiveZeros = 0;
                continue;
            }

            // Update consecutive zero count
            if (data[offset + writePos] == 0x00) {
                consecutiveZeros++;
            } else {
                consecutiveZeros = 0;
            }

            writePos++;
        }
        return writePos;
    }
}
