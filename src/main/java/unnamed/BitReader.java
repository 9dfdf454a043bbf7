package unnamed;

/**
 * Reads bits most significant first from data[start..start+end). cache holds the next bits at its
 * top, bitCount says how many of them are valid, pos counts the bytes already taken into cache;
 * CavlcDecoder reads and refills cache, bitCount and pos in the same way.
 */
public final class BitReader {
	public byte[] data;
	public int start;
	public int pos;
	public int end;
	public int cache;
	public int bitCount;

	// coded_block_pattern by Exp-Golomb code number, for intra 4x4 and for inter macroblocks
	private static final byte[] intraCbp = {47, 31, 15, 0, 23, 27, 29, 30, 7, 11, 13, 14, 39, 43, 45, 46, 16, 3, 5, 10, 12, 19, 21, 26,
			28, 35, 37, 42, 44, 1, 2, 4, 8, 17, 18, 20, 24, 6, 9, 22, 25, 32, 33, 34, 36, 40, 38, 41};
	private static final byte[] interCbp = {0, 16, 1, 2, 4, 8, 32, 3, 5, 10, 12, 15, 47, 7, 11, 13, 14, 6, 9, 31, 35, 37, 42, 44,
			33, 34, 36, 40, 39, 43, 45, 46, 17, 18, 20, 24, 19, 21, 26, 28, 23, 27, 29, 30, 22, 25, 38, 41};

	public BitReader(byte[] data, int start, int length) {
		reset(data, start, length);
	}

	public final void reset(byte[] data, int start, int length) {
		this.data= data;
		this.start= start;
		this.end= length;
		pos= 0;
		cache= 0;
		bitCount= 0;
		fill();
	}

	// Keeps more than 24 bits in cache; past the end of the array zeros come in.
	private void fill() {
		while(bitCount <= 24) {
			int i= start + pos;
			cache|= (i < data.length ? data[i] & 0xFF : 0) << 24 - bitCount;
			pos++;
			bitCount+= 8;
		}
	}

	// n from 0 to 24
	public final int readBits(int n) {
		if(n == 0) {
			return 0;
		}
		fill();
		int v= cache >>> 32 - n;
		cache<<= n;
		bitCount-= n;
		fill();
		return v;
	}

	public final int readBit() {
		return readBits(1);
	}

	// ue(v); -1 for a code longer than 32 bits
	public final int readUe() {
		int zeros= 0;
		while(readBits(1) == 0) {
			if(++zeros > 31) {
				return -1;
			}
		}
		int v= zeros > 16 ? readBits(zeros - 16) << 16 | readBits(16) : readBits(zeros);
		return (1 << zeros) - 1 + v;
	}

	// se(v): code numbers 1, 2, 3, 4 give 1, -1, 2, -2
	public final int readSe() {
		int k= readUe();
		return (k & 1) != 0 ? (k + 1) >> 1 : -(k >> 1);
	}

	// coded_block_pattern me(v): type 0 intra table, otherwise inter table; -1 when out of range
	public final int readCbp(int type) {
		int k= readUe();
		if(k < 0 || k > 47) {
			return -1;
		}
		return type == 0 ? intraCbp[k] : interCbp[k];
	}

	/**
	 * Checks the type of the current macroblock against the slice type and sets its prediction
	 * direction. Types: 9 intra in every slice; P 0 skip, 1 16x16; B 0 direct, 1 forward, 2
	 * backward, 3 both. Reads no bits.
	 */
	public static final boolean readSkipInfo(DecoderContext ctx) {
		int type= ctx.macroblocks[ctx.macroblockIndex].type;
		ctx.useAltPrediction= 0;
		if(type == 9) {
			return true;
		}
		if(ctx.pictureType == 0 && type >= 0 && type <= 1) {
			ctx.predictionMode= 0;
			return true;
		}
		if(ctx.pictureType == 1 && type >= 0 && type <= 3) {
			ctx.predictionMode= (type == 0 || type == 3) ? 2 : type - 1;
			ctx.useAltPrediction= (type == 1) ? 1 : 0;
			return true;
		}
		return false;
	}

	/**
	 * Reads mvd_l0/mvd_l1 (se x, se y) of a 16x16 inter macroblock and stores predictor + difference
	 * with reference index 0: P in frame.motionVectors, B in mvX (forward) and mvY (backward).
	 */
	public static final int readMotionInfo(DecoderContext ctx) {
		int nbX= ctx.width >> 4;
		int nxy= ctx.mbRow * nbX + ctx.mbCol;
		int type= ctx.macroblocks[ctx.macroblockIndex].type;
		if(ctx.pictureType == 0) {
			readMotionVector(ctx, ctx.frame.blockFlags, ctx.frame.motionVectors, nxy, nbX);
			return 1;
		}
		if(ctx.pictureType != 1) {
			return 0;
		}
		if(type != 2) {
			readMotionVector(ctx, ctx.mbTypes, ctx.mvX, nxy, nbX);
		}
		if(type != 1) {
			readMotionVector(ctx, ctx.mbSkip, ctx.mvY, nxy, nbX);
		}
		return 1;
	}

	private static void readMotionVector(DecoderContext ctx, byte[] refs, short[] mvs, int nxy, int nbX) {
		readMotionPredictors(refs, nxy, mvs, nxy << 1, ctx.mbCol, ctx.mbRow, nbX);
		mvs[nxy << 1]+= ctx.reader.readSe();
		mvs[(nxy << 1) + 1]+= ctx.reader.readSe();
		refs[nxy]= 0;
	}

	/**
	 * Median prediction of the 16x16 vector at macroblock (x, y) from left A, up B and up-right C
	 * (up-left when C is missing), for reference index 0; refs holds -1 for intra or unused.
	 */
	public static final void readMotionPredictors(byte[] refs, int nxy, short[] mvs, int nx2y, int x, int y, int nbX) {
		boolean hasA= x > 0;
		boolean hasB= y > 0;
		int c= nxy - nbX + 1;
		boolean hasC= y > 0 && x + 1 < nbX;
		if(!hasC) {
			c= nxy - nbX - 1;
			hasC= y > 0 && x > 0;
		}
		int refA= hasA ? refs[nxy - 1] : -1;
		if(!hasB && !hasC) {
			mvs[nx2y]= refA == 0 ? mvs[nx2y - 2] : 0;
			mvs[nx2y + 1]= refA == 0 ? mvs[nx2y - 1] : 0;
			return;
		}
		int refB= hasB ? refs[nxy - nbX] : -1;
		int refC= hasC ? refs[c] : -1;
		for(int k= 0; k < 2; k++) {
			int a= refA == 0 ? mvs[((nxy - 1) << 1) + k] : 0;
			int b= refB == 0 ? mvs[((nxy - nbX) << 1) + k] : 0;
			int cc= refC == 0 ? mvs[(c << 1) + k] : 0;
			int v;
			if(refA == 0 && refB != 0 && refC != 0) {
				v= a;
			}
			else if(refA != 0 && refB == 0 && refC != 0) {
				v= b;
			}
			else if(refA != 0 && refB != 0 && refC == 0) {
				v= cc;
			}
			else {
				v= a + b + cc - Math.min(a, Math.min(b, cc)) - Math.max(a, Math.max(b, cc));
			}
			mvs[nx2y + k]= (short)v;
		}
	}
}
