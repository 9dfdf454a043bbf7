/*
 * Deblocks a decoded frame in place. filterFrame visits whole 16x16 macroblocks in raster order.
 * For each one, filterMacroblock asks computeEdgeStrengths for eight packed strength words,
 * filters the four vertical luma edges, then the four horizontal ones, then the outer and middle
 * edges of both 8x8 chroma blocks. Each strength word holds one byte per four-pixel segment of an
 * edge. On a macroblock's outer left or top edge, a word of 0x04040404 selects filterStrongEdge,
 * and any other nonzero word selects the normal edge filters, which limit changes through
 * tc0Table. Every filter rewrites the frame's byte planes directly, so a macroblock's left and top
 * edges see pixels its neighbours have already filtered.
 */
package unnamed;

/**
 * 用来对整帧图像进行环路滤波
 */
public final class LoopFilter extends EdgeFilter{

    /*================函数申明====================*/
    /**
     * 构造函数
     */
    public LoopFilter(DecoderContext frame) {
        super(frame);
    }
    /**
     * 把输入变量限制在min和max之间
     */
    public static final int clamp(int min, int max, int a) {
        // Example: clamp(-3, 3, 5) returns 3, clamp(-3, 3, -7) returns -3, and a value inside the
        // range comes back unchanged; the edge filters call it with a symmetric range of plus or
        // minus tc.
        if(a < min) {
            return min;
        } else if (a > max) {
            return max;
        } else {
            return a;
        }
    }

    /**
     * 对整帧图像进行环路滤波
     */
    public final void filterFrame() {
        // Only whole macroblocks are visited: with width 180 the shift gives 11 columns, so the
        // last 4 pixel columns are never filtered. Raster order matters because each macroblock
        // filters its left and top edges against neighbours that are already finished.
        for (int mb_y = 0; mb_y < frame.height>>4; mb_y++ ) {
            for(int mb_x = 0; mb_x < frame.width>>4; mb_x++){
                filterMacroblock(mb_x, mb_y);
            }
        }
    }


    /*=====================边界滤波=====================*/
    /**
     * 垂直方向亮度宏块边界滤波
     * @param data       图像数据
     * @param offset     相对宏块左上角的滤波点
     * @param filter     滤波点强度
     *                   4个字节分别代表每4行像素的滤波强度
     * @param alpha      阈值表的索引
     * @param width      图像行长
     */
    public final void filterVerticalMbEdge(byte[] data ,int offset, int filter, int alpha, int width) {
        // alpha is a table index (qp for luma, the chroma-mapped index for chroma), not a
        // threshold: alphaq bounds the step across the edge, betaq bounds the steps beside it, and
        // tc0q is indexed by the strength byte to give the base clipping limit.
        short alphaq = alphaTable[alpha];
        byte betaq   = betaTable[alpha];
        byte[] tc0q  = tc0Table[alpha];
        //相邻像素点的间隔
        int m = 1;
        // One iteration per pixel row of the 16-row edge; with m = 1 the p samples lie left of
        // offset and the q samples at and right of it.
        for(int i = 0;i < 16; i++) {
            // Takes strength byte i/4, lowest byte first: for filter 0x00030201 rows 0-3 get 1,
            // rows 4-7 get 2, rows 8-11 get 3 and rows 12-15 get 0.
            int ql = filter >> ((i>>2)<<3) & 0xff;
            //如果不用滤波
            if (ql == 0) {
                // A zero byte skips its whole four-row segment: offset moves four rows and i jumps
                // by 3 plus the loop's own increment.
                offset = offset + (width<<2);
                i += 3;
                continue;
            }
            //取得相邻原始像素值
            int p0 = data[offset - m] & 0xff;
            int q0 = data[offset] & 0xff;
            int ap,aq;
            //判断是否需要滤波
            int fp0 = p0;
            int fq0 = q0;
            //检验是否需要进行滤波
            ap = aq = 0;
            // A step across the edge of alphaq or more is left unchanged.
            if(Math.abs(fq0 - fp0) < alphaq) {
                int tc = tc0q[ql]&0xff;
                //是否进行近边滤波
                int p1 = data[offset - m*2]&0xff;
                int q1 = data[offset + m]&0xff;
                // Both sides must also be flat next to the edge: q0 to q1 and p0 to p1 must each
                // differ by less than betaq.
                if (Math.abs(fq0 - q1) < betaq && Math.abs(fp0 - p1) < betaq) {
                    int dif;
                    int p2 = data[offset - m*3] & 0xff;           //取出相邻左边第三个像素值
                    int q2 = data[offset + m*2] & 0xff;           //取出相邻右边第三个像素值

                    // ap and aq are 1 when p2 (or q2) is within betaq of p0 (or q0); each widens
                    // tc by one and enables the p1 or q1 correction below.
                    ap = Math.abs(fp0 - p2) < betaq?1:0;         //p1是否需要滤波
                    aq = Math.abs(fq0 - q2) < betaq?1:0;         //q1是否需要滤波

                    tc += (ap + aq);
                    //计算滤波后数值
                    dif = ((((fq0 - fp0) << 2) + (p1 - q1) + 4) >> 3);
                    dif = clamp(-tc,tc,dif);
                    //滤波
                    data[offset - m] = (byte)clip((fp0 + dif), 255);
                    data[offset + 0] = (byte)clip((q0 - dif), 255);
                    if(ap != 0) {
                        // The p1 correction reads p0 back from data, so it uses the value just
                        // written, and it is clamped to the base tc0 rather than the widened tc.
                        int dif_p1 = (p2 + (data[offset - m]&0xff) - (p1 << 1)) >> 1;
                        dif_p1  = clamp(-(tc0q[ql]&0xff),tc0q[ql]&0xff,dif_p1);
                        data[offset - m*2] +=  (byte)dif_p1;
                    }

                    if(aq != 0) {
                        int dif_q1 = (q2 + (data[offset] & 0xff) - (q1 << 1)) >> 1;
                        dif_q1  = clamp(-(tc0q[ql]&0xff), tc0q[ql]&0xff, dif_q1);
                        data[offset + m] += (byte)dif_q1;
                    }
                }
            }
            //到达下一行像素
            offset = offset + width;
        }
    }

    /**
     * 水平方向亮度宏块边界滤波
     * @param data       图像数据
     * @param offset     相对宏块左上角的滤波点
     * @param filter     滤波点强度
     *                   4个字节分别代表每4列像素的滤波强度
     * @param alpha      阈值表的索引
     * @param width      图像行长
     */
    public final void filterHorizontalMbEdge(byte[] data ,int offset, int filter, int alpha, int width) {
        // The same filter turned 90 degrees: m, mm and mmm are one, two and three rows, so the p
        // samples lie above offset and the q samples at and below it.
        short alphaq = alphaTable[alpha];
        byte betaq   = betaTable[alpha];
        byte[] tc0q  = tc0Table[alpha];

        //相邻像素点的间隔
        int m = width;
        int mm = width << 1;
        int mmm = m + mm;
        int dif = 0;
        // One iteration per pixel column along the 16-pixel edge; a zero strength byte skips four
        // columns at once.
        for(int i = 0;i < 16; i++) {
            int ql = filter >> ((i>>2)<<3) & 0xff;
            //如果不用滤波
            if (ql == 0) {
                offset += 4;
                i += 3;
                continue;
            }
            //取得相邻原始像素值
            int p0 = data[offset - m] & 0xff;
            int q0 = data[offset] & 0xff;
            int ap,aq;
            //判断是否需要滤波
            int fp0 = p0;
            int fq0 = q0;
            //检验是否需要进行滤波
            ap = aq = 0;
            if(Math.abs(fq0 - fp0) < alphaq) {
                int tc = tc0q[ql]&0xff;
                //是否进行近边滤波
                int p1 = data[offset - mm]&0xff;
                int q1 = data[offset + m]&0xff;
                if (Math.abs(fq0 - q1) < betaq && Math.abs(fp0 - p1) < betaq) {
                    int p2 = data[offset - mmm] & 0xff;           //取出上方第三个像素值
                    int q2 = data[offset + mm] & 0xff;           //取出下方第三个像素值
                    aq = Math.abs(fq0 - q2) < betaq?1:0;         //q1是否需要滤波
                    ap = Math.abs(fp0 - p2) < betaq?1:0;         //p1是否需要滤波

                    tc += (ap + aq);
                    //计算滤波后数值
                    dif = ((((fq0 - fp0) << 2) + (p1 - q1) + 4) >> 3);
                    dif = clamp(-tc,tc,dif);
                    //滤波
                    data[offset - m] = (byte)clip((fp0 + dif), 255);
                    data[offset + 0] = (byte)clip((q0 - dif), 255);
                    if(ap != 0) {
                        dif = (p2 + (data[offset - m]&0xff) - (p1 << 1)) >> 1;
                        dif  = clamp(-(tc0q[ql]&0xff),tc0q[ql]&0xff,dif);
                        data[offset - mm] +=  (byte)dif;
                    }
                    if(aq != 0) {
                        dif = (q2 + (data[offset] & 0xff) - (q1 << 1)) >> 1;
                        dif  = clamp(-(tc0q[ql]&0xff), tc0q[ql]&0xff, dif);
                        data[offset + m] += (byte)dif;
                    }
                }
            }


            //到达下个像素
            offset += 1;
        }
    }

    /**
     * 垂直方向色度宏块边界滤波，每个强度值对应两行像素
     * @see filterVerticalMbEdge
     */
    public final void filterVerticalSubEdge(byte[] data ,int offset, int filter, int alpha, int width) {
        // Chroma version: only p0 and q0 change, and each strength byte covers two rows, so the 16
        // nominal steps span an 8-row edge.
        short alphaq = alphaTable[alpha];
        byte betaq   = betaTable[alpha];
        byte[] tc0q  = tc0Table[alpha];

        //相邻像素点的间隔
        int m = 1;
        // A filtered row advances i by 2 (the extra i++ at the end), and a skipped byte advances i
        // by 4 while moving two rows, so byte k always governs rows 2k and 2k+1.
        for(int i = 0;i < 16;i++) {
            int ql = filter >> ((i>>2)<<3) & 0xff;
            //如果不用滤波
            if (ql == 0) {
                offset = offset + (width<<1);
                i += 3;
                continue;
            }
            //取得相邻原始像素值
            int p0 = data[offset - m] & 0xff;
            int q0 = data[offset] & 0xff;
            int ap,aq;
            //判断是否需要滤波
            int fp0 = p0;
            int fq0 = q0;
            //检验是否需要进行滤波
            ap = aq = 0;
            if(Math.abs(fq0 - fp0) < alphaq) {
                int tc = tc0q[ql]&0xff;
                //是否进行近边滤波
                int p1 = data[offset - m*2]&0xff;
                int q1 = data[offset + m]&0xff;
                if (Math.abs(fq0 - q1) < betaq && Math.abs(fp0 - p1) < betaq) {
                    int dif;
                    int p2 = data[offset - m*3] & 0xff;           //取出相邻左边第三个像素值
                    int q2 = data[offset + m*2] & 0xff;           //取出相邻右边第三个像素值

                    ap = Math.abs(fp0 - p2) < betaq?1:0;         //p1是否需要滤波
                    aq = Math.abs(fq0 - q2) < betaq?1:0;         //q1是否需要滤波

                    tc += (ap + aq);
                    //计算滤波后数值
                    dif = ((((fq0 - fp0) << 2) + (p1 - q1) + 4) >> 3);
                    dif = clamp(-tc,tc,dif);
                    //滤波
                    data[offset - m] = (byte)clip((fp0 + dif), 255);
                    data[offset + 0] = (byte)clip((q0 - dif), 255);
                }
            }
            //到达下一行像素
            offset = offset + width;
            i++;
        }
    }

    /**
     * 水平方向色度宏块边界滤波，每个强度值对应两列像素
     * @see filterHorizontalMbEdge
     */
    public final void filterHorizontalSubEdge(byte[] data ,int offset, int filter, int alpha, int width) {
        short alphaq = alphaTable[alpha];
        byte betaq   = betaTable[alpha];
        byte[] tc0q  = tc0Table[alpha];

        //相邻像素点的间隔
        int m = width;
        int mm = width << 1;
        int mmm = m + mm;
        int dif = 0;
        // Column-wise counterpart of filterVerticalSubEdge: a filtered column advances i by 2, and
        // a zero byte skips two columns and advances i by 4, so each byte covers two of the eight
        // columns.
        for(int i = 0;i < 16;i++) {
            int ql = filter >> ((i>>2)<<3) & 0xff;
            //如果不用滤波
            if (ql == 0) {
                offset += 2;
                i += 3;
                continue;
            }
            //取得相邻原始像素值
            int p0 = data[offset - m] & 0xff;
            int q0 = data[offset] & 0xff;
            int ap,aq;
            //判断是否需要滤波
            int fp0 = p0;
            int fq0 = q0;
            //检验是否需要进行滤波
            ap = aq = 0;
            if(Math.abs(fq0 - fp0) < alphaq) {
                int tc = tc0q[ql]&0xff;
                //是否进行近边滤波
                int p1 = data[offset - mm]&0xff;
                int q1 = data[offset + m]&0xff;
                if (Math.abs(fq0 - q1) < betaq && Math.abs(fp0 - p1) < betaq) {
                    int p2 = data[offset - mmm] & 0xff;           //取出上方第三个像素值
                    int q2 = data[offset + mm] & 0xff;           //取出下方第三个像素值
                    aq = Math.abs(fq0 - q2) < betaq?1:0;         //q1是否需要滤波
                    ap = Math.abs(fp0 - p2) < betaq?1:0;         //p1是否需要滤波

                    tc += (ap + aq);
                    //计算滤波后数值
                    dif = ((((fq0 - fp0) << 2) + (p1 - q1) + 4) >> 3);
                    dif = clamp(-tc,tc,dif);
                    //滤波
                    data[offset - m] = (byte)clip((fp0 + dif), 255);
                    data[offset + 0] = (byte)clip((q0 - dif), 255);
                }
            }
            //到达下个像素
            offset += 1;
            i++;
        }
    }



    /**
     * 滤波强度为4时的边界滤波，亮度和色度共用
     * @param f       0为垂直边界，非0为水平边界
     * @param chroma  0为亮度，非0为色度
     */
    public final void filterStrongEdge(byte[] data ,int offset, int alpha, int f, int width, int chroma) {

        //横向每次间隔一个字节
        //纵向一次跳一个分量的行长
        int step,m,mm,mmm,mmmm;
        // f selects orientation: for a vertical edge (f = 0) the loop walks down rows (step =
        // width) and neighbours are one byte apart; for a horizontal edge it walks along the row
        // and neighbours are one row apart.
        step = f!=0?1:width;
        m = f!=0?width:1;
        mm = m << 1;
        mmm = m + mm;
        mmmm = m << 2;
        short alphaq = alphaTable[alpha];
        int beta = betaTable[alpha];
        //色度时每次多跳过一个像素
        for (int i = 0; i < 16; i += chroma, i++) {
            int fp0 = data[offset - m] & 0xff;
            int q0 = data[offset] & 0xff;
            int p1,q1,p2,q2;
            int dif, abs, ap, aq;
            int fq0 = q0;

            // abs is kept for the strong-mode test below as well as for the alphaq check.
            abs = Math.abs(fq0 - fp0);
            if(abs < alphaq) {
                p1 = data[offset - mm] & 0xff;
                q1 = data[offset + m] & 0xff;
                if ((Math.abs(fq0 - q1) < beta) & (Math.abs(fp0 - p1) < beta)) {
                    p2 = data[offset - mmm]&0xff;
                    q2 = data[offset + mm]&0xff;
                    aq = Math.abs(fq0 - q2) < beta?1:0;
                    ap = Math.abs(fp0 - p2) < beta?1:0;
                    // Full smoothing runs only when both p2 and q2 pass the beta test and the step
                    // is at least 2 and below alpha >> 2, computed from the table index alpha;
                    // otherwise the clipped filter below runs.
                    if (ap + aq == 2 && abs >= 2 && abs < (alpha>>2)) {
                        //取得四个像素值
                        int p0 = fp0;
                        int q0s = fq0;
                        // q0 and p0 become weighted averages, e.g. q0' = (p1 + 2*(q1 + p0 + q0) +
                        // q2 + 4) >> 3; p0 and q0s hold the originals because data[offset] is
                        // already overwritten when p0' is computed.
                        data[offset + 0]    =  (byte)((p1 + ((q1 + (p0 + q0s)) << 1) + (data[offset + mm] & 0xff) + 4) >> 3);
                        data[offset - m]    =  (byte)((q1 + ((p1 + (p0 + q0s)) << 1) + (data[offset - mmm] & 0xff) + 4) >> 3);
                        // Chroma changes only p0 and q0.
                        if(chroma == 0) {
                            // Luma also rewrites q1, p1, p2 and q2; each reads q2/q3 or p2/p3 from
                            // data before that sample is overwritten, and takes q1 and p1 from the
                            // saved locals.
                            data[offset + m]    =  (byte)(((data[offset + mmm] & 0xff) + (((data[offset + mm]&0xff) + (q0s + q1)) << 1) + p0 + 4) >> 3);
                            data[offset - mm]   =  (byte)(((data[offset - mmmm]&0xff) + (((data[offset - mmm] & 0xff) + (p0 + p1)) << 1) + q0s + 4) >> 3);
                            // Because + binds tighter than <<, the first term is (p3 + p2) << 1,
                            // giving p2' = (2*p3 + 3*p2 + p1 + p0 + q0 + 4) >> 3.
                            data[offset - mmm]  = (byte)((((data[offset - mmmm]&0xff) + (data[offset - mmm]&0xff) << 1) + (data[offset - mmm]&0xff) + p1 + (p0 + q0s) + 4) >> 3);
                            data[offset + mm]   = (byte)((((data[offset + mmm] & 0xff) + (data[offset + mm] & 0xff) << 1) + (data[offset + mm]&0xff) + q1 + (p0 + q0s) + 4) >> 3);
                        }
                    } else {

                        p2 = data[offset - mmm] & 0xff;
                        q2 = data[offset + mm] & 0xff;
                        aq = Math.abs(fq0 - q2) < beta?1:0;
                        ap = Math.abs(fp0 - p2) < beta?1:0;
                        // The clipped branch uses column 4 of tc0Table as tc0 and widens it by ap
                        // and aq; chroma still reads p2 and q2 for that widening but only rewrites
                        // p0 and q0.
                        int tc = tc0Table[alpha][4] + ap + aq;
                        dif = ((((fq0 - fp0) << 2) + (p1 - q1) + 4) >> 3);
                        dif = clamp(-tc,tc,dif);
                        data[offset - m] = (byte)clip((fp0 + dif),255);
                        data[offset + 0] = (byte)clip((q0 - dif),255);
                        if(chroma == 0) {
                            if(ap != 0) {
                                int dif_p1 = (p2 + (data[offset - m] & 0xff) - (p1 << 1)) >> 1;
                                dif_p1  = clamp(-tc0Table[alpha][4],tc0Table[alpha][4],dif_p1);
                                data[offset - mm] +=  (byte)dif_p1;
                            }
                            if(aq != 0) {
                                int dif_q1 = (q2 + (data[offset]&0xff) - (q1 << 1)) >> 1;
                                dif_q1  = clamp(-tc0Table[alpha][4],tc0Table[alpha][4],dif_q1);
                                data[offset + m] +=  (byte)dif_q1;
                            }
                        }
                    }
                }
            }
            //到达下个滤波点
            offset += step;
        }
    }


    /**
     * 用来进行宏块滤波，整个宏块垂直方向的边界滤波，水平方向边界滤波
     * @param mb_x 当前宏块的列编号
     * @param mb_y 当前宏块的行编号
     */
    public final void filterMacroblock(int mb_x, int mb_y) {
        int i;
        //保存边界上宏块滤波强度
        int[] bS = new int[8];
        //获得当前宏块的量化系数索引号
        int qp = MathUtil.maxInt(0, frame.qp);         //qp过小时为负数
        // Chroma filtering indexes the threshold tables with QuantTables.chromaQp[qp] instead of
        // qp.
        int index = QuantTables.chromaQp[qp];


        //图像宽度
        int width = frame.width;

        //当前宏块的起始像素
        int pel = (mb_y<<4) * width + (mb_x<<4);
        // Luma and chroma start offsets: with width 176, mb_x = 2 and mb_y = 1, pel = 16*176 + 32
        // = 2848 and pelC = 8*88 + 16 = 720, since the chroma plane is half as wide.
        int pelC = (mb_y<<3) * (width>>1) + (mb_x<<3);


        //得到当前MB边界上的滤波强度
        int boundary = mb_y*(width >> 4)+mb_x;   //MB编号
        // Fills bS: entries 0-3 are the vertical edges at x = 0, 4, 8, 12, and entries 4-7 are the
        // horizontal edges at y = 0, 4, 8, 12, each packed with one strength byte per four-pixel
        // segment.
        computeEdgeStrengths(bS, boundary, mb_x, mb_y, width);
        //进行MB的垂直和水平方向的边缘滤波
        //如果有左边缘，进行亮度MB左边缘滤波
        //必须满足left_mb参数有效
        if (mb_x != 0 && bS[0] != 0) {
            //是否intra宏块
            if (bS[0] == 0x04040404) {
                //滤波强度为4的亮度像素
                filterStrongEdge(frame.lumaPlane, pel, qp, 0, width, 0);
            } else {
                //滤波强度小于4的亮度像素
                filterVerticalMbEdge(frame.lumaPlane, pel, bS[0], qp, width);
            }
        }
        // The internal luma edges at x = 4, 8, 12 always use the normal filter, whatever their
        // strength bytes.
        for(i = 1;i < 4; i++) {
            if (bS[i] != 0) {
                //滤波强度小于4的亮度像素
                filterVerticalMbEdge(frame.lumaPlane, pel + (i<<2), bS[i], qp, width);
            }
        }
        // All vertical edges are done before the horizontal ones. Only an all-4 strength,
        // 0x04040404, uses filterStrongEdge; a mix of 4 and lower bytes takes the normal path.
        if (mb_y != 0 && bS[4] != 0) {
            //是否intra宏块
            //必须满足top_mb参数有效
            if (bS[4] == 0x04040404) {
                //滤波强度为4的亮度像素
                filterStrongEdge(frame.lumaPlane, pel, qp, 1, width, 0);
            } else {
                //滤波强度小于4的亮度像素
                filterHorizontalMbEdge(frame.lumaPlane, pel, bS[4], qp, width);
            }
        }
        // Internal horizontal luma edges at y = 4, 8, 12; the offset moves down 4i rows.
        for(i = 1;i < 4; i++) {
            if (bS[4+i]!=0) {
                //滤波强度小于4的亮度像素
                filterHorizontalMbEdge(frame.lumaPlane, pel + ((i<<2)*width),bS[4+i],qp,width);
            }
        }

        // Each of the two chroma planes filters its outer edges with the luma strengths bS[0] and
        // bS[4], and its middle edges with bS[2] and bS[6], the luma edges at 8 that line up with
        // chroma 4.
        for (int uv =0;uv<2;uv++) {
            if (mb_x != 0 && bS[0] != 0) {
                //是否intra宏块
                //必须满足left_mb参数有效
                if (bS[0] == 0x04040404) {
                    //滤波强度为4的色度像素
                    filterStrongEdge(frame.chromaPlanes[uv], pelC, index, 0, width>>1, 1);
                } else {
                    //滤波强度小于4的色度像素
                    filterVerticalSubEdge(frame.chromaPlanes[uv], pelC, bS[0], index, width>>1);
                }
            }

            if (bS[2] != 0) {
                //滤波强度小于4的色度像素
                filterVerticalSubEdge(frame.chromaPlanes[uv], pelC + 4, bS[2], index, width >> 1);
            }

            if (mb_y != 0 && bS[4] != 0) {
                //是否intra宏块
                //必须满足top_mb参数有效
                if (bS[4] == 0x04040404) {
                    //滤波强度为4的色度像素
                    filterStrongEdge(frame.chromaPlanes[uv], pelC, index, 1, width>>1, 1);
                } else {
                    //滤波强度小于4的色度像素
                    filterHorizontalSubEdge(frame.chromaPlanes[uv], pelC, bS[4], index, width>>1);
                }
            }

            // pelC moved down four chroma rows, to the 8x8 block's middle horizontal edge.
            if (bS[6] != 0) {
                //滤波强度小于4的色度像素
                filterHorizontalSubEdge(frame.chromaPlanes[uv], pelC + ((width>>1)<<2), bS[6], index, width >> 1);
            }
        }
    }
}
