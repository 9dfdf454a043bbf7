package unnamed;

/**
 * Motion compensation as in H.264: luma in quarter samples with the 6-tap half-sample filter,
 * chroma in eighth samples bilinear. Reference planes carry a border; samples beyond the plane
 * repeat its edge.
 */
public final class InterPredictor {

	/**
	 * Predicts the 16x16 block whose top-left sample is ref[refIndex] (row stride stride) displaced
	 * by the quarter-sample vector mv[mvIdx], mv[mvIdx + 1] into dst (row stride 16).
	 */
	public static final void interpolateLuma(byte[] dst, byte[] ref, int refIndex, short[] mv, int mvIdx, int stride, int flags) {
		int mx= mv[mvIdx];
		int my= mv[mvIdx + 1];
		int x0= refIndex % stride + (mx >> 2) - 2;
		int y0= refIndex / stride + (my >> 2) - 2;
		int h= ref.length / stride;
		// 21x21 integer samples around the block, two before and three after
		int[] w= new int[441];
		for(int j= 0; j < 21; j++) {
			int row= clip(y0 + j, h - 1) * stride;
			for(int i= 0; i < 21; i++) {
				w[j * 21 + i]= ref[row + clip(x0 + i, stride - 1)] & 0xFF;
			}
		}
		int fx= mx & 3;
		int fy= my & 3;
		for(int y= 0; y < 16; y++) {
			for(int x= 0; x < 16; x++) {
				int v;
				int o= (y + 2) * 21 + x + 2;
				if(fx == 0 && fy == 0) {
					v= w[o];
				}
				else if(fy == 0) {
					v= halfH(w, o);
					if(fx != 2) {
						v= (v + w[o + (fx >> 1)] + 1) >> 1;
					}
				}
				else if(fx == 0) {
					v= halfV(w, o);
					if(fy != 2) {
						v= (v + w[o + 21 * (fy >> 1)] + 1) >> 1;
					}
				}
				else if(fx == 2 || fy == 2) {
					// j, averaged with the nearest half sample on the other axis
					v= center(w, o);
					if(fx != 2) {
						v= (v + halfV(w, o + (fx >> 1)) + 1) >> 1;
					}
					else if(fy != 2) {
						v= (v + halfH(w, o + 21 * (fy >> 1)) + 1) >> 1;
					}
				}
				else {
					// e, g, p, r: mean of the horizontal and the vertical half samples nearest
					v= (halfH(w, o + 21 * (fy >> 1)) + halfV(w, o + (fx >> 1)) + 1) >> 1;
				}
				dst[y * 16 + x]= (byte)v;
			}
		}
	}

	private static int clip(int v, int max) {
		return v < 0 ? 0 : (v > max ? max : v);
	}

	private static int tapH(int[] w, int o) {
		return w[o - 2] - 5 * w[o - 1] + 20 * w[o] + 20 * w[o + 1] - 5 * w[o + 2] + w[o + 3];
	}

	// half sample between w[o] and w[o + 1]
	private static int halfH(int[] w, int o) {
		return clip((tapH(w, o) + 16) >> 5, 255);
	}

	// half sample between w[o] and the sample below it
	private static int halfV(int[] w, int o) {
		return clip((w[o - 42] - 5 * w[o - 21] + 20 * w[o] + 20 * w[o + 21] - 5 * w[o + 42] + w[o + 63] + 16) >> 5, 255);
	}

	// half sample in both directions, from the unrounded horizontal taps
	private static int center(int[] w, int o) {
		int v= tapH(w, o - 42) - 5 * tapH(w, o - 21) + 20 * tapH(w, o) + 20 * tapH(w, o + 21) - 5 * tapH(w, o + 42) + tapH(w, o + 63);
		return clip((v + 512) >> 10, 255);
	}

	/**
	 * Predicts the 8x8 chroma block at (mbx, mby) of a plane width samples wide, stored in ref with a
	 * border of 8 (stride width + 16), displaced by the eighth-sample vector mv[mvIdx], mv[mvIdx + 1],
	 * into dst (row stride 8).
	 */
	public static final void interpolateChroma(int mbx, int mby, int width, byte[] dst, short[] mv, int mvIdx, byte[] ref) {
		int stride= width + 16;
		int h= ref.length / stride;
		int x0= mbx + 8 + (mv[mvIdx] >> 3);
		int y0= mby + 8 + (mv[mvIdx + 1] >> 3);
		int dx= mv[mvIdx] & 7;
		int dy= mv[mvIdx + 1] & 7;
		for(int y= 0; y < 8; y++) {
			int r0= clip(y0 + y, h - 1) * stride;
			int r1= clip(y0 + y + 1, h - 1) * stride;
			for(int x= 0; x < 8; x++) {
				int c0= clip(x0 + x, stride - 1);
				int c1= clip(x0 + x + 1, stride - 1);
				int v= (8 - dx) * (8 - dy) * (ref[r0 + c0] & 0xFF) + dx * (8 - dy) * (ref[r0 + c1] & 0xFF)
						+ (8 - dx) * dy * (ref[r1 + c0] & 0xFF) + dx * dy * (ref[r1 + c1] & 0xFF);
				dst[y * 8 + x]= (byte)((v + 32) >> 6);
			}
		}
	}

	// a= rounded mean of a and b
	public static final void averageBlocks(byte[] a, byte[] b) {
		averageBlocksInto(a, b, a);
	}

	public static final void averageBlocksInto(byte[] a, byte[] b, byte[] dst) {
		for(int i= 0; i < dst.length; i++) {
			dst[i]= (byte)(((a[i] & 0xFF) + (b[i] & 0xFF) + 1) >> 1);
		}
	}
}
