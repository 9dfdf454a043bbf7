// A plain stand-in for the recorder: the live video it sends. Not the recorder's encoder: a plain one that carries a still
// picture (PNG or JPEG given at start, scaled to 176x144, or a drawn test pattern) plus a moving square, in the layout the
// client's VideoFetcher and VideoDecoder read: 48-byte frame header (00 00 01 BA, type, width, height), 20-byte slice
// header (as SliceHeader), then one H.264-style NAL unit (00 00 00 01, emulation prevention), qp 24, loop
// filter off.
// Every GOP-th frame is an intra picture (frame 4097, record 4099): all macroblocks intra 4x4 with DC prediction and a full
// CAVLC residual (4x4 transform, luma, chroma DC and AC, the real cbp). The frames between are P pictures (frame 4099,
// record 4100): macroblocks whose source did not change are skipped, the others are 16x16 inter with the best whole-pixel
// motion vector found near them and a residual. recY/recU/recV hold the picture exactly as the decoder rebuilds it.
package recorder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class VideoStream {
    public static final int WIDTH = 176, HEIGHT = 144, QP = 24, GOP = 10;
    // frame types 4097 (a key picture, decoding starts there) and 4099 (one picture); record groupId 4099 I, 4100 P;
    // flags 16 (profile 90) | 4 (qp range 0..51), not 8 (8x8) nor 32 (interlace)
    static final int FRAME_I = 4097, FRAME_ONE = 4099, RECORD_I = 4099, RECORD_P = 4100, FLAGS = 20;
    static final int[] CHROMA_QP = {29, 30, 31, 32, 32, 33, 34, 34, 35, 35, 36, 36, 37, 37, 37, 38, 38, 38, 39, 39, 39, 39};
    static final int[] ZIGZAG = {0, 1, 4, 8, 5, 2, 3, 6, 9, 12, 13, 10, 7, 11, 14, 15};
    // H.264 quantiser factors and dequantiser scales by qp % 6 for positions (even, even), (odd, odd), others
    static final int[] MF = {13107, 5243, 8066, 11916, 4660, 7490, 10082, 4194, 6554, 9362, 3647, 5825, 8192, 3355, 5243, 7282, 2893, 4559};
    static final int[] SCALE = {10, 16, 13, 11, 18, 14, 13, 20, 16, 14, 23, 18, 16, 25, 20, 18, 29, 23};
    // cbp by me(v) code number, intra and inter columns
    static final int[] CBP_INTRA = {47, 31, 15, 0, 23, 27, 29, 30, 7, 11, 13, 14, 39, 43, 45, 46, 16, 3, 5, 10, 12, 19, 21, 26,
            28, 35, 37, 42, 44, 1, 2, 4, 8, 17, 18, 20, 24, 6, 9, 22, 25, 32, 33, 34, 36, 40, 38, 41};
    static final int[] CBP_INTER = {0, 16, 1, 2, 4, 8, 32, 3, 5, 10, 12, 15, 47, 7, 11, 13, 14, 6, 9, 31, 35, 37, 42, 44, 33, 34,
            36, 40, 39, 43, 45, 46, 17, 18, 20, 24, 19, 21, 26, 28, 23, 27, 29, 30, 22, 25, 38, 41};
    // CAVLC coeff_token length and code (base 36 digits) at [total coeffs * 4 + trailing ones] for nC 0-1, 2-3, 4-7
    static final String[] TOKEN_LEN = {"1000620086309875a986ba97dba8ddb9dddaeedbeeedffeefffegfffgggfgggggggg",
            "2000620065307664866487759886b996bbb7cbb9cccbcccbdddcdddddeddeeedeeee",
            "4000640065406554755475547664766487758876988799889998a999aaaaaaaaaaaa"};
    static final String[] TOKEN_CODE = {"100051007410765376537654f654be548ad4fe94badcfe9cbad8f19cbed87a9c4658",
            "3000b20077307a95765446567658f654bed4fa94bedc8a98fedcba9c7b6898a17654",
            "f000fe00bfd08cecfabbb89a9ed98a98feddbeacfadcbe9c8ad8d79c9cba58761432"};
    // chroma DC (nC = -1) coeff_token {code, length} by [total coeffs][trailing ones]
    static final int[][][] DC_TOKEN = {{{1, 2}}, {{7, 6}, {1, 1}}, {{4, 6}, {6, 6}, {1, 3}},
            {{3, 6}, {3, 7}, {2, 7}, {5, 6}}, {{2, 6}, {3, 8}, {2, 8}, {0, 7}}};
    // chroma DC total_zeros {code, length} by [total coeffs - 1][total zeros]
    static final int[][][] DC_ZEROS = {{{1, 1}, {1, 2}, {1, 3}, {0, 3}}, {{1, 1}, {1, 2}, {0, 2}}, {{1, 1}, {0, 1}}};
    // 4x4 total_zeros lengths and codes by [total coeffs - 1] and total zeros; run_before by [zeros left - 1] and run
    static final String[] ZEROS_LEN = "1334455667788999 333334444556666 43334433455656 5344333434555 444333334545 65333333436 6533323436 645322336 66422325 5532224 443313 44213 3312 221 11".split(" ");
    static final String[] ZEROS_CODE = "1323232323232321 765435432323210 57654343232110 3754654332210 543765432110 11765432110 1154332110 111332210 10132111 1013211 011213 01111 0111 011 01".split(" ");
    static final String[] RUN_LEN = "11 122 2222 22233 223333 2333333".split(" "), RUN_CODE = "10 110 3210 32110 323210 3013254".split(" ");

    private final BufferedImage picture;
    private int count, qp = QP;
    private final int[] srcY = new int[WIDTH * HEIGHT], srcU = new int[WIDTH * HEIGHT / 4], srcV = new int[WIDTH * HEIGHT / 4];
    private final int[] recY = new int[WIDTH * HEIGHT], recU = new int[WIDTH * HEIGHT / 4], recV = new int[WIDTH * HEIGHT / 4];
    // the previous frame's source and reconstruction (the reference), the coefficient counts of the 4x4 blocks (nC), the macroblock vectors
    private int[] lastY, lastU, lastV, refY, refU, refV;
    private final int[] countY = new int[WIDTH * HEIGHT / 16], countU = new int[WIDTH * HEIGHT / 64], countV = new int[WIDTH * HEIGHT / 64];
    private final int[] mvX = new int[WIDTH * HEIGHT / 256], mvY = new int[WIDTH * HEIGHT / 256];
    private ByteArrayOutputStream rbsp;
    private int bits, bitCount;

    public VideoStream(String picturePathOrNull) {
        picture = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        if (picturePathOrNull != null) {
            try {
                BufferedImage src = ImageIO.read(new File(picturePathOrNull));
                if (src == null) throw new IOException("not a PNG or JPEG picture: " + picturePathOrNull);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(src, 0, 0, WIDTH, HEIGHT, null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            g.setColor(new Color(0x2060A0)); g.fillRect(0, 0, WIDTH, HEIGHT);
            g.setColor(Color.RED); g.fillRect(16, 16, 56, 48);
            g.setColor(Color.GREEN); g.fillOval(96, 24, 60, 60);
            g.setColor(Color.YELLOW); g.fillPolygon(new int[] {24, 72, 48}, new int[] {120, 120, 80}, 3);
        }
        g.dispose();
    }

    /** One whole frame as the client reads it: 48-byte frame header, 20-byte record header, video data. */
    public byte[] nextFrame() {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(picture, 0, 0, null);
        g.setColor(Color.BLACK);
        g.fillRect(count * 4 % (WIDTH - 12), HEIGHT - 16, 12, 12);
        g.setColor(Color.WHITE);
        g.fillRect(count * 4 % (WIDTH - 12) + 2, HEIGHT - 14, 8, 8);
        g.dispose();
        toYuv(img);
        boolean intra = count % GOP == 0;
        byte[] nal = encodePicture(intra);
        byte[] frame = new byte[48 + 20 + nal.length];
        frame[2] = 1;
        frame[3] = (byte) 0xBA;
        le(frame, 4, intra ? FRAME_I : FRAME_ONE, 4);
        le(frame, 8, WIDTH, 2);
        le(frame, 10, HEIGHT, 2);
        le(frame, 48, intra ? RECORD_I : RECORD_P, 2);
        le(frame, 56, FLAGS, 4);
        frame[60] = (byte) qp;
        le(frame, 64, nal.length, 4);
        System.arraycopy(nal, 0, frame, 68, nal.length);
        count++;
        lastY = srcY.clone(); lastU = srcU.clone(); lastV = srcV.clone();
        return frame;
    }

    private static void le(byte[] b, int off, int value, int n) {
        for (int i = 0; i < n; i++) b[off + i] = (byte) (value >> (8 * i));
    }

    private void toYuv(BufferedImage img) {
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++) {
                int p = img.getRGB(x, y), r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
                srcY[y * WIDTH + x] = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                int c = (y / 2) * (WIDTH / 2) + x / 2;
                if (((x | y) & 1) == 0) srcU[c] = srcV[c] = 0;
                srcU[c] += ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                srcV[c] += ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
            }
        for (int i = 0; i < srcU.length; i++) {
            srcU[i] = (srcU[i] + 2) >> 2;
            srcV[i] = (srcV[i] + 2) >> 2;
        }
    }

    private byte[] encodePicture(boolean intra) {
        rbsp = new ByteArrayOutputStream();
        bits = bitCount = 0;
        // slice header as CavlcDecoder.parseHeaderFields reads it
        ue(0);                  // first macroblock
        ue(intra ? 7 : 5);      // I or P slice
        ue(0);                  // parameter set
        put(count % GOP, 11);   // frame number: 0 for a key picture
        if (intra) ue(0);       // key picture id
        put((count * 2) & 0x3FFF, 14); // picture order
        put(0, intra ? 2 : 3);  // P: no reference count override, no reordering; reference marking
        se(qp - 26);
        refY = recY.clone(); refU = recU.clone(); refV = recV.clone();
        for (int[] counts : new int[][] {countY, countU, countV}) Arrays.fill(counts, 0);
        int n = WIDTH / 16, skipped = 0;
        for (int mb = 0; mb < mvX.length; mb++) {
            int col = mb % n, row = mb / n, px = mvPred(mvX, col, row), py = mvPred(mvY, col, row);
            mvX[mb] = mvY[mb] = 0;
            if (!intra) {
                // a skipped macroblock (H.264 P_Skip) keeps the reference where its predicted vector is zero
                boolean still = row == 0 || col == 0 || mvX[mb - 1] == 0 && mvY[mb - 1] == 0
                        || mvX[mb - n] == 0 && mvY[mb - n] == 0 || px == 0 && py == 0;
                if (still && !changed(col, row)) { skipped++; continue; }
                ue(skipped);
                skipped = 0;
                ue(0);          // 16x16 inter, the whole-pixel vector (even, so chroma too) with the least difference
                int best = Integer.MAX_VALUE;
                for (int dy = -8; dy <= 8; dy += 2)
                    for (int dx = -8; dx <= 8; dx += 2) {
                        int x = col * 16 + dx, y = row * 16 + dy, sad = Math.abs(dx) + Math.abs(dy);
                        if (x < 0 || y < 0 || x + 16 > WIDTH || y + 16 > HEIGHT) continue;
                        for (int i = 0; i < 256; i++)
                            sad += Math.abs(srcY[(row * 16 + i / 16) * WIDTH + col * 16 + i % 16] - refY[(y + i / 16) * WIDTH + x + i % 16]);
                        if (sad < best) { best = sad; mvX[mb] = dx * 4; mvY[mb] = dy * 4; }
                    }
                se(mvX[mb] - px);
                se(mvY[mb] - py);
            } else {
                ue(9);              // intra 4x4
                put(0x1FFFF, 17);   // 16 x "predicted mode" (all DC) and chroma prediction DC
            }
            macroblock(col, row, intra, mvX[mb] / 4, mvY[mb] / 4);
        }
        if (skipped > 0) ue(skipped);
        put(1, 1);
        while (bitCount != 0) put(0, 1);
        byte[] raw = rbsp.toByteArray();
        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        nal.write(0); nal.write(0); nal.write(0); nal.write(1); nal.write(intra ? 0x65 : 0x41);
        int zeros = 0;
        for (byte v : raw) {
            if (zeros == 2 && (v & 255) <= 3) { nal.write(3); zeros = 0; }
            nal.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
        return nal.toByteArray();
    }

    // H.264 vector prediction: median of the left, upper and upper right (else upper left) macroblocks, all inter
    private static int mvPred(int[] mv, int col, int row) {
        int n = WIDTH / 16, i = row * n + col;
        if (row == 0) return col > 0 ? mv[i - 1] : 0;
        int a = col > 0 ? mv[i - 1] : 0, b = mv[i - n], c = mv[col + 1 < n ? i - n + 1 : i - n - 1];
        return a + b + c - Math.min(a, Math.min(b, c)) - Math.max(a, Math.max(b, c));
    }

    private boolean changed(int col, int row) {
        for (int i = 0; i < 256; i++) {
            int y = (row * 16 + i / 16) * WIDTH + col * 16 + i % 16, c = (row * 8 + i / 8 % 8) * (WIDTH / 2) + col * 8 + i % 8;
            if (srcY[y] != lastY[y] || srcU[c] != lastU[c] || srcV[c] != lastV[c]) return true;
        }
        return false;
    }

    // one macroblock's residual: prediction (intra DC, or the reference at the vector dx, dy), 4x4 transform, quantiser and
    // the decoder's reconstruction into rec*, then cbp, qp delta and the CAVLC blocks as the decoder reads them
    private void macroblock(int col, int row, boolean intra, int dx, int dy) {
        int[][] luma = new int[16][16], lvU = new int[5][16], lvV = new int[5][16];
        int[] w = new int[16], pred = new int[16];
        int cbp = 0;
        for (int b = 0; b < 16; b++) {
            int x = col * 16 + (b & 3) * 4, y = row * 16 + (b >> 2) * 4;
            int dc = dc(y > 0, y > 0 ? sum4(recY, (y - 1) * WIDTH + x, 1) : 0, x > 0, x > 0 ? sum4(recY, y * WIDTH + x - 1, WIDTH) : 0);
            for (int i = 0; i < 16; i++) {
                int at = (y + i / 4) * WIDTH + x + i % 4;
                pred[i] = intra ? dc : refY[at + dy * WIDTH + dx];
                w[i] = srcY[at] - pred[i];
            }
            transform(w, false);
            if ((countY[y / 4 * (WIDTH / 4) + x / 4] = quant(w, luma[b], 0, intra, qp)) > 0) cbp |= 1 << ((b >> 3) * 2 + (b >> 1 & 1));
            transform(w, true);
            for (int i = 0; i < 16; i++) recY[(y + i / 4) * WIDTH + x + i % 4] = clip(pred[i] + ((w[i] + 32) >> 6));
        }
        int chroma = Math.max(chroma(srcU, recU, refU, countU, lvU, col, row, intra, dx / 2, dy / 2),
                chroma(srcV, recV, refV, countV, lvV, col, row, intra, dx / 2, dy / 2));
        cbp |= chroma << 4;
        int code = 0;
        while ((intra ? CBP_INTRA : CBP_INTER)[code] != cbp) code++;
        ue(code);
        if (cbp == 0) return;
        se(0);                  // qp delta
        for (int b8 = 0; b8 < 4; b8++)
            for (int b4 = 0; (cbp >> b8 & 1) != 0 && b4 < 4; b4++) {
                int b = (b8 >> 1) * 8 + (b4 >> 1) * 4 + (b8 & 1) * 2 + (b4 & 1);
                cavlc(luma[b], 0, 16, nC(countY, WIDTH / 4, col * 4 + (b & 3), row * 4 + (b >> 2)));
            }
        if (chroma > 0) {
            cavlc(lvU[4], 0, 4, -1);
            cavlc(lvV[4], 0, 4, -1);
        }
        for (int q = 0; chroma > 1 && q < 8; q++)
            cavlc((q < 4 ? lvU : lvV)[q & 3], 1, 16, nC(q < 4 ? countU : countV, WIDTH / 8, col * 2 + (q & 1), row * 2 + (q >> 1 & 1)));
    }

    // one 8x8 chroma block: prediction (the four H.264 chroma DC rules, or the reference), the 2x2 transform of the four DC
    // coefficients, the AC quantiser, reconstruction; levels into lv[0..3] (AC) and lv[4] (DC); returns the chroma cbp:
    // 0 nothing, 1 DC only, 2 AC too
    private int chroma(int[] src, int[] rec, int[] ref, int[] counts, int[][] lv, int col, int row, boolean intra, int dx, int dy) {
        int w = WIDTH / 2, x0 = col * 8, y0 = row * 8, coded = 0;
        boolean top = y0 > 0, left = x0 > 0;
        int t0 = top ? sum4(rec, (y0 - 1) * w + x0, 1) : 0, t1 = top ? sum4(rec, (y0 - 1) * w + x0 + 4, 1) : 0;
        int l0 = left ? sum4(rec, y0 * w + x0 - 1, w) : 0, l1 = left ? sum4(rec, (y0 + 4) * w + x0 - 1, w) : 0;
        int[] dc = {dc(top, t0, left, l0), dc(top, t1, left && !top, l0), dc(top && !left, t0, left, l1), dc(top, t1, left, l1)};
        int[][] pred = new int[4][16], co = new int[4][16];
        for (int q = 0; q < 4; q++) {
            for (int i = 0; i < 16; i++) {
                int at = (y0 + (q >> 1) * 4 + i / 4) * w + x0 + (q & 1) * 4 + i % 4;
                pred[q][i] = intra ? dc[q] : ref[at + dy * w + dx];
                co[q][i] = src[at] - pred[q][i];
            }
            transform(co[q], false);
        }
        int[] h = hadamard(new int[] {co[0][0], co[1][0], co[2][0], co[3][0]});
        int qc = qp < 30 ? qp : CHROMA_QP[qp - 30], qbits = 16 + qc / 6, f = (1 << qbits) / (intra ? 3 : 6);
        for (int q = 0; q < 4; q++) {
            int z = (Math.abs(h[q]) * MF[qc % 6 * 3] + f) >> qbits;
            lv[4][q] = h[q] < 0 ? -z : z;
            if (z != 0) coded = 1;
            h[q] = lv[4][q] * SCALE[qc % 6 * 3] << (qc / 6);
        }
        int[] d = hadamard(h);
        for (int q = 0; q < 4; q++) {
            if ((counts[(row * 2 + (q >> 1)) * (WIDTH / 8) + col * 2 + (q & 1)] = quant(co[q], lv[q], 1, intra, qc)) > 0) coded = 2;
            co[q][0] = d[q] >> 1;
            transform(co[q], true);
            for (int i = 0; i < 16; i++) rec[(y0 + (q >> 1) * 4 + i / 4) * w + x0 + (q & 1) * 4 + i % 4] = clip(pred[q][i] + ((co[q][i] + 32) >> 6));
        }
        return coded;
    }

    // H.264 4x4 integer transform of w (raster) in place: rows, then columns; inverse as the decoder's
    private static void transform(int[] w, boolean inverse) {
        for (int i = 0; i < 8; i++) {
            int o = i < 4 ? i * 4 : i - 4, s = i < 4 ? 1 : 4, a = w[o], b = w[o + s], c = w[o + 2 * s], d = w[o + 3 * s];
            int e0 = inverse ? a + c : a + d, e1 = inverse ? a - c : b + c, e2 = inverse ? (b >> 1) - d : a - d, e3 = inverse ? b + (d >> 1) : b - c;
            w[o] = inverse ? e0 + e3 : e0 + e1;
            w[o + s] = inverse ? e1 + e2 : 2 * e2 + e3;
            w[o + 2 * s] = inverse ? e1 - e2 : e0 - e1;
            w[o + 3 * s] = inverse ? e0 - e3 : e2 - 2 * e3;
        }
    }

    // quantises the transformed block w into lv (scan order, from scan position `from` on) and leaves w dequantised as the
    // decoder sees it; returns the count of nonzero levels
    private static int quant(int[] w, int[] lv, int from, boolean intra, int qp) {
        int qbits = 15 + qp / 6, f = (1 << qbits) / (intra ? 3 : 6), nonzero = 0;
        for (int k = from; k < 16; k++) {
            int p = ZIGZAG[k], at = qp % 6 * 3 + ((p & 5) == 0 ? 0 : (p & 5) == 5 ? 1 : 2), z = (Math.abs(w[p]) * MF[at] + f) >> qbits;
            lv[k] = w[p] < 0 ? -z : z;
            w[p] = lv[k] * SCALE[at] << (qp / 6);
            if (z != 0) nonzero++;
        }
        return nonzero;
    }

    // nC of a 4x4 block from the coefficient counts of the blocks left and above (H.264)
    private static int nC(int[] counts, int stride, int x, int y) {
        int a = x > 0 ? counts[y * stride + x - 1] : 0, b = y > 0 ? counts[(y - 1) * stride + x] : 0;
        return x > 0 && y > 0 ? (a + b + 1) >> 1 : a + b;
    }

    // CAVLC of the levels c[from..to) in scan order (nC -1: chroma DC): coeff_token, trailing ones' signs, levels,
    // total_zeros, run_before
    private void cavlc(int[] c, int from, int to, int nC) {
        int total = 0, ones = 0;
        int[] lv = new int[16], pos = new int[16];
        for (int i = to - 1; i >= from; i--)
            if (c[i] != 0) { lv[total] = c[i]; pos[total++] = i - from; }
        while (ones < total && ones < 3 && Math.abs(lv[ones]) == 1) ones++;
        int t = nC < 2 ? 0 : nC < 4 ? 1 : 2, k = total * 4 + ones;
        if (nC < 0) put(DC_TOKEN[total][ones][0], DC_TOKEN[total][ones][1]);
        else if (nC >= 8) put(total == 0 ? 3 : (total - 1) << 2 | ones, 6);
        else put(Character.digit(TOKEN_CODE[t].charAt(k), 16), Character.digit(TOKEN_LEN[t].charAt(k), 36));
        if (total == 0) return;
        for (int i = 0; i < ones; i++) put(lv[i] < 0 ? 1 : 0, 1);
        int suffixLength = total > 10 && ones < 3 ? 1 : 0;
        for (int i = ones; i < total; i++) suffixLength = levelCode(lv[i], suffixLength, i == ones && ones < 3);
        int zerosLeft = pos[0] + 1 - total;
        if (total < to - from && nC < 0) put(DC_ZEROS[total - 1][zerosLeft][0], DC_ZEROS[total - 1][zerosLeft][1]);
        else if (total < to - from) put(ZEROS_CODE[total - 1].charAt(zerosLeft) - '0', ZEROS_LEN[total - 1].charAt(zerosLeft) - '0');
        for (int i = 0; i < total - 1 && zerosLeft > 0; i++) {
            int run = pos[i] - pos[i + 1] - 1;
            if (zerosLeft > 6) put(run < 7 ? 7 - run : 1, run < 7 ? 3 : run - 3);
            else put(RUN_CODE[zerosLeft - 1].charAt(run) - '0', RUN_LEN[zerosLeft - 1].charAt(run) - '0');
            zerosLeft -= run;
        }
    }

    // DC prediction from the sums of the row above (a) and the column left (b), as IntraPredictor does
    private static int dc(boolean hasA, int a, boolean hasB, int b) {
        return hasA && hasB ? (a + b + 4) >> 3 : hasA ? (a + 2) >> 2 : hasB ? (b + 2) >> 2 : 128;
    }

    private static int sum4(int[] p, int start, int stride) {
        return p[start] + p[start + stride] + p[start + 2 * stride] + p[start + 3 * stride];
    }

    private static int clip(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    private static int[] hadamard(int[] a) {
        return new int[] {a[0] + a[1] + a[2] + a[3], a[0] - a[1] + a[2] - a[3], a[0] + a[1] - a[2] - a[3], a[0] - a[1] - a[2] + a[3]};
    }

    // CAVLC level (prefix zeros, 1, suffix); returns the next suffix length
    private int levelCode(int level, int suffixLength, boolean firstAfterOnes) {
        int code = level > 0 ? 2 * level - 2 : -2 * level - 1;
        if (firstAfterOnes) code -= 2;
        int prefix, suffix, size;
        if (suffixLength == 0 && code < 14) { prefix = code; suffix = 0; size = 0; }
        else if (suffixLength == 0 && code < 30) { prefix = 14; suffix = code - 14; size = 4; }
        else if (suffixLength > 0 && code < (15 << suffixLength)) {
            prefix = code >> suffixLength; suffix = code & ((1 << suffixLength) - 1); size = suffixLength;
        } else { prefix = 15; suffix = code - (suffixLength == 0 ? 30 : 15 << suffixLength); size = 12; }
        put(1, prefix + 1);
        put(suffix, size);
        if (suffixLength == 0) suffixLength = 1;
        if (Math.abs(level) > (3 << (suffixLength - 1)) && suffixLength < 6) suffixLength++;
        return suffixLength;
    }

    private void put(int value, int n) {
        for (int i = n - 1; i >= 0; i--) {
            bits = (bits << 1) | ((value >>> i) & 1);
            if (++bitCount == 8) {
                rbsp.write(bits);
                bits = bitCount = 0;
            }
        }
    }

    private void ue(int v) {
        int len = 32 - Integer.numberOfLeadingZeros(v + 1);
        put(0, len - 1);
        put(v + 1, len);
    }

    private void se(int v) {
        ue(v <= 0 ? -2 * v : 2 * v - 1);
    }
}
