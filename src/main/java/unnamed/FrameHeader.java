/*
 * Reads the type, width and height of a video frame header at a known start-code position.
 */
package unnamed;

// 视频帧头(48字节,little-endian):起始码00 00 01 BA,帧类型(int),宽,高(short),其余保留
public final class FrameHeader extends ByteReader {
    //帧类型:4097为I帧,4098-4101为其它帧,4102及以上不是视频帧
    public int type;
    //视频宽
    public short width;
    //视频高
    public short height;

    //从offset处(起始码所在位置)解析48字节帧头
    public final void parse(byte[] data, int offset) {
        // Offsets count from the start code, whose four bytes come first. Nothing is checked
        // against the array length.
        this.type = this.readInt32(data, offset + 4);
        this.width = this.readInt16(data, offset + 8);
        this.height = this.readInt16(data, offset + 10);
    }
}
