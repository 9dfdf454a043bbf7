package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The H.264-style video decoder: bits, CAVLC, intra and inter prediction, a whole picture. */
public class DecoderTest {

    /** "1 010" -> bytes, most significant bit first, zero padded, with spare zero bytes behind. */
    static byte[] bits(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 8 + 8];
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '1') b[i >> 3] |= 0x80 >> (i & 7);
        }
        return b;
    }

    @Test
    public void readsBitsAndExpGolombAcrossBytes() {
        BitReader r = new BitReader(bits("101 1 010 011 00100 0001000 00100 00101"), 0, 4);
        assertEquals(5, r.readBits(3));
        assertEquals(0, r.readUe());
        assertEquals(1, r.readUe());
        assertEquals(2, r.readUe());
        assertEquals(3, r.readUe());
        assertEquals(7, r.readUe());
        assertEquals(2, r.readSe());
        assertEquals(-2, r.readSe());
    }

    @Test
    public void mapsCodedBlockPatternPerTable() {
        // code numbers 0 and 1: intra 47, 31; inter 0, 16
        BitReader r = new BitReader(bits("1 010 1 010"), 0, 2);
        assertEquals(47, r.readCbp(0));
        assertEquals(31, r.readCbp(0));
        assertEquals(0, r.readCbp(1));
        assertEquals(16, r.readCbp(1));
    }

    @Test
    public void removesEmulationPreventionBytes() {
        byte[] d = {7, 0, 0, 3, 0, 0, 3, 1, 9};
        assertEquals(6, ByteUnescaper.unescape(d, 1, 8));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 9}, new byte[] {d[1], d[2], d[3], d[4], d[5], d[6]});
    }

    @Test
    public void decodesCavlcBlock() {
        // the textbook block 0 3 -1 0 / 0 -1 1 0 / 1 0 0 0 / 0 0 0 0, nC 0
        DecoderContext ctx = new DecoderContext();
        ctx.reader = new BitReader(bits("0000100 011 1 0010 111 10 1 1 01"), 0, 3);
        short[] c = new short[16];
        int[] total = new int[1];
        assertEquals(1, new CavlcDecoder().readResidualBlock(ctx, 16, 0, c, total));
        assertEquals(5, total[0]);
        // BlockTransform reads coefficient (row, column) at column * 4 + row
        short[] expected = new short[16];
        expected[4] = 3;
        expected[8] = -1;
        expected[5] = -1;
        expected[9] = 1;
        expected[2] = 1;
        assertArrayEquals(expected, c);
    }

    @Test
    public void predictsIntra4x4FromNeighbours() {
        byte[] plane = new byte[64];
        for (int i = 0; i < 4; i++) {
            plane[28 + i] = (byte) (10 * i + 10);
            plane[35 + 8 * i] = (byte) (10 * i + 50);
        }
        byte[] block = new byte[64];
        IntraPredictor.predictChroma4x4(plane, 36, block, 0, 1, 1, 8);
        assertEquals(30, block[48 + 2]);
        IntraPredictor.predictChroma4x4(plane, 36, block, 1, 1, 1, 8);
        assertEquals(70, block[32 + 3]);
        IntraPredictor.predictChroma4x4(plane, 36, block, 2, 1, 1, 8);
        assertEquals((100 + 260 + 4) >> 3, block[17]);
        IntraPredictor.predictChroma4x4(plane, 36, block, 2, 0, 1, 8);
        assertEquals((100 + 2) >> 2, block[17]);
    }

    @Test
    public void interpolatesQuarterSamples() {
        int w = 48;
        byte[] ramp = new byte[w * w];
        for (int i = 0; i < ramp.length; i++) ramp[i] = (byte) (2 * (i % w) + i / w);
        byte[] dst = new byte[256];
        int at = 16 * w + 16;
        InterPredictor.interpolateLuma(dst, ramp, at, new short[] {4, -8}, 0, w, 0);
        assertEquals(2 * 18 + 15, dst[16 + 1] & 255);
        // the 6-tap filter keeps a ramp: half a sample right is exactly the mean
        InterPredictor.interpolateLuma(dst, ramp, at, new short[] {2, 0}, 0, w, 0);
        assertEquals(2 * 16 + 16 + 1, dst[0] & 255);
        // quarter sample: rounded mean of the integer and the half sample
        InterPredictor.interpolateLuma(dst, ramp, at, new short[] {0, 1}, 0, w, 0);
        assertEquals((48 + 49 + 1) >> 1, dst[0] & 255);
        // taps 1 -5 20 20 -5 1 on a single bright sample
        byte[] dot = new byte[w * w];
        dot[at + 1] = 64;
        InterPredictor.interpolateLuma(dst, dot, at, new short[] {2, 0}, 0, w, 0);
        assertEquals((20 * 64 + 16) >> 5, dst[0]);
        assertEquals((64 + 16) >> 5, dst[3]);
        assertEquals(0, dst[2]);
        // chroma: half way between 100 and 200 horizontally (4 eighths)
        byte[] c = new byte[24 * 24];
        for (int i = 0; i < c.length; i++) c[i] = (byte) (i % 2 == 0 ? 100 : 200);
        byte[] cb = new byte[64];
        InterPredictor.interpolateChroma(0, 0, 8, cb, new short[] {4, 0}, 0, c);
        assertEquals(150, cb[5] & 255);
        byte[] a = {1, (byte) 255};
        InterPredictor.averageBlocks(a, new byte[] {2, 0});
        assertArrayEquals(new byte[] {2, (byte) 128}, a);
    }

    /**
     * An I picture with slice qp 26 + the se code sliceQp and one intra 4x4 macroblock: all modes predicted (DC),
     * then cbp 1 (code 29), the se code mbQp as qp delta, block 0 one DC level 2, blocks 1..3 none; or, with mbQp
     * null, cbp 0 (code 3) and nothing more.
     */
    private static int decodeIntraPicture(String sliceQp, String mbQp, Picture[] pictures) {
        byte[] rbsp = bits("1 0001000 1 00000000000 1 00000000000001 00 " + sliceQp + " 0001010 11111111111111111 "
                + (mbQp == null ? "00100" : "000011110 " + mbQp + " 000101 1 1 1 1 1 1"));
        ByteArrayOutputStream nal = new ByteArrayOutputStream();
        nal.write(0);
        nal.write(0);
        nal.write(0);
        nal.write(1);
        nal.write(0x65);
        int zeros = 0;
        for (int i = 0; i < 12; i++) {
            if (zeros == 2 && (rbsp[i] & 255) <= 3) {
                nal.write(3);
                zeros = 0;
            }
            nal.write(rbsp[i]);
            zeros = rbsp[i] == 0 ? zeros + 1 : 0;
        }
        byte[] data = new byte[20 + nal.size() + 8];
        data[0] = 3; // group 4099 = I
        data[1] = 0x10;
        data[8] = 20; // flags: profile 90 and the H.264 qp range
        data[12] = 26;
        data[16] = (byte) nal.size();
        System.arraycopy(nal.toByteArray(), 0, data, 20, nal.size());

        VideoDecoder decoder = new VideoDecoder();
        DecoderConfig config = new DecoderConfig();
        config.width = 16;
        config.height = 16;
        decoder.configure(config);
        return decoder.decodeChunks(data, 0, 4099, pictures);
    }

    @Test
    public void decodesIntraPicture() {
        Picture[] pictures = {new Picture(256, 64)};
        assertEquals(1, decodeIntraPicture("1", "1", pictures));
        // level 2 * scale 13 << 4 = 416, (416 + 128 * 64 + 32) >> 6 = 135, and DC prediction carries it on
        for (int i = 0; i < 256; i++) assertEquals(135, pictures[0].luma[i] & 255);
        assertEquals(128, pictures[0].cr[63] & 255);
    }

    @Test
    public void macroblockQpDeltaRescalesAndAQpOutOfRangeFailsThePicture() {
        Picture[] pictures = {new Picture(256, 64)};
        // qp 26 + 6: scale 13 << 5, (832 + 128 * 64 + 32) >> 6 = 141
        assertEquals(1, decodeIntraPicture("1", "0001100", pictures));
        assertEquals(141, pictures[0].luma[0] & 255);
        // slice qp 26 + 26 = 52, past the H.264 range
        assertEquals(0, decodeIntraPicture("00000110100", null, pictures));
    }

    @Test
    public void strongChromaEdgeFilterChangesOnlyTheEdgePixels() {
        // eight rows p3 p2 p1 p0 | q0 q1 q2 q3 across a vertical edge, index 39: flat enough for the strong filter
        byte[] rows = new byte[64];
        byte[] row = {90, 94, 98, 100, 104, 105, 110, 120};
        for (int i = 0; i < 64; i++) rows[i] = row[i % 8];
        new LoopFilter(new DecoderContext()).filterStrongEdge(rows, 4, 39, 0, 8, 1);
        for (int i = 0; i < 64; i += 8) {
            assertEquals(98, rows[i + 2]);
            assertEquals(103, rows[i + 4]);
            assertEquals(105, rows[i + 5]);
        }
    }
}
