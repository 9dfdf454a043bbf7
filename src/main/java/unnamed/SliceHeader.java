package unnamed;

/**
 * Plain holder; every array is allocated at a fixed length on construction.
 */
public class SliceHeader {
	public int sliceType = 0;
	public byte qpDelta = 0;
	public byte[] refIndices = new byte[3];
	public int sliceId = 0;
	public int firstMb = 0;
	public byte[] weights = new byte[4];
	public int frameNum = 0;
	public byte[] mvData = new byte[6];
	public byte[] chromaIndices = new byte[2];
}
