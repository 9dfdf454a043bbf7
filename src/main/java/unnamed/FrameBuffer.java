/*
 * Holds per-frame working memory for video decoding: padded full-size and quarter-size byte
 * planes, per-macroblock vectors and flags, and a per-block index.
 */
package unnamed;

public final class FrameBuffer {
    public int blockSize = 4;
    public byte[] pixelBuffer;
    public byte[][] chromaPlanes;
    public byte[] maskBuffer;

    public byte[][] chromaPlanesBackup;
    //运动矢量
    public short[] motionVectors;
    public byte[] blockFlags;
    // 块索引, 初始为-1
    public short[] blockIndex;

    public FrameBuffer() {
    }

    public FrameBuffer(int videoWidth, int videoHeight) {
        allocate(videoWidth, videoHeight);
    }

    /**
     * Example for 176x144: the padded plane is 208x176 = 36608 bytes, each chroma plane is 9152
     * bytes, and there are 11x9 macroblocks, giving 198 motion vector shorts and 99 flags.
     * blockIndex gets 38x46 = 1748 entries, all set to -1. blockSize is read here, so a change
     * must come before allocate.
     */
    public final void allocate(int videoWidth, int videoHeight) {
        int width = videoWidth + 32;
        int height = videoHeight + 32;
        int mbW = videoWidth >> 4;
        int mbH = videoHeight >> 4;
        int memSize = width * height;
        int scaleMemSize = memSize >> 2;
        pixelBuffer = new byte[memSize];
        maskBuffer = new byte[memSize];
        // 分配各平面内存
        chromaPlanes = new byte[2][scaleMemSize];
        chromaPlanesBackup = new byte[2][scaleMemSize];

        motionVectors = new short[ mbH * mbW * 2];
        blockFlags = new byte[ mbH * mbW];
        blockIndex = new short[(videoHeight / blockSize + 2) * (videoWidth / blockSize + 2)];
        for (int i = 0; i < blockIndex.length; i++) {
            blockIndex[i] = -1;
        }
    }
}
