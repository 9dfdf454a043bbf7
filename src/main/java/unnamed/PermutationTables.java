package unnamed;

/**
 * 4x4 coefficient scans and macroblock type tests. A scan maps the scan position to the index
 * column * 4 + row, the layout BlockTransform reads coefficients in.
 */
public final class PermutationTables {
	// zigzag scan of frames
	public static final int[] permutationA = {0, 4, 1, 2, 5, 8, 12, 9, 6, 3, 7, 10, 13, 14, 11, 15};
	// field scan
	public static final int[] permutationB = {0, 1, 4, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

	// B picture, direct macroblock
	public static final boolean matchesTypeOne(DecoderContext ctx, ShortPair mb) {
		return ctx.pictureType == 1 && mb.row == 0;
	}

	// P picture, skipped macroblock
	public static final boolean matchesTypeZero(DecoderContext ctx, ShortPair mb) {
		return ctx.pictureType == 0 && mb.row == 0;
	}

	// intra macroblock
	public static final boolean isTypeNine(ShortPair mb) {
		return mb.row == 9;
	}
}
