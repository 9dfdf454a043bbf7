/*
 * Rebuilds one 16x16 macroblock in place in the DecoderContext output planes: a luma plane with
 * stride ctx.width and two chroma planes at half size, at the pixel position ctx.mbX, ctx.mbY.
 * Intra macroblocks predict each 4x4 or 8x8 luma block from already decoded pixels above and to
 * the left in the same plane, and predict chroma from four quadrant DC values. Inter macroblocks
 * take their luma and chroma predictions from InterPredictor, reading the bordered reference
 * buffers of ctx.frame. Each prediction is then either combined with coefficients through
 * BlockTransform, when its bit in the coded-block flags is set, or copied unchanged. Prediction
 * scratch arrays use a row stride of 16 for luma and 8 for chroma, and every reader relies on that
 * layout. Because intra prediction reads neighbouring pixels of the output planes, macroblocks to
 * the left and above must be reconstructed first.
 */
package unnamed;

/**
 * Has no fields, so all state lives in the arrays and the DecoderContext passed in.
 */
public final class IntraPredictor {

/**
 * Fills dc[0..3] with one DC value per 4x4 quadrant of the current macroblock's 8x8 chroma block,
 * in the order top-left, top-right, bottom-left, bottom-right. The plane is addressed at half the
 * luma width, and the macroblock's luma position is halved. For example, mbX 32, mbY 16 and width
 * 176 give baseIndex 8*88+16 = 720. dc needs at least four slots.
 */
public static final void computeChromaDc(byte[] plane, int[] dc, DecoderContext ctx) {
    int width = ctx.width >> 1;
    int mbX = ctx.mbX >> 1;
    int mbY = ctx.mbY >> 1;
    int baseIndex = mbY * width + mbX;

    // Availability is judged only by the halved position being nonzero: a macroblock in column 0
    // has no left neighbour, and one in row 0 has no top neighbour.
    int hasLeft = mbX != 0 ? 1 : 0;
    int hasTop  = mbY != 0 ? 1 : 0;
    // key packs the flags as left + 2*top, so 3 means both, 2 top only, 1 left only and 0 neither.
    int key = hasLeft + hasTop * 2;

    switch (key) {
        case 3: {
            // Both left and top MBs available
            int top0 = baseIndex - width + 0;
            // The short cast sign-extends the byte, and the 0xff mask restores the 0..255 sample,
            // so a stored -1 reads as 255.
            short t0 = (short)((short)plane[top0+0] & 0xff);
            short t1 = (short)((short)plane[top0+1] & 0xff);
            short t2 = (short)((short)plane[top0+2] & 0xff);
            short t3 = (short)((short)plane[top0+3] & 0xff);
            short t4 = (short)((short)plane[top0+4] & 0xff);
            short t5 = (short)((short)plane[top0+5] & 0xff);
            short t6 = (short)((short)plane[top0+6] & 0xff);
            short t7 = (short)((short)plane[top0+7] & 0xff);
            int topSum0 = t0 + t1 + t2 + t3;
            int topSum1 = t4 + t5 + t6 + t7;

            // Going down one row from the row above and adding width-1 lands one pixel left of the
            // block's first row, which is baseIndex-1. l0..l7 then step down that column one row
            // at a time.
            int left0 = top0 + (width - 1);
            short l0 = (short)((short)plane[left0+0] & 0xff);
            short l1 = (short)((short)plane[left0+width*1] & 0xff);
            short l2 = (short)((short)plane[left0+width*2] & 0xff);
            short l3 = (short)((short)plane[left0+width*3] & 0xff);
            short l4 = (short)((short)plane[left0+width*4] & 0xff);
            short l5 = (short)((short)plane[left0+width*5] & 0xff);
            short l6 = (short)((short)plane[left0+width*6] & 0xff);
            short l7 = (short)((short)plane[left0+width*7] & 0xff);
            int leftSum0 = l0 + l1 + l2 + l3;
            int leftSum1 = l4 + l5 + l6 + l7;

            // The top-left quadrant averages its four top and four left neighbours with rounding;
            // with all neighbours 100 this gives (400+400+4)>>3 = 100. Top-right uses only the
            // samples above its columns, bottom-left only the samples beside its rows, each as
            // (sum+2)>>2. Bottom-right combines the far halves of both edges.
            dc[0] = (topSum0 + leftSum0 + 4) >> 3;
            dc[1] = (topSum1 + 2) >> 2;
            dc[2] = (leftSum1 + 2) >> 2;
            dc[3] = (topSum1 + leftSum1 + 4) >> 3;
            break;
        }
        case 2: {
            // Only top available
            int top0 = baseIndex - width + 0;
            short t0 = (short)((short)plane[top0+0] & 0xff);
            short t1 = (short)((short)plane[top0+1] & 0xff);
            short t2 = (short)((short)plane[top0+2] & 0xff);
            short t3 = (short)((short)plane[top0+3] & 0xff);
            short t4 = (short)((short)plane[top0+4] & 0xff);
            short t5 = (short)((short)plane[top0+5] & 0xff);
            short t6 = (short)((short)plane[top0+6] & 0xff);
            short t7 = (short)((short)plane[top0+7] & 0xff);
            int topSum0 = t0 + t1 + t2 + t3;
            int topSum1 = t4 + t5 + t6 + t7;

            // With only the top row, each half of it supplies both quadrants below it: the left
            // half feeds dc[0] and dc[2], the right half feeds dc[1] and dc[3].
            dc[0] = (topSum0 + 2) >> 2;
            dc[1] = (topSum1 + 2) >> 2;
            dc[2] = (topSum0 + 2) >> 2;
            dc[3] = (topSum1 + 2) >> 2;
            break;
        }
        case 1: {
            // Only left available
            int left0 = baseIndex - 1 + 0;
            short l0 = (short)((short)plane[left0+0] & 0xff);
            short l1 = (short)((short)plane[left0+width*1] & 0xff);
            short l2 = (short)((short)plane[left0+width*2] & 0xff);
            short l3 = (short)((short)plane[left0+width*3] & 0xff);
            short l4 = (short)((short)plane[left0+width*4] & 0xff);
            short l5 = (short)((short)plane[left0+width*5] & 0xff);
            short l6 = (short)((short)plane[left0+width*6] & 0xff);
            short l7 = (short)((short)plane[left0+width*7] & 0xff);
            int leftSum0 = l0 + l1 + l2 + l3;
            int leftSum1 = l4 + l5 + l6 + l7;

            // Each half of the left column feeds both quadrants beside it: the upper four rows
            // give dc[0] and dc[1], the lower four give dc[2] and dc[3].
            dc[0] = (leftSum0 + 2) >> 2;
            dc[1] = (leftSum0 + 2) >> 2;
            dc[2] = (leftSum1 + 2) >> 2;
            dc[3] = (leftSum1 + 2) >> 2;
            break;
        }
        default: {
            // No neighbors — default DC = 128
            dc[3] = 128;
            dc[2] = 128;
            dc[1] = 128;
            dc[0] = 128;
            break;
        }
    }
}

/**
 * Writes a 4x4 prediction into block with a row stride of 16, so rows start at offsets 0, 16, 32
 * and 48. blockIdx is the block's top-left pixel in plane and width is the plane's row stride.
 * Mode 0 is DC, 2 vertical and 4 horizontal; any other mode is only logged through DebugLog and
 * leaves block unchanged. The availability arguments count only as positive or not, and only DC
 * consults them.
 */
public static final void predictIntra4x4(byte[] plane, int blockIdx, byte[] block, int mode, int leftAvailable, int topAvailable, int width){
    int aboveFlag = topAvailable > 0 ? 1 : 0;
    int leftFlag = leftAvailable > 0 ? 1 : 0;
    // combined is left*2 + top, so 1 means top only and 2 means left only. This is the reverse of
    // the key order in computeChromaDc.
    int combined = leftFlag * 2 + aboveFlag;

    int val = 0;
    switch(mode){
        case 2: {
            // Vertical prediction: copy top row
            int top = blockIdx - width + 0;
            byte t0 = plane[top+0];
            byte t1 = plane[top+1];
            byte t2 = plane[top+2];
            byte t3 = plane[top+3];
            for(int i=0; i<4; i++){
                block[i*16+0]=t0; block[i*16+1]=t1; block[i*16+2]=t2; block[i*16+3]=t3;
            }
            break;
        }
        case 4: {
            // Horizontal prediction: copy left column
            int idx = blockIdx - 1 + 0;
            byte l0 = plane[idx+width*0];
            byte l1 = plane[idx+width*1];
            byte l2 = plane[idx+width*2];
            byte l3 = plane[idx+width*3];
            for(int i=0; i<4; i++){
                // i walks the four columns and the 0/16/32/48 offsets pick the row, so row r of
                // block receives its left neighbour in every column.
                block[i+0]=l0; block[i+16]=l1; block[i+32]=l2; block[i+48]=l3;
            }
            break;
        }
        case 0: {
            // DC prediction
            switch(combined){
                case 0:
                    val = 128;
                    break;
                case 1: {
                    // Only top available
                    int top = blockIdx - width + 0;
                    short t0 = (short)((short)plane[top+0] & 0xff);
                    short t1 = (short)((short)plane[top+1] & 0xff);
                    short t2 = (short)((short)plane[top+2] & 0xff);
                    short t3 = (short)((short)plane[top+3] & 0xff);
                    // Four samples plus 2, shifted right by 2, give the rounded mean: 10, 11, 12
                    // and 13 give (46+2)>>>2 = 12. The sum is never negative, so the unsigned
                    // shift equals a signed one.
                    val = (t0 + t1 + t2 + t3 + 2) >>> 2;
                    break;
                }
                case 2: {
                    // Only left available
                    int left = blockIdx - 1 + 0;
                    short l0 = (short)((short)plane[left+0] & 0xff);
                    short l1 = (short)((short)plane[left+width*1] & 0xff);
                    short l2 = (short)((short)plane[left+width*2] & 0xff);
                    short l3 = (short)((short)plane[left+width*3] & 0xff);
                    val = (l0 + l1 + l2 + l3 + 2) >>> 2;
                    break;
                }
                case 3: {
                    // Both available
                    int top = blockIdx - width + 0;
                    short t0 = (short)((short)plane[top+0] & 0xff);
                    short t1 = (short)((short)plane[top+1] & 0xff);
                    short t2 = (short)((short)plane[top+2] & 0xff);
                    short t3 = (short)((short)plane[top+3] & 0xff);
                    // top + width - 1 equals blockIdx - 1, the pixel left of the block's first
                    // row.
                    int left = top + (width - 1);
                    short l0 = (short)((short)plane[left+0] & 0xff);
                    short l1 = (short)((short)plane[left+width*1] & 0xff);
                    short l2 = (short)((short)plane[left+width*2] & 0xff);
                    short l3 = (short)((short)plane[left+width*3] & 0xff);
                    // Eight samples with +4 and >>>3 round to the nearest value; all neighbours
                    // 200 give 1604>>>3 = 200.
                    val = (t0 + t1 + t2 + t3 + l0 + l1 + l2 + l3 + 4) >>> 3;
                    break;
                }
            }
            // val is at most 255, so the mask keeps it whole. The cast stores values above 127 as
            // negative bytes, which read back as the same unsigned sample.
            byte dc = (byte)(val & 0xff);
            for(int i=0; i<4; i++){
                block[i*16+0]=dc; block[i*16+1]=dc; block[i*16+2]=dc; block[i*16+3]=dc;
            }
            break;
        }
        default: {
            DebugLog.log(new StringBuffer().append("错误的intra4x4预测模式：").append(mode).toString());
        }
    }
}
/**
 * The 8x8 counterpart of predictIntra4x4, with the same mode numbers (0 DC, 2 vertical, 4
 * horizontal) and the same stride-16 output, filling eight columns of eight rows. Any other mode
 * is only logged.
 */
public static final void predictIntra8x8(byte[] plane, int blockIdx, byte[] block, int mode, int leftAvailable, int topAvailable, int width){
    int aboveFlag = (topAvailable > 0) ? 1 : 0;
    int leftFlag = (leftAvailable > 0) ? 1 : 0;
    int val = 0;
    int i = 0;
    switch(mode){
        case 0:{
            // DC prediction
            switch(aboveFlag + (leftFlag*2)){
                case 3:{

                    int top = blockIdx - width + 0;
                    short t0 = (short)((short)plane[top+0] & 0xFF);
                    short t1 = (short)((short)plane[top+1] & 0xFF);
                    short t2 = (short)((short)plane[top+2] & 0xFF);
                    short t3 = (short)((short)plane[top+3] & 0xFF);
                    short t4 = (short)((short)plane[top+4] & 0xFF);
                    short t5 = (short)((short)plane[top+5] & 0xFF);
                    short t6 = (short)((short)plane[top+6] & 0xFF);
                    short t7 = (short)((short)plane[top+7] & 0xFF);
                    int topSum0 = t0 + t1 + t2 + t3;
                    int topSum1 = t4 + t5 + t6 + t7;

                    int left = top + (width-1);
                    short l0 = (short)((short)plane[left+0] & 0xFF);
                    short l1 = (short)((short)plane[left+width*1] & 0xFF);
                    short l2 = (short)((short)plane[left+width*2] & 0xFF);
                    short l3 = (short)((short)plane[left+width*3] & 0xFF);
                    short l4 = (short)((short)plane[left+width*4] & 0xFF);
                    short l5 = (short)((short)plane[left+width*5] & 0xFF);
                    short l6 = (short)((short)plane[left+width*6] & 0xFF);
                    short l7 = (short)((short)plane[left+width*7] & 0xFF);
                    int leftSum0 = l0 + l1 + l2 + l3;
                    int leftSum1 = l4 + l5 + l6 + l7;
                    // Sixteen neighbours with +8 and >>>4. For example, a top row of 80s and a
                    // left column of 120s give (640+960+8)>>>4 = 100.
                    val = (topSum0 + topSum1 + leftSum0 + leftSum1 + 8) >>> 4;

                    break;
                }
                case (1):{
                    int top = blockIdx - width + 0;
                    short t0 = (short)((short)plane[top+0] & 0xFF);
                    short t1 = (short)((short)plane[top+1] & 0xFF);
                    short t2 = (short)((short)plane[top+2] & 0xFF);
                    short t3 = (short)((short)plane[top+3] & 0xFF);
                    short t4 = (short)((short)plane[top+4] & 0xFF);
                    short t5 = (short)((short)plane[top+5] & 0xFF);
                    short t6 = (short)((short)plane[top+6] & 0xFF);
                    short t7 = (short)((short)plane[top+7] & 0xFF);
                    // Top row only: eight samples, +4, then >>>3.
                    val = (t0 + t1 + t2 + t3 + t4 + t5 + t6 + t7 + 4) >>> 3;
                    break;
                }
                case (2):{
                    int left = blockIdx -1 + 0;
                    short l0 = (short)((short)plane[left+0] & 0xFF);
                    short l1 = (short)((short)plane[left+(width*1)] & 0xFF);
                    short l2 = (short)((short)plane[left+(width*2)] & 0xFF);
                    short l3 = (short)((short)plane[left+(width*3)] & 0xFF);
                    short l4 = (short)((short)plane[left+(width*4)] & 0xFF);
                    short l5 = (short)((short)plane[left+(width*5)] & 0xFF);
                    short l6 = (short)((short)plane[left+(width*6)] & 0xFF);
                    short l7 = (short)((short)plane[left+(width*7)] & 0xFF);
                    val = (l0 + l1 + l2 + l3 + l4 + l5 + l6 + l7 + 4) >>> 3;
                    break;
                }
                default:
                    val = 128;
                    break;
            }
            byte dc = (byte)(val&0xff);
            for(int row=0;row<8;row++){
                // Leading-zero literals such as 07 are octal in Java, but 00 to 07 equal 0 to 7,
                // so each row fills columns 0..7.
                block[row*16 + 00] = dc;
                block[row*16 + 01] = dc;
                block[row*16 + 02] = dc;
                block[row*16 + 03] = dc;
                block[row*16 + 04] = dc;
                block[row*16 + 05] = dc;
                block[row*16 + 06] = dc;
                block[row*16 + 07] = dc;
            }
            break;
        }
        case 2:{
            // Vertical prediction: copy top row
            i = blockIdx -width + 0;
            byte t0 = plane[i+0];
            byte t1 = plane[i+1];
            byte t2 = plane[i+2];
            byte t3 = plane[i+3];
            byte t4 = plane[i+4];
            byte t5 = plane[i+5];
            byte t6 = plane[i+6];
            byte t7 = plane[i+7];

            for(int row=0;row<8;row++){
                block[row*16 + 0] = t0;
                block[row*16 + 1] = t1;
                block[row*16 + 2] = t2;
                block[row*16 + 3] = t3;
                block[row*16 + 4] = t4;
                block[row*16 + 5] = t5;
                block[row*16 + 6] = t6;
                block[row*16 + 7] = t7;
            }
            break;
        }
        case 4:{
            // Horizontal prediction: copy left column
            i = blockIdx -1 + 0;
            for(int row=0;row<8;row++){
                // Each row reads its own left neighbour, one plane row further down.
                byte l = plane[i + (row*width)];
                block[row*16 + 00] = l;
                block[row*16 + 01] = l;
                block[row*16 + 02] = l;
                block[row*16 + 03] = l;
                block[row*16 + 04] = l;
                block[row*16 + 05] = l;
                block[row*16 + 06] = l;
                block[row*16 + 07] = l;
            }
            break;
        }
        default:{
            DebugLog.log(new StringBuffer().append("错误的intra4x4预测模式：").append(mode).toString());
            break;
        }
    }
}
/**
 * The same 4x4 prediction and stride-16 output as predictIntra4x4, with different mode numbers: 0
 * vertical, 1 horizontal, 2 DC. decodeIntraMacroblock uses it for luma blocks whenever the profile
 * is not 20.
 */
public static final void predictChroma4x4(byte[] plane, int blockIdx, byte[] block, int mode, int leftAvailable, int topAvailable, int width){
    int aboveFlag = (topAvailable > 0) ? 1 : 0;
    int leftFlag = (leftAvailable > 0) ? 1 : 0;
    int val = 0;
    int i = 0;
    switch(mode){
        case 0:{
            // Vertical prediction: copy top row
            i = blockIdx - width + 0;
            byte t0 = plane[i+0];
            byte t1 = plane[i+1];
            byte t2 = plane[i+2];
            byte t3 = plane[i+3];

            for(int row=0;row<4;row++){
                block[row*16 + 0] = t0;
                block[row*16 + 1] = t1;
                block[row*16 + 2] = t2;
                block[row*16 + 3] = t3;

            }
            break;
        }
        case 1:{
            // Horizontal prediction: copy left column
            i = blockIdx -1 + 0;
            byte l0 = plane[i + (0*width)];
            byte l1 = plane[i + (1*width)];
            byte l2 = plane[i + (2*width)];
            byte l3 = plane[i + (3*width)];

            // The rows are unrolled: offsets 0, 16, 32 and 48 start rows 0 to 3 of block, and each
            // row is filled with its left neighbour.
            block[00 + 00] = l0;
            block[00 + 01] = l0;
            block[00 + 02] = l0;
            block[00 + 03] = l0;

            block[16 + 00] = l1;
            block[16 + 01] = l1;
            block[16 + 02] = l1;
            block[16 + 03] = l1;

            block[32 + 00] = l2;
            block[32 + 01] = l2;
            block[32 + 02] = l2;
            block[32 + 03] = l2;

            block[48 + 00] = l3;
            block[48 + 01] = l3;
            block[48 + 02] = l3;
            block[48 + 03] = l3;

            break;
        }
        case 2:{
            // DC prediction
            switch(aboveFlag + (leftFlag*2)){
                case 3:{

                    int top = blockIdx - width + 0;
                    short t0 = (short)((short)plane[top+0] & 0xFF);
                    short t1 = (short)((short)plane[top+1] & 0xFF);
                    short t2 = (short)((short)plane[top+2] & 0xFF);
                    short t3 = (short)((short)plane[top+3] & 0xFF);
                    int topSum = t0 + t1 + t2 + t3;

                    int left = top + (width-1);
                    short l0 = (short)((short)plane[left+0] & 0xFF);
                    short l1 = (short)((short)plane[left+width*1] & 0xFF);
                    short l2 = (short)((short)plane[left+width*2] & 0xFF);
                    short l3 = (short)((short)plane[left+width*3] & 0xFF);
                    int leftSum = l0 + l1 + l2 + l3;
                    // Both edges: eight samples, +4, then >>>3.
                    val = (topSum + leftSum + 4) >>> 3;

                    break;
                }
                case (1):{
                    int top = blockIdx - width + 0;
                    short t0 = (short)((short)plane[top+0] & 0xFF);
                    short t1 = (short)((short)plane[top+1] & 0xFF);
                    short t2 = (short)((short)plane[top+2] & 0xFF);
                    short t3 = (short)((short)plane[top+3] & 0xFF);
                    val = (t0 + t1 + t2 + t3 + 2) >>> 2;
                    break;
                }
                case (2):{
                    int left = blockIdx -1 + 0;
                    short l0 = (short)((short)plane[left+0] & 0xFF);
                    short l1 = (short)((short)plane[left+(width*1)] & 0xFF);
                    short l2 = (short)((short)plane[left+(width*2)] & 0xFF);
                    short l3 = (short)((short)plane[left+(width*3)] & 0xFF);
                    val = (l0 + l1 + l2 + l3 + 2) >>> 2;
                    break;
                }
                default:
                    val = 128;
                    break;
            }
            byte dc = (byte)(val&0xff);
            for(int row=0;row<4;row++){
                block[row*16 + 0] = dc;
                block[row*16 + 1] = dc;
                block[row*16 + 2] = dc;
                block[row*16 + 3] = dc;
            }
            break;
        }
        default:
            DebugLog.log(new StringBuffer().append("错误的intra4x4预测模式：").append(mode).toString());
            break;
    }
}
/**
 * An 8x8 prediction with the mode numbers of predictChroma4x4 (0 vertical, 1 horizontal, 2 DC) and
 * the averaging of predictIntra8x8. decodeIntraMacroblock uses it for 8x8 luma when the profile is
 * not 20, and other modes are only logged.
 */
public static final void predictChroma8x8(byte[] plane, int blockIdx, byte[] block, int mode, int leftAvailable, int topAvailable, int width){
    int aboveFlag = (topAvailable > 0) ? 1 : 0;
    int leftFlag = (leftAvailable > 0) ? 1 : 0;
    int val = 0;
    int i = 0;
    switch(mode){
        case 0:{
            // Vertical prediction: copy top row
            i = blockIdx - width + 0;
            byte t0 = plane[i+0];
            byte t1 = plane[i+1];
            byte t2 = plane[i+2];
            byte t3 = plane[i+3];
            byte t4 = plane[i+4];
            byte t5 = plane[i+5];
            byte t6 = plane[i+6];
            byte t7 = plane[i+7];

            for(int row=0;row<8;row++){
                block[row*16 + 0] = t0;
                block[row*16 + 1] = t1;
                block[row*16 + 2] = t2;
                block[row*16 + 3] = t3;
                block[row*16 + 4] = t4;
                block[row*16 + 5] = t5;
                block[row*16 + 6] = t6;
                block[row*16 + 7] = t7;
            }
            break;
        }
        case 1:{
            // Horizontal prediction: copy left column
            i = blockIdx -1 + 0;
            for(int row=0;row<8;row++){
                byte l = plane[i + (row*width)];
                block[row*16 + 00] = l;
                block[row*16 + 01] = l;
                block[row*16 + 02] = l;
                block[row*16 + 03] = l;
                block[row*16 + 04] = l;
                block[row*16 + 05] = l;
                block[row*16 + 06] = l;
                block[row*16 + 07] = l;
            }
            break;
        }
        case 2:{
            // DC prediction
            switch(aboveFlag + (leftFlag*2)){
                case 3:{

                    int top = blockIdx - width + 0;
                    short t0 = (short)((short)plane[top+0] & 0xFF);
                    short t1 = (short)((short)plane[top+1] & 0xFF);
                    short t2 = (short)((short)plane[top+2] & 0xFF);
                    short t3 = (short)((short)plane[top+3] & 0xFF);
                    short t4 = (short)((short)plane[top+4] & 0xFF);
                    short t5 = (short)((short)plane[top+5] & 0xFF);
                    short t6 = (short)((short)plane[top+6] & 0xFF);
                    short t7 = (short)((short)plane[top+7] & 0xFF);
                    int topSum0 = t0 + t1 + t2 + t3;
                    int topSum1 = t4 + t5 + t6 + t7;

                    int left = top + (width-1);
                    short l0 = (short)((short)plane[left+0] & 0xFF);
                    short l1 = (short)((short)plane[left+width*1] & 0xFF);
                    short l2 = (short)((short)plane[left+width*2] & 0xFF);
                    short l3 = (short)((short)plane[left+width*3] & 0xFF);
                    short l4 = (short)((short)plane[left+width*4] & 0xFF);
                    short l5 = (short)((short)plane[left+width*5] & 0xFF);
                    short l6 = (short)((short)plane[left+width*6] & 0xFF);
                    short l7 = (short)((short)plane[left+width*7] & 0xFF);
                    int leftSum0 = l0 + l1 + l2 + l3;
                    int leftSum1 = l4 + l5 + l6 + l7;
                    // The rounded mean of sixteen neighbours, as in predictIntra8x8.
                    val = (topSum0 + topSum1 + leftSum0 + leftSum1 + 8) >>> 4;

                    break;
                }
                case (1):{
                    int top = blockIdx - width + 0;
                    short t0 = (short)((short)plane[top+0] & 0xFF);
                    short t1 = (short)((short)plane[top+1] & 0xFF);
                    short t2 = (short)((short)plane[top+2] & 0xFF);
                    short t3 = (short)((short)plane[top+3] & 0xFF);
                    short t4 = (short)((short)plane[top+4] & 0xFF);
                    short t5 = (short)((short)plane[top+5] & 0xFF);
                    short t6 = (short)((short)plane[top+6] & 0xFF);
                    short t7 = (short)((short)plane[top+7] & 0xFF);
                    val = (t0 + t1 + t2 + t3 + t4 + t5 + t6 + t7 + 4) >>> 3;
                    break;
                }
                case (2):{
                    int left = blockIdx -1 + 0;
                    short l0 = (short)((short)plane[left+0] & 0xFF);
                    short l1 = (short)((short)plane[left+(width*1)] & 0xFF);
                    short l2 = (short)((short)plane[left+(width*2)] & 0xFF);
                    short l3 = (short)((short)plane[left+(width*3)] & 0xFF);
                    short l4 = (short)((short)plane[left+(width*4)] & 0xFF);
                    short l5 = (short)((short)plane[left+(width*5)] & 0xFF);
                    short l6 = (short)((short)plane[left+(width*6)] & 0xFF);
                    short l7 = (short)((short)plane[left+(width*7)] & 0xFF);
                    val = (l0 + l1 + l2 + l3 + l4 + l5 + l6 + l7 + 4) >>> 3;
                    break;
                }
                default:
                    val = 128;
                    break;
            }
            byte dc = (byte)(val&0xff);
            for(int row=0;row<8;row++){
                block[row*16 + 00] = dc;
                block[row*16 + 01] = dc;
                block[row*16 + 02] = dc;
                block[row*16 + 03] = dc;
                block[row*16 + 04] = dc;
                block[row*16 + 05] = dc;
                block[row*16 + 06] = dc;
                block[row*16 + 07] = dc;
            }
            break;
        }
        default:
            DebugLog.log(new StringBuffer().append("错误的intra4x4预测模式：").append(mode).toString());
            break;
    }
}
    /**
     * Copies an 8x8 region row by row with independent strides, for example from a stride-16
     * prediction buffer into a plane whose stride is the frame width. The index parameters advance
     * as locals, so the caller's values stay unchanged.
     */
    public static final void copyBlock8x8(byte[] dst, int dstIdx, int dstStride, byte[] src, int srcIdx, int srcStride){
        for(int i=0;i<8;i++){
            System.arraycopy(src,srcIdx,dst,dstIdx,8);
            dstIdx += dstStride;
            srcIdx += srcStride;
        }

    }

    /**
     * 解码帧内宏块：亮度按8x8或4x4块做帧内预测并加上残差，色度使用DC预测并加上残差。
     * @param ctx 解码器上下文
     * @param table 系数表
     * @return int 始终返回0
     */
    public static final int decodeIntraMacroblock(DecoderContext ctx, short[][][] table){
        // A shared stride-16 prediction scratch for every luma block. The chroma step later reuses
        // it with stride 8, which works only because every luma block has been written out by
        // then.
        byte[] predBlock = new byte[256];

        // Receives the four quadrant DC values from computeChromaDc, refilled for each chroma
        // plane.
        int[] dcValues = new int[4];

        int residual_block = 0;
        // residualMask moves one bit per luma block in decode order: over bits 0..3 of cbp in the
        // 8x8 path, and over bits 0..15 of the coded-block mask in the 4x4 path.
        int residualMask = 1;

        int column = ctx.mbX;
        int row = ctx.mbY;

        int dcValue = 0;

        // 4x4块的残差标志
        dcValue = ctx.macroblocks[ctx.macroblockIndex].codedBlockMask & 0xffff;
        // The low four bits of cbp flag the 8x8 luma blocks. Any higher bit makes the chroma step
        // run the inverse transform on both chroma planes.
        int residualFlags = ctx.cbp;

        // Bit value 8 of ctx.flags selects four 8x8 luma blocks instead of sixteen 4x4 ones; the
        // inter path tests the same bit.
        int eight_x_eight = ((ctx.flags & 8) !=0 ) ? 1 : 0;
        int codecProfile = ctx.profile;

        if(eight_x_eight != 0){
            // width counts 8x8 blocks per row, so index2 is the top-left block's entry in
            // ctx.totalCoeff, which supplies each block's prediction mode here.
            int width = ctx.width >> 3;
            int index2 = ((row >> 3) * width) + (column >> 3);
            int width2 = ctx.width;
            int index = ((row)*width2 + column);
            // z and x each step over 0 and 2, giving the four 8x8 blocks in the order top-left,
            // top-right, bottom-left, bottom-right.
            for(int z=0;z<4;z+=2){
                for(int x=0;x<4;x+=2){

                    if(codecProfile == 20){
                        // column + x and row + z are zero only for a first block at the frame's
                        // left or top edge. The inner blocks therefore always treat their
                        // neighbours inside the macroblock as available.
                        IntraPredictor.predictIntra8x8(ctx.lumaPlane, index, predBlock, ctx.totalCoeff[index2], column + x, row + z, width2);
                    }else{
                        IntraPredictor.predictChroma8x8(ctx.lumaPlane, index, predBlock, ctx.totalCoeff[index2], column + x, row + z, width2);
                    }
                    if((residualFlags & residualMask)!=0){
                        // table[residual_block] holds the coefficients of block 0..3. The
                        // transform reads predBlock from offset 0 and writes the reconstructed
                        // block into the plane.
                        BlockTransform.inverseTransform8x8(ctx.lumaPlane, index, predBlock, 0, table[residual_block], ctx.dequantLuma, width2);
                    }else{
                        // With no coded residual, the prediction is copied from predBlock's
                        // stride-16 rows.
                        IntraPredictor.copyBlock8x8(ctx.lumaPlane, index, width2, predBlock, 0, 16);
                    }
                    residualMask = residualMask << 1;
                    index += 8;
                    index2 ++;
                    residual_block++;
                }
                // Two blocks advance index by 16, so adding 8 rows minus 16 moves to the left edge
                // of the next block row. With width2 176 that is +1392.
                index += (8*width2) - 16;
                // The two 8x8 mode entries just used leave width - 2 entries to skip to the next
                // row of entries.
                index2 += width - 2;
            }
        }else{
            {
                // blockRow is a byte but only counts from 0 to 3.
                byte blockRow = 0;
                int width2 = ctx.width;
                int width = ctx.width >> 2;
                // Here width counts 4x4 blocks per row, and index2 steps through each block's mode
                // entry in ctx.totalCoeff in raster order.
                int index2 = ((row >> 2) * width) + (column >> 2);
                int index = ((row)*width2 + column);
                int idx;
                while(blockRow<4){
                    for(int x=0;x<4;x++){
                        if(codecProfile == 20){
                            // As in the 8x8 path, availability comes from the position plus the
                            // block offset being positive. Only blocks on the frame's top row or
                            // left column lack a neighbour.
                            IntraPredictor.predictIntra4x4(ctx.lumaPlane, index, predBlock, ctx.totalCoeff[index2], column + x, row + blockRow, width2);
                        }else{
                            IntraPredictor.predictChroma4x4(ctx.lumaPlane, index, predBlock, ctx.totalCoeff[index2], column + x, row + blockRow, width2);
                        }
                        // The residual bits here come from the macroblock entry's codedBlockMask,
                        // masked to 16 bits. Bit n covers the n-th 4x4 block in raster order.
                        if((dcValue & residualMask)==0){
                            // With no residual, the 4x4 prediction is copied one plane row at a
                            // time from rows 0, 16, 32 and 48 of predBlock.
                            idx = index;
                            byte B;
                            for(B=0;B<4;B++){
                                ctx.lumaPlane[idx + 0] = predBlock[0 + 0 + (B*16)];
                                ctx.lumaPlane[idx + 1] = predBlock[0 + 1 + (B*16)];
                                ctx.lumaPlane[idx + 2] = predBlock[0 + 2 + (B*16)];
                                ctx.lumaPlane[idx + 3] = predBlock[0 + 3 + (B*16)];
                                idx += width2;
                            }
                        }else{
                            // table[blockRow][x] picks the coefficients for this block's place in
                            // the 4x4 grid.
                            BlockTransform.inverseTransform4x4(ctx.lumaPlane, index, predBlock, 0, table[blockRow][x], ctx.dequantLuma, width2);
                        }
                        residualMask = residualMask << 1;
                        index += 4;
                        index2 ++;
                    }
                    // Four 4x4 blocks advance index by 16, so four plane rows minus 16 returns to
                    // the left edge one block row down. index2 likewise skips width - 4 mode
                    // entries.
                    index += (4*width2) - 16;
                    index2 += width - 4;
                    blockRow += 1;
                }
            }
        }
        // The chroma planes are half size in each direction, so the 8x8 chroma block starts at the
        // halved position in a plane of stride ctx.width >> 1.
        int mbx = column >> 1;
        int mby = row >> 1;
        int width2 = ctx.width >> 1;
        {
            int index2;
            for(int p=0;p<2;p++){
                // Both chroma planes share the same layout, so each one gets the same start index.
                index2 = (mby * width2) + mbx;

                // computeChromaDc reads the position from ctx itself and uses this plane's already
                // decoded neighbours.
                computeChromaDc(ctx.chromaPlanes[p], dcValues, ctx);

                byte dc0 = (byte)(dcValues[0] & 0xff);
                byte dc1 = (byte)(dcValues[1] & 0xff);
                byte dc2 = (byte)(dcValues[2] & 0xff);
                byte dc3 = (byte)(dcValues[3] & 0xff);

                // Any cbp bit above the luma bits, for example 0x10, marks chroma residual for
                // both planes. The DC values are then laid out as 4x4 quadrants in predBlock with
                // stride 8 and passed with table[4] or table[5].
                if(residualFlags > 0xf){
                        for(int i=0;i<4;i++){
                            predBlock[(i*8)+0]=dc0;
                            predBlock[(i*8)+1]=dc0;
                            predBlock[(i*8)+2]=dc0;
                            predBlock[(i*8)+3]=dc0;
                            predBlock[(i*8)+4]=dc1;
                            predBlock[(i*8)+5]=dc1;
                            predBlock[(i*8)+6]=dc1;
                            predBlock[(i*8)+7]=dc1;

                        }
                        for(int i=4;i<8;i++){
                            predBlock[(i*8)+0]=dc2;
                            predBlock[(i*8)+1]=dc2;
                            predBlock[(i*8)+2]=dc2;
                            predBlock[(i*8)+3]=dc2;
                            predBlock[(i*8)+4]=dc3;
                            predBlock[(i*8)+5]=dc3;
                            predBlock[(i*8)+6]=dc3;
                            predBlock[(i*8)+7]=dc3;
                        }
                        BlockTransform.inverseTransformWithDc(ctx.chromaPlanes[p], index2, predBlock, table[p+4], ctx.dequantChroma, width2);
                }else{
                    // With no residual, the quadrant values go straight into the plane: rows 0..3
                    // get dc0 then dc1, and rows 4..7 get dc2 then dc3.
                    for(int i=0;i<4;i++){
                        ctx.chromaPlanes[p][index2+(i*width2)+0]=dc0;
                        ctx.chromaPlanes[p][index2+(i*width2)+1]=dc0;
                        ctx.chromaPlanes[p][index2+(i*width2)+2]=dc0;
                        ctx.chromaPlanes[p][index2+(i*width2)+3]=dc0;
                        ctx.chromaPlanes[p][index2+(i*width2)+4]=dc1;
                        ctx.chromaPlanes[p][index2+(i*width2)+5]=dc1;
                        ctx.chromaPlanes[p][index2+(i*width2)+6]=dc1;
                        ctx.chromaPlanes[p][index2+(i*width2)+7]=dc1;

                    }
                    for(int i=4;i<8;i++){
                        ctx.chromaPlanes[p][index2+(i*width2)+0]=dc2;
                        ctx.chromaPlanes[p][index2+(i*width2)+1]=dc2;
                        ctx.chromaPlanes[p][index2+(i*width2)+2]=dc2;
                        ctx.chromaPlanes[p][index2+(i*width2)+3]=dc2;
                        ctx.chromaPlanes[p][index2+(i*width2)+4]=dc3;
                        ctx.chromaPlanes[p][index2+(i*width2)+5]=dc3;
                        ctx.chromaPlanes[p][index2+(i*width2)+6]=dc3;
                        ctx.chromaPlanes[p][index2+(i*width2)+7]=dc3;
                    }
                }

            }
        }
        return 0;
    }
    /**
     * 解码帧间宏块：按预测方向做运动补偿并加上残差；帧内宏块交给decodeIntraLuma处理。
     * @param ctx 解码器上下文
     * @param table 系数表
     * @return int 始终返回0
     */
    public static final int decodeInterMacroblock(DecoderContext ctx, short[][][] table){

        // dstBlock and dstBlock2 hold 8x8 chroma predictions with stride 8; lumaPred and lumaPred2
        // hold 16x16 luma predictions with stride 16.
        byte[] dstBlock = new byte[64];
        byte[] dstBlock2 = new byte[64];
        byte[] lumaPred2 = new byte[256];
        byte[] lumaPred = new byte[256];

        short[] mvx = null;
        short[] mvy = null;

        MacroblockInfo macroblock = null;
        // Only a value of exactly 1 enables the alternate sources for prediction type 0.
        byte altFlag = (byte)((ctx.useAltPrediction == 1) ? 1 : 0);

        int dst_col = ctx.mbX ;
        int dst_row = ctx.mbY ;
        int w = ctx.width;
        int elementIndex = 0;

        int mb_idx = ctx.macroblockIndex;
        // The low four bits of cbp gate the luma quadrants, and any value above 0x0f enables both
        // chroma residual transforms.
        int residualFlags = ctx.cbp;
        int blockMask = 1;
        int predictionType = ctx.predictionMode;
        FrameBuffer dstFrame = ctx.frame;
        int border_size = 16;
        int elementIndex256 = 0;
        int mv_idx = 0;
        macroblock = ctx.macroblocks[mb_idx];
        // A macroblock whose type is 9 is decoded in full by decodeIntraMacroblock; nothing below
        // runs for it.
        if(macroblock.type == 9){
            return decodeIntraMacroblock(ctx, table);
        }

        // The reference buffers carry a 16-pixel border on every side, so their stride is width +
        // 32 and the macroblock's pixel (mbX, mbY) sits at (mbX+16, mbY+16).
        int w0 = w + (border_size << 1);
        // This is the macroblock's raster number in 16-pixel units, and doubling it gives the
        // index of its (x, y) pair in the vector arrays. With width 176 at (32, 16): 1*11 + 2 =
        // 13, so the pair is at 26.
        mv_idx = ((dst_row >> 4) * (w >> 4)) + (dst_col >> 4);
        elementIndex256 = ((dst_row + border_size) * w0) + dst_col + border_size;

        mv_idx <<= 1;
        // Type 0 predicts from one source, type 1 from maskBuffer with ctx.mvY, and type 2
        // averages two predictions. In every case pixelBuffer pairs with chromaPlanes and
        // maskBuffer pairs with chromaPlanesBackup in the chroma step.
        switch(predictionType){
            case 0:{
                if(altFlag != 0){
                    InterPredictor.interpolateLuma(lumaPred, dstFrame.pixelBuffer, elementIndex256, ctx.mvX, mv_idx, w0, ctx.flags);
                }else{
                    InterPredictor.interpolateLuma(lumaPred, dstFrame.maskBuffer, elementIndex256, dstFrame.motionVectors, mv_idx, w0, ctx.flags);
                }
                break;
            }
            case 1:{
                InterPredictor.interpolateLuma(lumaPred, dstFrame.maskBuffer, elementIndex256, ctx.mvY, mv_idx, w0, ctx.flags);

                break;
            }
            case 2:{
                // Profile 20 with a type of 0 takes the direct vectors.
                if(((ctx.profile == 20) ) && (macroblock.type == 0)){
                    // mvx and mvy are read again by the type 2 chroma step. For types 0 and 1 they
                    // stay null and are not read.
                    mvx = ctx.mvXPrev;
                    mvy = ctx.mvYPrev;
                }else{
                    mvx = ctx.mvX;
                    mvy = ctx.mvY;
                }
                InterPredictor.interpolateLuma(lumaPred, dstFrame.pixelBuffer, elementIndex256, mvx, mv_idx, w0, ctx.flags);

                InterPredictor.interpolateLuma(lumaPred2, dstFrame.maskBuffer, elementIndex256, mvy, mv_idx, w0, ctx.flags);

                // The average is written back into lumaPred, the buffer the residual loop reads.
                InterPredictor.averageBlocksInto(lumaPred, lumaPred2, lumaPred);

                break;
            }
        }
        int element = 0;
        // elementIndex is the macroblock's top-left pixel in the unbordered output luma plane.
        elementIndex = (dst_row * w) + (dst_col);
        // odd and even are the row and column offsets 0 and 8 of the quadrants. blockMask tests
        // cbp bits 0..3 in the same top-left, top-right, bottom-left, bottom-right order.
        for(int odd = 0;odd < 16;odd+=8){
            for(int even=0;even<16;even+=8){
                if((residualFlags & blockMask)!=0){
                    if((ctx.flags & 8) != 0){
                        // The lumaPred offset odd*border_size + even works because border_size
                        // equals lumaPred's row stride of 16.
                        BlockTransform.inverseTransform8x8(ctx.lumaPlane, elementIndex + (odd * w) + even, lumaPred, (odd*border_size) + even, table[element], ctx.dequantLuma, w);
                    }else{
                        // Without the 8x8 flag, the whole table is passed together with odd>>2 and
                        // even>>2 (0 or 2), the quadrant's position counted in 4-pixel units.
                        BlockTransform.inverseTransform16x16(ctx.lumaPlane, elementIndex + (odd * w) + even, lumaPred, (odd*border_size) + even, table, odd>>2, even>>2, ctx.dequantLuma, w);
                    }
                }else{
                    // For an uncoded quadrant, the prediction is copied with 16 as the source
                    // stride.
                    IntraPredictor.copyBlock8x8(ctx.lumaPlane, elementIndex + (odd * w) + even, w, lumaPred, (odd*border_size) + even, border_size);
                }
                element++;
                blockMask <<= 1;
            }
        }
        int elementIndex64 = 0;

        // Chroma coordinates and stride are half the luma ones. The same mv_idx is reused because
        // chroma follows the macroblock's vectors.
        int mbx = dst_col >> 1;
        int mby = dst_row >> 1;
        int width = w >> 1;

        switch(predictionType){
            case 0:
                if(altFlag != 0){
                    InterPredictor.interpolateChroma(mbx, mby, width, dstBlock, ctx.mvX, mv_idx, dstFrame.chromaPlanes[0]);
                }else{
                    // The stored vector is copied so that adding chromaOffset to its vertical
                    // component leaves dstFrame.motionVectors unchanged. The copy is then passed
                    // with index 0.
                    short[] chromaMv = new short[2];
                    chromaMv[0] = dstFrame.motionVectors[mv_idx];
                    chromaMv[1] = dstFrame.motionVectors[mv_idx + 1];
                    chromaMv[1] += ctx.chromaOffset;

                    InterPredictor.interpolateChroma(mbx, mby, width, dstBlock, chromaMv, 0, dstFrame.chromaPlanesBackup[0]);
                }
                break;
            case 1:

                InterPredictor.interpolateChroma(mbx, mby, width, dstBlock, ctx.mvY, mv_idx, dstFrame.chromaPlanesBackup[0]);

                break;
            case 2:
                InterPredictor.interpolateChroma(mbx, mby, width, dstBlock, mvx, mv_idx, dstFrame.chromaPlanes[0]);
                InterPredictor.interpolateChroma(mbx, mby, width, dstBlock2, mvy, mv_idx, dstFrame.chromaPlanesBackup[0]);
                // Only dstBlock is read afterwards, so the averaged chroma prediction is taken
                // from there.
                InterPredictor.averageBlocks(dstBlock, dstBlock2);
                break;
        }
        // The macroblock's output chroma position, shared by both planes.
        elementIndex64 = (mby * width) + (mbx);
        // Same chroma residual test as in decodeIntraMacroblock.
        if(residualFlags > 0x0f){

            BlockTransform.inverseTransformWithDc( ctx.chromaPlanes[0],
                                                    elementIndex64,
                                                    dstBlock,
                                                    table[4],
                                                    ctx.dequantChroma,
                                                    width);

        }else{
            // With no chroma residual, the stride-8 prediction is copied into the plane.
            IntraPredictor.copyBlock8x8(ctx.chromaPlanes[0], elementIndex64, width, dstBlock, 0, 8);
        }

        // The second plane repeats the same choice using the index-1 reference planes. dstBlock is
        // overwritten here, so plane 0 must be finished before this point.
        switch(predictionType) {
            case 0:
                if (altFlag != 0) {
                    InterPredictor.interpolateChroma(mbx, mby, width, dstBlock, ctx.mvX, mv_idx, dstFrame.chromaPlanes[1]);
                } else {
                    short[] chromaMv = new short[2];
                    chromaMv[0] = dstFrame.motionVectors[mv_idx];
                    chromaMv[1] = dstFrame.motionVectors[mv_idx + 1];
                    chromaMv[1] += ctx.chromaOffset;

                    InterPredictor.interpolateChroma(mbx, mby, width, dstBlock, chromaMv, 0, dstFrame.chromaPlanesBackup[1]);
                }
                break;
            case 1:
                InterPredictor.interpolateChroma(mbx, mby, width, dstBlock, ctx.mvY, mv_idx, dstFrame.chromaPlanesBackup[1]);
                break;
            case 2:
                InterPredictor.interpolateChroma(mbx, mby, width, dstBlock, mvx, mv_idx, dstFrame.chromaPlanes[1]);
                InterPredictor.interpolateChroma(mbx, mby, width, dstBlock2, mvy, mv_idx, dstFrame.chromaPlanesBackup[1]);
                InterPredictor.averageBlocks(dstBlock, dstBlock2);
                break;
        }
        if(residualFlags > 0x0f){
            // table[5] holds the second plane's coefficients, as table[4] did for the first.
            BlockTransform.inverseTransformWithDc(ctx.chromaPlanes[1],
                    elementIndex64,
                    dstBlock,
                    table[5],
                    ctx.dequantChroma,
                    width);
        }else{
            copyBlock8x8(ctx.chromaPlanes[1], elementIndex64, width, dstBlock, 0, 8);

        }

        return 0;
    }
    /**
     * 重建无残差的宏块：按编码档次直接从参考帧复制，或做运动补偿预测。
     * @param ctx 解码器上下文
     */
    public static final void reconstructWithoutResidual(DecoderContext ctx){
        // Profile 20 copies the co-located pixels without a vector; other profiles apply the
        // frame's stored vector for this macroblock.
        if(ctx.profile == 20){
            copyPredictedMacroblock(ctx);
        }else{
            motionCompensateMacroblock(ctx);
        }
    }

/**
 * Copies the co-located 16x16 luma block from ctx.frame.maskBuffer, and both 8x8 chroma blocks
 * from chromaPlanesBackup, into the output planes, converting from bordered to unbordered
 * positions.
 */
public static final void copyPredictedMacroblock(DecoderContext ctx){
    int border_size = 16;
    int w0 = ctx.width + (border_size << 1);
    int pos_width = ctx.width;

    int output_idx64 = (ctx.mbY * ctx.width) + ctx.mbX;
    int output_idx32 = 0;

    // The reference luma has a 16-pixel border and stride width + 32. With width 176 the stride is
    // 208, so the macroblock at (0, 0) starts at 16*208 + 16 = 3344.
    int output_idx256 = ((ctx.mbY + border_size)*w0) + (ctx.mbX + border_size);
    int output_idx128 = 0;
    for(int y=0;y<16;y++){
        for(int x=0;x<16;x++){
            ctx.lumaPlane[output_idx64+x] = ctx.frame.maskBuffer[output_idx256 + x];
        }
        output_idx64 += ctx.width;
        output_idx256 += w0;
    }
    int mbx = ctx.mbX >> 1;
    int mby = ctx.mbY >> 1;
    for(int u=0;u<2;u++){
        // Both chroma planes use identical offsets, so each one starts at the same computed index.
        output_idx32 = (mby * (pos_width >> 1)) + mbx;
        // 参考色度平面带有8像素的边框
        output_idx128 = ((mby + 8) * (w0 >> 1)) + (mbx + 8);
        for(int y=0;y<8;y++){

            for(int x=0;x<8;x++){
                ctx.chromaPlanes[u][output_idx32+x] =
                ctx.frame.chromaPlanesBackup[u][output_idx128+x];
            }
            // The output and reference chroma strides differ by 16, half the width against half
            // the width plus two 8-pixel borders, so each index advances by its own stride.
            output_idx32 += (pos_width>>1);
            output_idx128 +=(w0 >> 1);
        }
    }

}
/**
 * Builds the macroblock from the single vector stored for it in ctx.frame.motionVectors. It
 * interpolates 16x16 luma from maskBuffer and 8x8 chroma from chromaPlanesBackup, then copies the
 * results into the output planes.
 */
public static final void motionCompensateMacroblock(DecoderContext ctx){
    int interpolationWidth = ctx.width + 32;
    int mbX = ctx.mbX;
    int mbY = ctx.mbY;

    // The same pair index as in decodeInterMacroblock: the 16x16 macroblock's raster number,
    // doubled.
    int mvIndex = (mbY >> 4) * (ctx.width >> 4) + (mbX >> 4);
    mvIndex <<= 1;
    int referenceBlockIndex256 = ((mbY + 16) * interpolationWidth) + (mbX + 16);
    byte[] dstBlock = new byte[256];
    byte[] chromaBlock = new byte[64];
    // A local copy of the vector, so the chroma adjustment below leaves the stored vector
    // unchanged.
    short[] mv = new short[2];
    mv[0] = ctx.frame.motionVectors[mvIndex];
    mv[1] = ctx.frame.motionVectors[mvIndex + 1];
    int output_idx32 = 0;

    InterPredictor.interpolateLuma(dstBlock, ctx.frame.maskBuffer, referenceBlockIndex256, mv, 0, interpolationWidth, ctx.flags);

    int output_idx = mbY * ctx.width + mbX;
    for(int y=0;y<16;y++){
        for(int x=0;x<16;x++){
            ctx.lumaPlane[output_idx + x] = dstBlock[output_idx32 + x];
        }
        output_idx32 += 16;
        output_idx += ctx.width;
    }

    // chromaOffset is added only after the luma interpolation; adding it earlier would also shift
    // the luma prediction. Both chroma planes then use the adjusted vector.
    mv[1] += ctx.chromaOffset;
    output_idx32 = 0;

    int mbx = ctx.mbX >> 1;
    int mby = ctx.mbY >> 1;
    int width = ctx.width >> 1;

    for(int u=0;u<2;u++){

        InterPredictor.interpolateChroma(mbx, mby, width, chromaBlock, mv, 0, ctx.frame.chromaPlanesBackup[u]);

        output_idx32 = 0;

        // Each plane restarts at the macroblock's chroma position and at row 0 of chromaBlock.
        output_idx = (mby * width ) + mbx;
        for(int y=0;y<8;y++){

            for(int x=0;x<8;x++){
                ctx.chromaPlanes[u][output_idx+x] = chromaBlock[output_idx32+x];
            }
            output_idx32 += 8;
            output_idx += width;
        }
    }
}

}
