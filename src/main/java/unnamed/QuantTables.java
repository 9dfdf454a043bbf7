package unnamed;

/**
 * Dequantisation scales of H.264, indexed [qp / 6][qp % 6]. A 4x4 entry holds 8 scales, the first
 * four for rows 0 and 2 and the next four for rows 1 and 3, each by column, already shifted by qp / 6.
 * An 8x8 entry (dequantOffset, indexed by qp / 6 - 2) holds 24: rows 0 and 4, odd rows, rows 2 and 6.
 * The legacy tables serve the qp range -8..39, which lies 12 below the H.264 range.
 */
public final class QuantTables {
	public static final short[][][] dequant= new short[9][6][8];
	public static final short[][][] dequantOffset= new short[7][6][24];
	public static final short[][][] legacyDequant= new short[8][6][];
	// chroma qp by luma qp
	public static final int[] chromaQp= {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
			26, 27, 28, 29, 29, 30, 31, 32, 32, 33, 34, 34, 35, 35, 36, 36, 37, 37, 37, 38, 38, 38, 39, 39, 39, 39};
	// legacy chroma qp by luma qp + 8
	public static final int[] legacyChromaQp= new int[48];

	static {
		int[][] v4= {{10, 16, 13}, {11, 18, 14}, {13, 20, 16}, {14, 23, 18}, {16, 25, 20}, {18, 29, 23}};
		int[][] v8= {{20, 18, 32, 19, 25, 24}, {22, 19, 35, 21, 28, 26}, {26, 23, 42, 24, 33, 31},
				{28, 25, 45, 26, 35, 33}, {32, 28, 51, 30, 40, 38}, {36, 32, 58, 34, 46, 43}};
		// 8x8 scale class by row group and column class (column % 4 == 0, odd, column % 4 == 2)
		int[][] c8= {{0, 3, 4}, {3, 1, 5}, {4, 5, 2}};
		for(int qp= 0; qp < 52; qp++) {
			int i= qp / 6;
			int j= qp % 6;
			for(int k= 0; k < 4; k++) {
				dequant[i][j][k]= (short)(v4[j][(k & 1) == 0 ? 0 : 2] << i);
				dequant[i][j][4 + k]= (short)(v4[j][(k & 1) == 0 ? 2 : 1] << i);
			}
			if(i >= 2) {
				for(int k= 0; k < 24; k++) {
					int col= k & 7;
					dequantOffset[i - 2][j][k]= (short)(v8[j][c8[k >> 3][(col & 3) == 0 ? 0 : ((col & 1) != 0 ? 1 : 2)]] << (i - 2));
				}
			}
		}
		for(int k= 0; k < 48; k++) {
			legacyDequant[k / 6][k % 6]= dequant[(k + 4) / 6][(k + 4) % 6];
			legacyChromaQp[k]= chromaQp[k + 4] - 12;
		}
	}
}
