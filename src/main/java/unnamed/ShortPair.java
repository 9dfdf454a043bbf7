package unnamed;

/**
 * Per macroblock: row is the macroblock type (0 skip/direct, 1..3 inter, 9 intra), column the mask
 * of 4x4 luma blocks that carry coefficients.
 */
public final class ShortPair {
	public short row;
	public short column;
}
