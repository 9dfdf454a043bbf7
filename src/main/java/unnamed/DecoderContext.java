package unnamed;

/**
 * The state of one video decoder, shared by VideoDecoder (state), CavlcDecoder, IntraPredictor (ctx),
 * EdgeFilter and LoopFilter (frame). Positions mbX/mbY are in pixels, mbCol/mbRow in macroblocks.
 */
public final class DecoderContext {
	// 图像尺寸
	public int width;
	public int height;
	public boolean interlaced;
	public boolean visible;
	// 20: legacy profile, 90: CAVLC profile with slice headers
	public int profile;
	public int entropyMode;
	public int sliceLimit;
	public int sliceCount;
	// bit 4: H.264 qp range, bit 8: 8x8 transform, bit 16: profile 90, bit 32: interlaced
	public int flags;
	// 2 I, 0 P, 1 B
	public int pictureType;
	public int fieldIndex;
	public int swapRefs;
	public int filterMode;
	public int frameCounter;
	public int qp;
	public int qpMin;
	public int qpMax;
	public short[] dequantLuma;
	public short[] dequantChroma;

	// current macroblock
	public int macroblockIndex;
	public int lastSliceIndex;
	public int mbCol;
	public int mbRow;
	public int mbX;
	public int mbY;
	public int cbp;
	public int skipRun;
	// per macroblock direction: 0 forward, 1 backward, 2 both
	public int predictionMode;
	public int useAltPrediction;
	public int chromaOffset;

	// output planes
	public byte[] lumaPlane;
	public byte[][] chromaPlanes;

		public MacroblockInfo[] macroblocks;
	// total coefficients per 4x4 block, 24 per macroblock: B the current row, A the row above
	public byte[] blockFlagsA;
	public byte[] blockFlagsB;
	// intra 4x4 prediction modes, one per 4x4 block of the picture
	public byte[] totalCoeff;
	// B pictures: reference index per macroblock for each direction, -1 unused
	public byte[] mbTypes;
	public byte[] mbSkip;
	// B pictures: forward and backward vectors, x,y per macroblock
	public short[] mvX;
	public short[] mvY;
	public short[] mvXPrev;
	public short[] mvYPrev;

	// slice header
	public int structureFlag;
	public int pocValue;
	public int pocDiff;
	public int prevPoc;
	public int weightMode;
	public int scaleFactor;

	public FrameBuffer frameBuffer;
	public FrameBuffer altBuffer;
	// the reference buffer in use
	public FrameBuffer frame;
	public EdgeFilter loopFilter;
	public BitReader reader;
	public PictureDecoder modeReader;
}
