package unnamed;

///////////////////////////////////////////////////////////////////////////////
  public abstract class PictureDecoder
///////////////////////////////////////////////////////////////////////////////
{
	/**
	 * Implementations decode from dc. The second form also receives a target YUV array.
	 */
	public abstract int decodeFrame(DecoderContext dc);
	public abstract int decodeFrameInto(DecoderContext dc, short[][][] yuvTarget);

}
