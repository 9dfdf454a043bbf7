/*
 * Decodes compressed pictures into Picture planes for one stream, using settings from configure.
 * configure must run first because it sizes every per-macroblock buffer in the shared
 * DecoderContext. decodeChunks walks a run of records, each a SliceHeader followed by its payload.
 * decodePartitions checks each header and its payload bounds, finds the slice start and calls
 * decodeFrame once per field. decodeFrame runs the macroblock loop through CavlcDecoder and
 * IntraPredictor, then the loop filter; for picture types 2 and 0, rotateReferences then pads the
 * output into the frame's reference planes.
 */
package unnamed;

public final class VideoDecoder {
	/**
	 * One context handed to the entropy decoder, predictors and loop filter; every method here
	 * works through it instead of passing values.
	 */
	private DecoderContext state= new DecoderContext();

	private boolean allocateBuffers() {
		int width= state.width;
		int height= state.height;
		// Macroblock count. configure has already required multiples of 16 and halved the height
		// for interlaced streams, so a 64x32 interlaced stream gives 4 * 1 = 4.
		int macroblocksTotal= (width >> 4) * (height >> 4);
		int i;
		state.chromaPlanes= new byte[2][];
		// 24 bytes per macroblock column plus one spare column: width 64 gives (4 + 1) * 24 = 120.
		// The -1 fill marks every entry unset before the first picture.
		state.blockFlagsA= new byte[(((width >> 4) + 1) * 4 * 6)];
		state.blockFlagsB= new byte[(((width >> 4) + 1) * 4 * 6)];
		for(i= 0; i < (((width >> 4) + 1) * 4 * 6); i++) {
			state.blockFlagsA[i]= -1;
			state.blockFlagsB[i]= -1;
		}
		state.macroblocks= new MacroblockInfo[macroblocksTotal];
		for(i= 0; i < macroblocksTotal; i++) {
			state.macroblocks[i]= new MacroblockInfo();
		}
		state.totalCoeff= new byte[(macroblocksTotal * 16)];
		state.mbTypes= new byte[macroblocksTotal];
		state.mbSkip= new byte[macroblocksTotal];
		state.mvX= new short[(macroblocksTotal * 2)];
		state.mvY= new short[(macroblocksTotal * 2)];
		state.mvXPrev= new short[(macroblocksTotal * 2)];
		state.mvYPrev= new short[(macroblocksTotal * 2)];
		state.frameBuffer= new FrameBuffer(state.width, state.height);
		// setupFrame selects altBuffer only for field 1, and decodePartitions sets field 1 only
		// when interlaced.
		if(state.interlaced) {
			state.altBuffer= new FrameBuffer(state.width, state.height);
		}
		return true;
	}

	private int setupFrame(Picture picture) {
		// 256 pixels per macroblock, so 64x32 gives 8.
		int mBNum= ((state.width * state.height) >>> 8);
		// Fails before touching any buffer when qp is outside the range computeDequant allows.
		if(computeDequant(state) == 0) {
			Logger.error(new StringBuffer().append("Error! quant is error:").append(state.qp).toString());
			return 0;
		}
		state.lumaPlane= picture.luma;
		state.chromaPlanes[0]= picture.cb;
		state.chromaPlanes[1]= picture.cr;
		if(state.fieldIndex == 1) {
			state.frame= state.altBuffer;
		}
		else {
			state.frame= state.frameBuffer;
		}
		// Type 1 clears both current and previous motion vectors and marks each type and skip
		// entry -1. It counts once per frame, because field 1 does not increment. Any other type
		// clears only the target frame's own vectors and flags and restarts the count.
		if(state.pictureType == 1) {
			MathUtil.fillShorts(state.mvXPrev, (short)0, mBNum * 2);
			MathUtil.fillShorts(state.mvYPrev, (short)0, mBNum * 2);
			MathUtil.fillShorts(state.mvX, (short)0, mBNum * 2);
			MathUtil.fillShorts(state.mvY, (short)0, mBNum * 2);
			MathUtil.fillBytes(state.mbTypes, (byte)-1, mBNum);
			MathUtil.fillBytes(state.mbSkip, (byte)-1, mBNum);
			if(state.fieldIndex == 0) {
				state.frameCounter++;
			}
		}
		else {
			MathUtil.fillShorts(state.frame.motionVectors, (short)0, mBNum * 2);
			MathUtil.fillBytes(state.frame.blockFlags, (byte)-1, mBNum);
			state.frameCounter= 0;
		}
		return 1;
	}

	/**
	 * Splits qp's distance from qpMin into a table row (divide by 6) and a column (remainder).
	 * Flag bit 4 selects the 0..51 range, where profile 20 first adds 12. For example qp 26 reads
	 * dequant[4][2]. An out-of-range qp returns 0 and leaves both dequant fields unchanged.
	 */
	static int computeDequant(DecoderContext state) {
		if((state.flags & 4) != 0) {
			state.qpMax= 51;
			state.qpMin= 0;
			int qp= state.qp;
			if(state.profile == 20) {
				qp+= 12;
			}
			if(qp < state.qpMin || qp > state.qpMax) {
				return 0;
			}
			// With bit 8, rows start two lower: qp 26 reads dequantOffset[2][2], and any qp under
			// 12 has no row and fails.
			if((state.flags & 8) != 0) {
				int i= (qp - state.qpMin) / 6 - 2;
				int j= (qp - state.qpMin) % 6;
				if(i < 0) {
					return 0;
				}
				state.dequantLuma= QuantTables.dequantOffset[i][j];
			}
			else {
				int i= (qp - state.qpMin) / 6;
				int j= (qp - state.qpMin) % 6;
				state.dequantLuma= QuantTables.dequant[i][j];
			}
			// Chroma looks up the qp after the profile adjustment.
			int index= QuantTables.chromaQp[qp];
			int i= (index - state.qpMin) / 6;
			int j= (index - state.qpMin) % 6;
			state.dequantChroma= QuantTables.dequant[i][j];
		}
		else {
			// Without bit 4 the range is -8..39. The chroma table is indexed from 0, so qp -8
			// reads entry 0, and qp 39 reaches row 7, column 5.
			state.qpMax= 39;
			state.qpMin= -8;
			int qp;
			if((qp= state.qp) < state.qpMin || qp > state.qpMax) {
				return 0;
			}
			int i= (qp - state.qpMin) / 6;
			int j= (qp - state.qpMin) % 6;
			state.dequantLuma= QuantTables.legacyDequant[i][j];
			int index= QuantTables.legacyChromaQp[qp - state.qpMin];
			i= (index - state.qpMin) / 6;
			j= (index - state.qpMin) % 6;
			state.dequantChroma= QuantTables.legacyDequant[i][j];
		}
		return 1;
	}

	/**
	 * Swaps the current frame's working and reference planes. It then writes the just-decoded
	 * picture into the reference side, padded by 16 pixels for luma and 8 for each half-size
	 * chroma plane.
	 */
	private void rotateReferences(DecoderContext context) {
		int width= context.width;
		int height= context.height;
		FrameBuffer buffer;
		byte[] buff= (buffer= context.frame).pixelBuffer;
		buffer.pixelBuffer= buffer.maskBuffer;
		buffer.maskBuffer= buff;
		buff= buffer.chromaPlanes[0];
		buffer.chromaPlanes[0]= buffer.chromaPlanesBackup[0];
		buffer.chromaPlanesBackup[0]= buff;
		buff= buffer.chromaPlanes[1];
		buffer.chromaPlanes[1]= buffer.chromaPlanesBackup[1];
		buffer.chromaPlanesBackup[1]= buff;
		// A destination smaller than the padded size ends here with a printed stack trace; the
		// decode still returns normally.
		try {
			extendBorders(width, height, 16, context.lumaPlane, buffer.maskBuffer);
			extendBorders(width / 2, height / 2, 8, context.chromaPlanes[0], buffer.chromaPlanesBackup[0]);
			extendBorders(width / 2, height / 2, 8, context.chromaPlanes[1], buffer.chromaPlanesBackup[1]);
		}
		catch(ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	// Copies a plane into a padded buffer and replicates the edge pixels into the border.
	private void extendBorders(int width, int height, int lineWidth, byte[] src, byte[] dst) {
		byte[] srcptr= src;
		byte[] dstptr= dst;
		byte[] dstptr_s= dst;
		int src_offset= 0;
		int dst_offset= 0;
		// Rows are width + 2 * lineWidth long. The first source row goes into row 0 after its left
		// border, and its end pixels are copied outward.
		copyBytes(dstptr_s, lineWidth + 0, srcptr, 0, width);
		fillBytes(dstptr_s, lineWidth - lineWidth, dstptr_s[lineWidth + 0], lineWidth);
		fillBytes(dstptr_s, lineWidth + width, dstptr_s[lineWidth + width - 1], lineWidth);
		// dst_offset is now row 1. Rows 1..lineWidth get copies of padded row 0, so the first
		// picture row sits at row lineWidth with identical rows above it.
		dst_offset= lineWidth + (width + lineWidth * 2 - lineWidth);
		for(int i= 0; i < lineWidth; i++) {
			copyBytes(dstptr_s, dst_offset, dstptr, 0, width + lineWidth * 2);
			dst_offset+= width + lineWidth * 2;
		}
		src_offset+= width;
		// Step past the next row's left border. Each remaining source row is copied and
		// edge-extended the same way.
		dst_offset+= lineWidth;
		for(int i= 1; i < height; i++) {
			copyBytes(dstptr_s, dst_offset, srcptr, src_offset, width);
			fillBytes(dstptr_s, dst_offset - lineWidth, dstptr_s[dst_offset + 0], lineWidth);
			fillBytes(dstptr_s, dst_offset + width, dstptr_s[dst_offset + width - 1], lineWidth);
			dst_offset+= width + lineWidth * 2;
			src_offset+= width;
		}
		// Back to the start of row lineWidth + height. x is the last picture row, copied lineWidth
		// times below it. dst must hold (width + 2L) * (height + 2L) bytes, e.g. 48 * 48 = 2304
		// for a 16x16 plane with L 16.
		dst_offset-= lineWidth;
		int x= dst_offset - (width + lineWidth * 2);
		for(int j= 0; j < lineWidth; j++, dst_offset+= width + lineWidth * 2) {
			copyBytes(dstptr_s, dst_offset, dstptr, x, width + lineWidth * 2);
		}
	}

	private void copyBytes(byte[] dst, int dst_offset, byte[] src, int src_offset, int size) {
		for(int i= 0; i < size; i++) {
			dst[dst_offset + i]= src[src_offset + i];
		}
	}

	private void fillBytes(byte[] dst, int dst_offset, byte ch, int size) {
		for(int i= 0; i < size; i++) {
			dst[dst_offset + i]= ch;
		}
	}

	/**
	 * Maps frame type 4099 to 2, 4100 to 0 and 4101 to 1, copies qp and flags, and builds this
	 * picture's loop filter. Returns 0 for an unknown type or filter index, for a type-2 channel
	 * above 7, or when flag 32 disagrees with the interlace setting from configure.
	 */
	private int parseFrameHeader(SliceHeader hd) {
		if(hd.frameType == 4099) {
			state.pictureType= 2;
		}
		else if(hd.frameType == 4100) {
			state.pictureType= 0;
		}
		else if(hd.frameType == 4101) {
			state.pictureType= 1;
		}
		else {
			return 0;
		}
		if(state.pictureType == 2) {
			int max_slice_idx= 7;
			if(hd.channelId > max_slice_idx) {
				return 0;
			}
		}
		state.qp= hd.qp;
		state.flags= hd.flags;
		state.filterMode= 0;
		// Index 0 uses EdgeFilter; indices 1 and 2 both use LoopFilter and differ only in
		// filterMode.
		switch(hd.filterIdc) {
			case 0:
				state.filterMode= 0;
				state.loopFilter= new EdgeFilter(state);
				break;
			case 1:
				state.filterMode= 0;
				state.loopFilter= new LoopFilter(state);
				break;
			case 2:
				state.filterMode= 1;
				state.loopFilter= new LoopFilter(state);
				break;
			default:
				Logger.error(new StringBuffer().append("ERROR! LFIdc %d is error:").append(hd.filterIdc).toString());
				return 0;
		}
		if(state.interlaced != ((state.flags & 32) != 0)) {
			return 0;
		}
		// Only type-2 pictures reset entropy mode and profile, from flag 16. Other types keep the
		// previous profile, which computeDequant then reads.
		if(state.pictureType == 2) {
			if((state.flags & 16) != 0) {
				state.entropyMode= 1;
				state.profile= 90;
			}
			else {
				state.entropyMode= 0;
				state.profile= 20;
			}
		}
		return 1;
	}

	// Scans for a 00 00 00 01 start code followed by a slice NAL unit (type 1 or 5) and returns the offset after its
	// NAL header, 0 if there is none.
	private int findSliceStart(byte[] data, int offset, int[] size) {
		int i= offset;
		if(size[0] < 5) {
			return 0;
		}
		// Leaves room for a start code plus NAL header: offset 20 with size 30 gives limit 45.
		int limit= i + size[0] - 5;
		do {
			if(readLe32(data, i) == 16777216) {
				// Low five bits of the NAL header. Non-slice units are stepped over and the scan
				// goes on.
				byte val= (byte)(data[i + 4] & 31);
				i+= 5;
				if(val == 5 || val == 1) {
					break;
				}
			}
		} while(++i < limit);
		// size[0] first shrinks by the skipped bytes, then to the length left after in-place
		// unescaping. A start code at 20 with type 5 returns 25 with size 25 before unescaping. A
		// hit is at least offset + 5, so 0 never collides with a real result.
		if(i < limit) {
			size[0]-= i - offset;
			size[0]= ByteUnescaper.unescape(data, i, size[0]);
			return i;
		}
		return 0;
	}

	private int readLe32(byte[] data, int offset) {
		return (data[offset + 0] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
	}

	/**
	 * Width and height are stored before the multiple-of-16 check, so a rejected call still
	 * overwrites them.
	 */
	public final boolean configure(DecoderConfig config) {
		state.width= config.width;
		state.height= config.height;
		if(config.width % 16 != 0 || config.height % 16 != 0) {
			return false;
		}
		state.interlaced= config.interlaced;
		state.visible= config.visible;
		state.entropyMode= config.entropyMode;
		state.profile= (config.profile > 0) ? 90 : 20;
		state.sliceLimit= config.sliceLimit;
		if(state.sliceLimit < 0) {
			state.sliceLimit= 0;
		}
		// Each field decodes as a half-height picture, so the buffers are sized for one field.
		if(state.interlaced) {
			state.height>>= 1;
		}
		state.flags= 0;
		state.pictureType= 2;
		state.fieldIndex= 0;
		state.swapRefs= 0;
		// Profile 20 leaves the filter unset here. It gets one from parseFrameHeader, which
		// decodePartitions always calls before decodeFrame.
		if(state.profile == 90) {
			state.flags|= 4;
			state.flags|= 1;
			state.filterMode= 1;
			state.loopFilter= new LoopFilter(state);
		}
		allocateBuffers();
		return true;
	}

	/**
	 * Returns 2 on success and 0 on failure. The order matters: optional slice header, reference
	 * borrow, setupFrame, macroblock loop, filter, restore, rotation.
	 */
	public final int decodeFrame(byte[] data, int size, int length, Picture picture) {
		short[][][] block= new short[6][4][16];
		int stopDecoding= 0;
		int mbWidth= (state.width >> 4);
		int mbHeight= (state.height >> 4);
		byte[] ptr= null;
		byte[] ptr_cb= null;
		byte[] ptr_cr= null;
		if(state.reader == null) {
			state.reader= new BitReader(data, size, length);
		}
		else {
			state.reader.reset(data, size, length);
		}
		if(picture.luma.length < state.width * state.height) {
			return 0;
		}
		if(state.profile == 20) {
			if(state.modeReader == null) {
				state.modeReader= new CavlcDecoder();
			}
		}
		else if(state.modeReader == null) {
			state.modeReader= new CavlcDecoder();
		}
		if(state.entropyMode != 0 && state.modeReader.decodeSliceHeader(state) == 0) {
			return 0;
		}
		// For a type-2 frame's second field, altBuffer borrows frameBuffer's reference planes,
		// which rotateReferences filled from field 0. Its own planes wait in ptr, ptr_cb and
		// ptr_cr. They are restored before rotateReferences, so the rotation touches altBuffer's
		// own planes.
		if(state.swapRefs != 0) {
			ptr= state.altBuffer.maskBuffer;
			ptr_cb= state.altBuffer.chromaPlanesBackup[0];
			ptr_cr= state.altBuffer.chromaPlanesBackup[1];
			state.altBuffer.maskBuffer= state.frameBuffer.maskBuffer;
			state.altBuffer.chromaPlanesBackup[0]= state.frameBuffer.chromaPlanesBackup[0];
			state.altBuffer.chromaPlanesBackup[1]= state.frameBuffer.chromaPlanesBackup[1];
		}
		if(setupFrame(picture) == 0) {
			return 0;
		}
		// After the first swap below, this -1 fill becomes the previous-row flags seen by row 0.
		if(state.profile == 90) {
			MathUtil.fillBytes(state.blockFlagsB, (byte)255, (state.width >> 4) * 24);
		}
		state.macroblockIndex= 0;
		state.skipRun= -1;
		state.lastSliceIndex= -1;
		for(state.mbRow= 0; state.mbRow < mbHeight; state.mbRow+= 1) {
			// A holds the previous row's flags; B is zeroed for the current row, 24 bytes per
			// macroblock.
			if(state.profile == 90) {
				byte[] buf= state.blockFlagsB;
				state.blockFlagsB= state.blockFlagsA;
				state.blockFlagsA= buf;
				MathUtil.fillBytes(state.blockFlagsB, (byte)0, mbWidth * 24);
			}
			for(state.mbCol= 0; state.mbCol < mbWidth; state.mbCol+= 1) {
				state.mbX= state.mbCol << 4;
				state.mbY= state.mbRow << 4;
				// Result 1 reconstructs with the residual read into block, 0 without a residual,
				// and anything else aborts the picture.
				switch(state.modeReader.decodeMacroblock(state, block)) {
					case 1:
						IntraPredictor.decodeInterMacroblock(state, block);
						break;
					case 0:
						IntraPredictor.reconstructWithoutResidual(state);
						break;
					default:
						return 0;
				}
				// Reading more than 4 past the end stops type-2 pictures, and others whose
				// lastSliceIndex is 0 or below.
				if(state.reader.pos > state.reader.end + 4) {
					if(state.pictureType == 2 || state.lastSliceIndex <= 0) {
						stopDecoding= 1;
						break;
					}
				}
				state.macroblockIndex+= 1;
			}
			if(stopDecoding != 0) {
				break;
			}
		}
		// Type-1 pictures are filtered only when visible is set.
		if((state.pictureType != 1) || state.visible) {
			state.loopFilter.filterFrame();
		}
		if(state.swapRefs != 0) {
			state.altBuffer.maskBuffer= ptr;
			state.altBuffer.chromaPlanesBackup[0]= ptr_cb;
			state.altBuffer.chromaPlanesBackup[1]= ptr_cr;
			state.swapRefs= 0;
		}
		if(state.pictureType == 2 || state.pictureType == 0) {
			rotateReferences(state);
		}
		return 2;
	}

	/**
	 * Returns the number of pictures written into dest, or 0 on failure. The group id caps that
	 * number and sliceLimit lowers it further. For 4101 with sliceLimit 1, level is 1: the first
	 * record goes to dest[1], the next to dest[0], and the call returns 2. dest needs level + 1
	 * entries.
	 */
	public final int decodeChunks(byte[] data, int start_offset, int group_id, Picture[] dest) {
		int max_level;
		switch(group_id) {
			case 4100:
				max_level= 1;
				break;
			case 4101:
				max_level= 2;
				break;
			case 4099:
				max_level= 0;
				break;
			case 4097:
				max_level= 0;
				break;
			default:
				return 0;
		}
		int level= Math.min(max_level, state.sliceLimit);
		// A record is getRecordSize header bytes followed by dataSize payload bytes. The same
		// SliceHeader is reparsed for each later record.
		SliceHeader header= new SliceHeader(data, start_offset);
		start_offset+= header.getRecordSize();
		if(!decodePartitions(header, data, start_offset, dest[level])) {
			return 0;
		}
		start_offset+= header.dataSize;
		state.sliceCount= max_level + 1;
		for(int index= 0; index < level; index++) {
			header.parseFrom(data, start_offset);
			start_offset+= header.getRecordSize();
			if(!decodePartitions(header, data, start_offset, dest[index])) {
				return 0;
			}
			start_offset+= header.dataSize;
		}
		return level + 1;
	}

	/**
	 * Non-interlaced payloads decode as one frame. Interlaced ones decode as firstFieldSize bytes
	 * of field 0, then the remainder as field 1, both into the same picture. The bounds checks run
	 * after parseFrameHeader, so state already holds this header when they fail.
	 */
	private boolean decodePartitions(SliceHeader header, byte[] data, int start_offset, Picture picture) {
		int[] size= new int[1];
		int sliceStart= start_offset;
		if(parseFrameHeader(header) == 0) {
			return false;
		}
		if(start_offset < 0 || start_offset > data.length || header.dataSize < 0 || header.dataSize > data.length - start_offset) {
			return false;
		}
		if(state.interlaced && (header.firstFieldSize < 0 || header.firstFieldSize > header.dataSize)) {
			return false;
		}
		state.fieldIndex= 0;
		if(state.interlaced) {
			size[0]= header.firstFieldSize;
		}
		else {
			size[0]= header.dataSize;
		}
		// Profile 90 payloads begin with a start code. findSliceStart moves past it and shrinks
		// and unescapes size[0].
		if(state.profile == 90) {
			if((sliceStart= findSliceStart(data, start_offset, size)) == 0) {
				return false;
			}
		}
		if(decodeFrame(data, sliceStart, size[0], picture) != 2) {
			return false;
		}
		// Used only when interlaced, as the start of field 1's bytes.
		start_offset+= header.firstFieldSize;
		if(state.interlaced) {
			// Field 1 of a type-2 frame decodes as type 0 with swapRefs set, so it reads the
			// planes field 0 produced.
			if(state.pictureType == 2) {
				state.swapRefs= 1;
				state.pictureType= 0;
			}
			state.fieldIndex= 1;
			size[0]= header.dataSize - header.firstFieldSize;
			sliceStart= start_offset;
			if(state.profile == 90) {
				if((sliceStart= findSliceStart(data, start_offset, size)) == 0) {
					return false;
				}
			}
			if(decodeFrame(data, sliceStart, size[0], picture) != 2) {
				return false;
			}
		}
		return true;
	}
}
