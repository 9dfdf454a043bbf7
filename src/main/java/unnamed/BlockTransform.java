/*
 * Rebuilds pixel blocks from quantised transform coefficients: each method scales the coefficients
 * by per-position factors, runs a two-pass integer inverse transform made of add, subtract and
 * shift butterflies, then adds the result to a prediction block with rounding and stores clamped
 * bytes. The 4×4 routine reads its prediction from a buffer with a 16-byte row stride and writes
 * each reconstructed pixel both to the output image, whose row stride is width, and back into that
 * prediction buffer. inverseTransform16x16 tiles four 4×4 calls. The 8×8 routine and the
 * DC-combining routine read their predictions from their own layouts and write only the output.
 */
package unnamed;

public final class BlockTransform {
/**
 * 4×4 块逆变换后与预测值相加并裁剪，逐行写入目标 YUV 缓冲区，同时回写预测缓冲区
 */
    public static final void inverseTransform4x4(byte[] outBuf, int offset1, byte[] blockBuf,
            int offset2, short[] qCoeffs, short[] qScale, int width) {
        // aTmpScale holds the intermediate 4×4 result; the first pass fills it transposed, with
        // row i coming from coefficient column i.
        int[][] aTmpScale = new int[4][4];
        int[] coeffs = new int[4];
        int[] temp = new int[4];
        int i = 0;
        for (i = 0; i <= 3; i++) {
            // Coefficient rows 0 and 2 share qScale[0..3] and rows 1 and 3 share qScale[4..7], so
            // qScale needs at least 8 entries and qCoeffs 16; qCoeffs itself is only read.
            coeffs[0] = qCoeffs[0 + i] * qScale[0 + i];
            coeffs[1] = qCoeffs[4 + i] * qScale[4 + i];
            coeffs[2] = qCoeffs[8 + i] * qScale[0 + i];
            coeffs[3] = qCoeffs[12 + i] * qScale[4 + i];
            temp[0] = coeffs[0] + coeffs[2];
            temp[1] = coeffs[0] - coeffs[2];
            // The odd inputs use a halving shift; >> 1 rounds toward negative infinity, so -3 >> 1
            // is -2.
            temp[2] = (coeffs[1] >> 1) - coeffs[3];
            temp[3] = coeffs[1] + (coeffs[3] >> 1);
            aTmpScale[i][0] = temp[0] + temp[3];
            aTmpScale[i][3] = temp[0] - temp[3];
            aTmpScale[i][1] = temp[1] + temp[2];
            aTmpScale[i][2] = temp[1] - temp[2];
        }
        // The second pass runs down each column of the first-pass result and writes back in place;
        // each column is read fully into coeffs before any entry is overwritten.
        for (i = 0; i <= 3; i++) {
            coeffs[0] = aTmpScale[0][i];
            coeffs[1] = aTmpScale[1][i];
            coeffs[2] = aTmpScale[2][i];
            coeffs[3] = aTmpScale[3][i];
            temp[0] = coeffs[0] + coeffs[2];
            temp[1] = coeffs[0] - coeffs[2];
            temp[2] = (coeffs[1] >> 1) - coeffs[3];
            temp[3] = coeffs[1] + (coeffs[3] >> 1);
            aTmpScale[0][i] = temp[0] + temp[3];
            aTmpScale[3][i] = temp[0] - temp[3];
            aTmpScale[1][i] = temp[1] + temp[2];
            aTmpScale[2][i] = temp[1] - temp[2];
        }
        for (i = 0; i <= 3; i++) {
            // Masking with 255 reads the prediction bytes as 0..255 instead of as signed Java
            // bytes.
            int p0 = blockBuf[offset2 + 0] & 255;
            int p1 = blockBuf[offset2 + 1] & 255;
            int p2 = blockBuf[offset2 + 2] & 255;
            int p3 = blockBuf[offset2 + 3] & 255;
            // The residual carries a scale of 64, so the prediction is shifted up by 6, 32 is
            // added for rounding and the sum is shifted back; a residual of 96 on prediction 100
            // gives (96 + 6400 + 32) >> 6 = 102.
            p0 = (aTmpScale[i][0] + (p0 << 6) + 32) >> 6;
            p1 = (aTmpScale[i][1] + (p1 << 6) + 32) >> 6;
            p2 = (aTmpScale[i][2] + (p2 << 6) + 32) >> 6;
            p3 = (aTmpScale[i][3] + (p3 << 6) + 32) >> 6;
            if (p0 < 0) {
                p0 = 0;
            }
            if (p0 > 255) {
                p0 = 255;
            }
            if (p1 < 0) {
                p1 = 0;
            }
            if (p1 > 255) {
                p1 = 255;
            }
            if (p2 < 0) {
                p2 = 0;
            }
            if (p2 > 255) {
                p2 = 255;
            }
            if (p3 < 0) {
                p3 = 0;
            }
            if (p3 > 255) {
                p3 = 255;
            }
            outBuf[offset1 + 0] = (byte) p0;
            outBuf[offset1 + 1] = (byte) p1;
            outBuf[offset1 + 2] = (byte) p2;
            outBuf[offset1 + 3] = (byte) p3;
            // Writing the clamped pixels back into blockBuf leaves that buffer holding the
            // reconstructed block in place of the prediction.
            blockBuf[offset2 + 0] = (byte) p0;
            blockBuf[offset2 + 1] = (byte) p1;
            blockBuf[offset2 + 2] = (byte) p2;
            blockBuf[offset2 + 3] = (byte) p3;
            // Rows advance by 16 in the prediction buffer but by width in the output image.
            offset2 += 16;
            offset1 += width;
        }
    }

    // 依次处理组成 8×8 区域的四个 4×4 子块
    public static final void inverseTransform16x16(byte[] outBuf, int offset1, byte[] blockBuf,
            int offset2, short[][][] qCoeffsArray, int index, int subIndex, short[] qScale, int width) {
        // The top-left block uses coefficient set [index][subIndex]; subIndex + 1 is the block to
        // its right and index + 1 the block below.
        inverseTransform4x4(outBuf, offset1, blockBuf, offset2,
                qCoeffsArray[index][subIndex], qScale, width);
        inverseTransform4x4(outBuf, offset1 + 4, blockBuf, offset2 + 4,
                qCoeffsArray[index][subIndex + 1], qScale, width);
        // The lower pair starts 4 rows down: width * 4 in the output and 4 * 16 = 64 in the
        // 16-wide prediction buffer.
        inverseTransform4x4(outBuf, offset1 + width * 4, blockBuf, offset2 + 64,
                qCoeffsArray[index + 1][subIndex], qScale, width);
        inverseTransform4x4(outBuf, offset1 + width * 4 + 4, blockBuf, offset2 + 64 + 4,
                qCoeffsArray[index + 1][subIndex + 1], qScale, width);
    }
/**
 * 8×8 块 逆变换 + 重建
 * 乘以量化系数 → 逆变换 → 写像素
 */
    public static final void inverseTransform8x8(byte[] outBuf, int offset1, byte[] blockBuf,
            int offset2, short[][] qCoeffsArray, short[] qScale, int width) {
        // Every intermediate is cast to short, so values outside the 16-bit range wrap around.
        short[] stage1 = new short[8];
        short[] stage2 = new short[8];
        short[][] aTmpScale2 = new short[8][8];
        short[][] aTmpScale = new short[8][8];
        for (int i = 0; i < 8; i++) {
            // Each of the four coefficient arrays supplies two 8-value rows; rows 0 and 4 scale
            // with qScale[0..7], rows 2 and 6 with qScale[16..23], and odd rows with
            // qScale[8..15], so qScale needs 24 entries.
            aTmpScale2[0][i] = (short) (qCoeffsArray[0][i] * qScale[0 + i]);
        }
        for (int i = 0; i < 8; i++) {
            aTmpScale2[1][i] = (short) (qCoeffsArray[0][8 + i] * qScale[8 + i]);
        }
        for (int i = 0; i < 8; i++) {
            aTmpScale2[2][i] = (short) (qCoeffsArray[1][i] * qScale[16 + i]);
        }
        for (int i = 0; i < 8; i++) {
            aTmpScale2[3][i] = (short) (qCoeffsArray[1][8 + i] * qScale[8 + i]);
        }
        for (int i = 0; i < 8; i++) {
            aTmpScale2[4][i] = (short) (qCoeffsArray[2][i] * qScale[0 + i]);
        }
        for (int i = 0; i < 8; i++) {
            aTmpScale2[5][i] = (short) (qCoeffsArray[2][8 + i] * qScale[8 + i]);
        }
        for (int i = 0; i < 8; i++) {
            aTmpScale2[6][i] = (short) (qCoeffsArray[3][i] * qScale[16 + i]);
        }
        for (int i = 0; i < 8; i++) {
            aTmpScale2[7][i] = (short) (qCoeffsArray[3][8 + i] * qScale[8 + i]);
        }
        // 列方向一维逆变换
        for (int i = 0; i < 8; i++) {
            // Even part: inputs 0, 2, 4 and 6 go through the same butterfly as the 4×4 case.
            stage1[0] = (short) (aTmpScale2[0][i] + aTmpScale2[4][i]);
            stage1[4] = (short) (aTmpScale2[0][i] - aTmpScale2[4][i]);
            stage1[2] = (short) ((aTmpScale2[2][i] >> 1) - aTmpScale2[6][i]);
            stage1[6] = (short) (aTmpScale2[2][i] + (aTmpScale2[6][i] >> 1));
            stage2[0] = (short) (stage1[0] + stage1[6]);
            stage2[2] = (short) (stage1[4] + stage1[2]);
            stage2[4] = (short) (stage1[4] - stage1[2]);
            stage2[6] = (short) (stage1[0] - stage1[6]);
            // Odd part: inputs 1, 3, 5 and 7 mix with halving shifts, then pair up through quarter
            // shifts (>> 2) before the final sums and differences fill outputs k and 7 - k.
            stage1[1] = (short) (-aTmpScale2[3][i] + aTmpScale2[5][i] - aTmpScale2[7][i] - (aTmpScale2[7][i] >> 1));
            stage1[3] = (short) (aTmpScale2[1][i] + aTmpScale2[7][i] - aTmpScale2[3][i] - (aTmpScale2[3][i] >> 1));
            stage1[5] = (short) (-aTmpScale2[1][i] + aTmpScale2[7][i] + aTmpScale2[5][i] + (aTmpScale2[5][i] >> 1));
            stage1[7] = (short) (aTmpScale2[3][i] + aTmpScale2[5][i] + aTmpScale2[1][i] + (aTmpScale2[1][i] >> 1));
            stage2[1] = (short) (stage1[1] + (stage1[7] >> 2));
            stage2[7] = (short) (-(stage1[1] >> 2) + stage1[7]);
            stage2[3] = (short) (stage1[3] + (stage1[5] >> 2));
            stage2[5] = (short) ((stage1[3] >> 2) - stage1[5]);
            aTmpScale[0][i] = (short) (stage2[0] + stage2[7]);
            aTmpScale[1][i] = (short) (stage2[2] + stage2[5]);
            aTmpScale[2][i] = (short) (stage2[4] + stage2[3]);
            aTmpScale[3][i] = (short) (stage2[6] + stage2[1]);
            aTmpScale[4][i] = (short) (stage2[6] - stage2[1]);
            aTmpScale[5][i] = (short) (stage2[4] - stage2[3]);
            aTmpScale[6][i] = (short) (stage2[2] - stage2[5]);
            aTmpScale[7][i] = (short) (stage2[0] - stage2[7]);
        }
        // 行方向一维逆变换
        for (int i = 0; i < 8; i++) {
            stage1[0] = (short) (aTmpScale[i][0] + aTmpScale[i][4]);
            stage1[4] = (short) (aTmpScale[i][0] - aTmpScale[i][4]);
            stage1[2] = (short) ((aTmpScale[i][2] >> 1) - aTmpScale[i][6]);
            stage1[6] = (short) (aTmpScale[i][2] + (aTmpScale[i][6] >> 1));
            stage2[0] = (short) (stage1[0] + stage1[6]);
            stage2[2] = (short) (stage1[4] + stage1[2]);
            stage2[4] = (short) (stage1[4] - stage1[2]);
            stage2[6] = (short) (stage1[0] - stage1[6]);
            stage1[1] = (short) (-aTmpScale[i][3] + aTmpScale[i][5] - aTmpScale[i][7] - (aTmpScale[i][7] >> 1));
            stage1[3] = (short) (aTmpScale[i][1] + aTmpScale[i][7] - aTmpScale[i][3] - (aTmpScale[i][3] >> 1));
            stage1[5] = (short) (-aTmpScale[i][1] + aTmpScale[i][7] + aTmpScale[i][5] + (aTmpScale[i][5] >> 1));
            stage1[7] = (short) (aTmpScale[i][3] + aTmpScale[i][5] + aTmpScale[i][1] + (aTmpScale[i][1] >> 1));
            stage2[1] = (short) (stage1[1] + (stage1[7] >> 2));
            stage2[7] = (short) (-(stage1[1] >> 2) + stage1[7]);
            stage2[3] = (short) (stage1[3] + (stage1[5] >> 2));
            stage2[5] = (short) ((stage1[3] >> 2) - stage1[5]);
            // The row pass reuses aTmpScale2 for its output, storing the result of row i down
            // column i; the write-out loop reads it as [j][i] for output row j, column i.
            aTmpScale2[0][i] = (short) (stage2[0] + stage2[7]);
            aTmpScale2[1][i] = (short) (stage2[2] + stage2[5]);
            aTmpScale2[2][i] = (short) (stage2[4] + stage2[3]);
            aTmpScale2[3][i] = (short) (stage2[6] + stage2[1]);
            aTmpScale2[4][i] = (short) (stage2[6] - stage2[1]);
            aTmpScale2[5][i] = (short) (stage2[4] - stage2[3]);
            aTmpScale2[6][i] = (short) (stage2[2] - stage2[5]);
            aTmpScale2[7][i] = (short) (stage2[0] - stage2[7]);
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // The prediction here comes from blockBuf with a 16-byte row stride, and unlike
                // the 4×4 routine this one leaves blockBuf unchanged.
                short k = (short) (blockBuf[offset2 + j * 16 + i] & 255);
                short maxS = MathUtil.maxShort((short) 0,
                        (short) (aTmpScale2[j][i] + (k << 6) + 32 >> 6));
                outBuf[offset1 + j * width + i] = (byte) (MathUtil.minShort(
                        (short) 255, maxS) & 255);
            }
        }
    }
/**
 * 4×4 块 逆变换 + 重建
 * 乘以量化系数 → 逆变换 → 写像素
 */
    public static final void inverseTransformWithDc(byte[] outputBuffer, int outOffset,
            byte[] inputData, short[][] qCoeffsArray, short[] qScale, int width) {
        int[][] luma_coeff = new int[4][4];
        int[] column = new int[4];
        int[] temp = new int[4];
        int[] dc = new int[4];
        for (int blk = 0; blk < 4; blk++) {
            for (int k = 0; k < 4; k++) {
                // Scaling is done in place, so afterwards qCoeffsArray holds scaled values, and
                // passing the same arrays in again would scale them twice.
                qCoeffsArray[blk][0 + k] *= qScale[0 + k];
                qCoeffsArray[blk][4 + k] *= qScale[4 + k];
                qCoeffsArray[blk][8 + k] *= qScale[0 + k];
                qCoeffsArray[blk][12 + k] *= qScale[4 + k];
            }
            // Each block's scaled DC term is saved before the 2×2 combination below overwrites the
            // DC slots.
            dc[blk] = qCoeffsArray[blk][0];
        }
        // The four DC terms go through a 2×2 sum-and-difference transform divided by 2, which
        // truncates toward zero; DCs of 8, 8, 8, 8 become 16, 0, 0, 0, and a sum of -3 gives -1.
        qCoeffsArray[0][0] = (short) ((dc[0] + dc[1] + dc[2] + dc[3]) / 2);
        qCoeffsArray[1][0] = (short) ((dc[0] - dc[1] + dc[2] - dc[3]) / 2);
        qCoeffsArray[2][0] = (short) ((dc[0] + dc[1] - dc[2] - dc[3]) / 2);
        qCoeffsArray[3][0] = (short) ((dc[0] - dc[1] - dc[2] + dc[3]) / 2);
        // Blocks are taken in raster order over the 8×8 area: 0 top-left, 1 top-right, 2
        // bottom-left, 3 bottom-right.
        int blockIndex = 0;
        for (int y = 0; y < 8; y += 4) {
            int x = 0;
            while (x < 8) {
                int j;
                for (j = 0; j < 4; j++) {
                    int k;
                    for (k = 0; k < 4; k++) {
                        column[k] = qCoeffsArray[blockIndex][(k << 2) + j];
                    }
                    temp[0] = column[0] + column[2];
                    temp[1] = column[0] - column[2];
                    temp[2] = (column[1] >> 1) - column[3];
                    temp[3] = column[1] + (column[3] >> 1);
                    // For k = 0 and 1 this fills outputs k and 3 - k, giving temp0 ± temp3 and
                    // temp1 ± temp2, the same butterfly ends as the other routines.
                    for (k = 0; k <= 1; k++) {
                        int mirror = 3 - k;
                        luma_coeff[j][k] = temp[k] + temp[mirror];
                        luma_coeff[j][mirror] = temp[k] - temp[mirror];
                    }
                }
                for (j = 0; j < 4; j++) {
                    int i;
                    for (i = 0; i < 4; i++) {
                        column[i] = luma_coeff[i][j];
                    }
                    temp[0] = column[0] + column[2];
                    temp[1] = column[0] - column[2];
                    temp[2] = (column[1] >> 1) - column[3];
                    temp[3] = column[1] + (column[3] >> 1);
                    for (i = 0; i <= 1; i++) {
                        int mirror = 3 - i;
                        luma_coeff[i][j] = temp[i] + temp[mirror];
                        luma_coeff[mirror][j] = temp[i] - temp[mirror];
                    }
                }
                int base = outOffset + y * width + x;
                for (j = 0; j < 4; j++) {
                    for (int i = 0; i < 4; i++) {
                        // inputData is an 8-wide prediction block indexed by row j + y and column
                        // i + x, while the output uses stride width from base.
                        short k = (short) (inputData[((j + y) * 8) + (i + x)] & 255);
                        short maxS = MathUtil.maxShort((short) 0,
                                (short) ((luma_coeff[j][i] + ((short) (k << 6)) + 32) >> 6));
                        outputBuffer[base + (j * width) + i] = (byte) (MathUtil
                                .minShort((short) 255, maxS) & 255);
                    }
                }
                blockIndex++;
                x += 4;
            }
        }
    }
}
