/*
 * Helpers for the video stream: finding frame start codes, reading two fields of a 20-byte slice
 * header, and converting decoded YUV 4:2:0 planes into packed RGB ints.
 */
package unnamed;

// 视频流解析:查找帧头起始码,读取分片头(20字节,同SliceHeader)中的长度与标志,YUV420转RGB
public final class StreamParser extends ByteReader {

    //在[start, end)中查找帧头起始码00 00 01 BA,返回其位置,未找到返回-1
    public final int findStartCode(byte[] buf, int start, int end) {
        // The bound i + 3 < end keeps all four compared bytes inside the range, so a start code
        // that crosses end is not found.
        for (int i = start; i + 3 < end; i++) {
            if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1 && buf[i + 3] == (byte) 0xBA) {
                return i;
            }
        }
        return -1;
    }

    //分片头中的数据长度(dataSize,偏移16)
    public final int readSliceSize(byte[] buf, int off) {
        return this.readInt32(buf, off + 16);
    }

    //分片头中的解码标志(flags,偏移8),0x20为隔行
    public final int readFlags(byte[] buf, int off) {
        return this.readInt32(buf, off + 8);
    }

    //YUV420(BT.601)转0xRRGGBB像素
    public final void yuvToRgb(byte[] y, byte[] u, byte[] v, int[] pixels, int width, int height) {
        int halfWidth = width >> 1;
        for (int row = 0; row < height; row++) {
            int lumaIndex = row * width;
            // Each chroma sample covers two luma rows and two columns, so row >> 1 and col >> 1
            // pick the shared sample.
            int chromaIndex = (row >> 1) * halfWidth;
            for (int col = 0; col < width; col++) {
                // Integer conversion scaled by 256, with +128 for rounding. Example: Y=235,
                // U=V=128 gives c = 298*219 + 128 = 65390. Then d = e = 0, and r = g = b = 65390
                // >> 8 = 255.
                int c = 298 * ((y[lumaIndex + col] & 0xFF) - 16) + 128;
                int d = (u[chromaIndex + (col >> 1)] & 0xFF) - 128;
                int e = (v[chromaIndex + (col >> 1)] & 0xFF) - 128;
                int r = (c + 409 * e) >> 8;
                int g = (c - 100 * d - 208 * e) >> 8;
                int b = (c + 516 * d) >> 8;
                r = r < 0 ? 0 : (r > 255 ? 255 : r);
                g = g < 0 ? 0 : (g > 255 ? 255 : g);
                b = b < 0 ? 0 : (b > 255 ? 255 : b);
                pixels[lumaIndex + col] = (r << 16) | (g << 8) | b;
            }
        }
    }
}
