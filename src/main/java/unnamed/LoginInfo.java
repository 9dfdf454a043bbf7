/*
 * Mutable holder of two ints, a 48-byte buffer and two bytes, all public, each with a default
 * value.
 */
package unnamed;

/**
 * 存储的某个MB信息，包括MB的offset和MB data
 */
public final class LoginInfo {
    //位置信息
    public int offsetX = 0;
    public int userId = 0;
    //宏块的数值
    public byte[] data = new byte[48];
    //额外信息
    public byte channelCount = 0;
    public byte firstChannel = 0;
}
