package unnamed;

///////////////////////////////////////////////////////////////////////////////
  public abstract class PictureDecoder
///////////////////////////////////////////////////////////////////////////////
{
	/**
	 * Implementations decode from dc. decodeMacroblock also receives the coefficient array.
	 */
	public abstract int decodeSliceHeader(DecoderContext dc);
	public abstract int decodeMacroblock(DecoderContext dc, short[][][] coeffs);

}
