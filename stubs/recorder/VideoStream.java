// A plain stand-in for the recorder: the live video it sends. Not the recorder's encoder: a plain one that carries a still
// picture (PNG or JPEG given at start, scaled to 176x144, or a drawn test pattern) plus a moving square, every frame
// one intra picture (type 4097, record 4099) in the layout the client's VideoFetcher and FrameDecoder2 read:
// 48-byte frame header (00 00 01 BA, type, width, height), 20-byte record header (as RecordHeader), then one H.264-style
// NAL unit (00 00 00 01 65, emulation prevention): every macroblock intra 4x4 with all modes DC, each 4x4 luma block and
// each chroma 2x2 DC carried by CAVLC DC levels only (qp 24, loop filter off).
package recorder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

public class VideoStream {
    public static final int WIDTH = 176, HEIGHT = 144, QP = 24;
    // record header: groupId 4099 = I picture; flags 16 (profile 90) | 4 (qp range 0..51), not 8 (8x8) nor 32 (interlace)
    static final int FRAME_TYPE = 4097, RECORD_I = 4099, FLAGS = 20;
    // intra 4x4 mb type as CavlcDecoder reads it; cbp 31 (all luma + chroma DC) is code number 1 of the intra cbp table
    static final int MB_TYPE_I4x4 = 9, CBP_CODE = 1;
    // H.264 dequantisation of a DC coefficient by qp % 6; times 2^(qp / 6)
    static final int[] LEVEL_SCALE = {10, 11, 13, 14, 16, 18};
    // CAVLC chroma DC (nC = -1) coeff_token {code, length} by [total coeffs][trailing ones]
    static final int[][][] DC_TOKEN = {{{1, 2}}, {{7, 6}, {1, 1}}, {{4, 6}, {6, 6}, {1, 3}},
            {{3, 6}, {3, 7}, {2, 7}, {5, 6}}, {{2, 6}, {3, 8}, {2, 8}, {0, 7}}};
    // chroma DC total_zeros {code, length} by [total coeffs - 1][total zeros]
    static final int[][][] DC_ZEROS = {{{1, 1}, {1, 2}, {1, 3}, {0, 3}}, {{1, 1}, {1, 2}, {0, 2}}, {{1, 1}, {0, 1}}};
    // run_before {code, length} by [zeros left - 1][run]
    static final int[][][] RUN = {{{1, 1}, {0, 1}}, {{1, 1}, {1, 2}, {0, 2}}, {{3, 2}, {2, 2}, {1, 2}, {0, 2}}};

    private final BufferedImage picture;
    private int count;
    private final int[] srcY = new int[WIDTH * HEIGHT], srcU = new int[WIDTH * HEIGHT / 4], srcV = new int[WIDTH * HEIGHT / 4];
    private final int[] recY = new int[WIDTH * HEIGHT], recU = new int[WIDTH * HEIGHT / 4], recV = new int[WIDTH * HEIGHT / 4];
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
        byte[] nal = encodePicture();
        byte[] frame = new byte[48 + 20 + nal.length];
        frame[2] = 1;
        frame[3] = (byte) 0xBA;
        le(frame, 4, FRAME_TYPE, 4);
        le(frame, 8, WIDTH, 2);
        le(frame, 10, HEIGHT, 2);
        le(frame, 48, RECORD_I, 2);
        le(frame, 56, FLAGS, 4);
        frame[60] = QP;
        le(frame, 64, nal.length, 4);
        System.arraycopy(nal, 0, frame, 68, nal.length);
        count++;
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

    private byte[] encodePicture() {
        rbsp = new ByteArrayOutputStream();
        bits = bitCount = 0;
        // slice header as CavlcDecoder.parseHeaderFields reads it
        ue(0);                  // first macroblock
        ue(7);                  // I slice
        ue(0);                  // parameter set
        put(0, 11);             // frame number 0: a key picture
        ue(0);                  // key picture id
        put((count * 2) & 0x3FFF, 14); // picture order
        put(0, 2);              // reference marking
        se(QP - 26);
        int lumaStep = LEVEL_SCALE[QP % 6] << (QP / 6);
        int[] levels = new int[16];
        for (int mbRow = 0; mbRow < HEIGHT / 16; mbRow++)
            for (int mbCol = 0; mbCol < WIDTH / 16; mbCol++) {
                ue(MB_TYPE_I4x4);
                put(0x1FFFF, 17);   // 16 x "predicted mode" (all DC) and chroma prediction DC
                ue(CBP_CODE);
                se(0);              // qp delta
                for (int b = 0; b < 16; b++) {
                    int x = mbCol * 16 + (b & 3) * 4, y = mbRow * 16 + (b >> 2) * 4;
                    int pred = dc(y > 0, y > 0 ? sum4(recY, (y - 1) * WIDTH + x, 1) : 0, x > 0, x > 0 ? sum4(recY, y * WIDTH + x - 1, WIDTH) : 0);
                    int sum = 0;
                    for (int i = 0; i < 16; i++) sum += srcY[(y + i / 4) * WIDTH + x + i % 4];
                    int level = Math.round(4f * (sum - 16 * pred) / lumaStep);
                    levels[b] = level;
                    int val = clip((level * lumaStep + (pred << 6) + 32) >> 6);
                    for (int i = 0; i < 16; i++) recY[(y + i / 4) * WIDTH + x + i % 4] = val;
                }
                for (int b8 = 0; b8 < 4; b8++)
                    for (int b4 = 0; b4 < 4; b4++) {
                        int level = levels[((b8 >> 1) * 2 + (b4 >> 1)) * 4 + (b8 & 1) * 2 + (b4 & 1)];
                        if (level == 0) { put(1, 1); continue; }         // coeff_token 0 coefficients (nC < 2)
                        if (Math.abs(level) == 1) { put(1, 2); put(level < 0 ? 1 : 0, 1); } // 1 coefficient, a trailing one
                        else { put(5, 6); levelCode(level, 0, true); }   // 1 coefficient, no trailing one
                        put(1, 1);                                       // total_zeros 0
                    }
                chroma(srcU, recU, mbCol * 8, mbRow * 8);
                chroma(srcV, recV, mbCol * 8, mbRow * 8);
            }
        put(1, 1);
        while (bitCount != 0) put(0, 1);
        byte[] raw = rbsp.toByteArray();
        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        nal.write(0); nal.write(0); nal.write(0); nal.write(1); nal.write(0x65);
        int zeros = 0;
        for (byte v : raw) {
            if (zeros == 2 && (v & 255) <= 3) { nal.write(3); zeros = 0; }
            nal.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
        return nal.toByteArray();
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

    // one 8x8 chroma block: four DC predictions, a 2x2 DC transform of the four mean residuals, CAVLC of its levels
    private void chroma(int[] src, int[] rec, int x0, int y0) {
        int w = WIDTH / 2, step = LEVEL_SCALE[QP % 6] << (QP / 6);
        boolean top = y0 > 0, left = x0 > 0;
        int t0 = top ? sum4(rec, (y0 - 1) * w + x0, 1) : 0, t1 = top ? sum4(rec, (y0 - 1) * w + x0 + 4, 1) : 0;
        int l0 = left ? sum4(rec, y0 * w + x0 - 1, w) : 0, l1 = left ? sum4(rec, (y0 + 4) * w + x0 - 1, w) : 0;
        int[] pred = {dc(top, t0, left, l0), dc(top, t1, left && !top, l0), dc(top && !left, t0, left, l1), dc(top, t1, left, l1)};
        int[] t = new int[4], c = new int[4];
        for (int q = 0; q < 4; q++) {
            int x = x0 + (q & 1) * 4, y = y0 + (q >> 1) * 4, sum = 0;
            for (int i = 0; i < 16; i++) sum += src[(y + i / 4) * w + x + i % 4];
            t[q] = 4 * (sum - 16 * pred[q]);
        }
        int[] h = hadamard(t);
        for (int q = 0; q < 4; q++) c[q] = Math.round(h[q] / (2f * step));
        int[] f = {c[0] * step, c[1] * step, c[2] * step, c[3] * step};
        int[] d = hadamard(f);
        for (int q = 0; q < 4; q++) {
            int val = clip((d[q] / 2 + (pred[q] << 6) + 32) >> 6);
            for (int i = 0; i < 16; i++) rec[(y0 + (q >> 1) * 4 + i / 4) * w + x0 + (q & 1) * 4 + i % 4] = val;
        }
        int total = 0, last = -1, ones = 0;
        int[] lv = new int[4], pos = new int[4];
        for (int i = 3; i >= 0; i--)
            if (c[i] != 0) { lv[total] = c[i]; pos[total++] = i; last = Math.max(last, i); }
        while (ones < total && ones < 3 && Math.abs(lv[ones]) == 1) ones++;
        put(DC_TOKEN[total][ones][0], DC_TOKEN[total][ones][1]);
        if (total == 0) return;
        for (int i = 0; i < ones; i++) put(lv[i] < 0 ? 1 : 0, 1);
        int suffixLength = 0;
        for (int i = ones; i < total; i++) suffixLength = levelCode(lv[i], suffixLength, i == ones && ones < 3);
        int zerosLeft = last + 1 - total;
        if (total < 4) put(DC_ZEROS[total - 1][zerosLeft][0], DC_ZEROS[total - 1][zerosLeft][1]);
        for (int i = 0; i < total - 1 && zerosLeft > 0; i++) {
            int run = pos[i] - pos[i + 1] - 1;
            put(RUN[zerosLeft - 1][run][0], RUN[zerosLeft - 1][run][1]);
            zerosLeft -= run;
        }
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
