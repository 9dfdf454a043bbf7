/*
 * Holds the fields of a login request and serialises them with toBytes into a fixed buffer,
 * writing int fields big-endian through ByteUtil and copying the byte arrays to fixed offsets.
 */
package unnamed;

// 100字节的数据包
public final class LoginPacket {
    public int length = 0;
    public byte version = 0;
    public byte[] reserved = new byte[3];
    public int checksum = 0;
    public int command = 0;
    public int flags = 0;
    public byte[] addressA = new byte[4];
    public byte[] addressB = new byte[4];
    public byte[] hardwareAddress = new byte[6];
    public byte[] padding = new byte[3];
    public byte[] userName = new byte[32];
    public byte[] password = new byte[32];

    public final byte[] toBytes() {
        byte[] data = new byte[100];
        ByteUtil.writeIntBigEndian(this.length, data, 0);
        data[4] = this.version;
        System.arraycopy(this.reserved, 0, data, 5, 3);
        ByteUtil.writeIntBigEndian(this.checksum, data, 8);
        ByteUtil.writeIntBigEndian(this.command, data, 12);
        ByteUtil.writeIntBigEndian(this.flags, data, 16);
        System.arraycopy(this.addressA, 0, data, 20, 4);
        System.arraycopy(this.addressB, 0, data, 24, 4);
        System.arraycopy(this.hardwareAddress, 0, data, 28, 6);
        System.arraycopy(this.padding, 0, data, 34, 2);
        // User name and password fill bytes 36 to 99, ending the buffer; each array must hold at
        // least 32 bytes or arraycopy throws.
        System.arraycopy(this.userName, 0, data, 36, 32);
        System.arraycopy(this.password, 0, data, 68, 32);
        return data;
    }
}
