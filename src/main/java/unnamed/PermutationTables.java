package unnamed;

/**
 * 4x4 coefficient scans and macroblock type tests. A scan maps the scan position to the index
 * column * 4 + row, the layout BlockTransform reads coefficients in.
 */
public final class PermutationTables {
	// zigzag scan of frames
	public static final int[] zigzagScan = {0, 4, 1, 2, 5, 8, 12, 9, 6, 3, 7, 10, 13, 14, 11, 15};
	// field scan
	public static final int[] fieldScan = {0, 1, 4, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

	// B picture, direct macroblock
	public static final boolean isBDirect(DecoderContext ctx, MacroblockInfo mb) {
		return ctx.pictureType == 1 && mb.type == 0;
	}

	// P picture, skipped macroblock
	public static final boolean isPSkip(DecoderContext ctx, MacroblockInfo mb) {
		return ctx.pictureType == 0 && mb.type == 0;
	}

	// intra macroblock
	public static final boolean isIntra(MacroblockInfo mb) {
		return mb.type == 9;
	}
}
