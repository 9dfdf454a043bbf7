package unnamed;

/**
 * Per macroblock: the macroblock type (0 skip/direct, 1..3 inter, 9 intra) and the mask of 4x4 luma
 * blocks that carry coefficients.
 */
public final class MacroblockInfo {
	public short type;
	public short codedBlockMask;
}
