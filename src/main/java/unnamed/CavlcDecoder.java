/*
 * Decodes H.264 slice headers and macroblocks coded with CAVLC, reading every bit through
 * ctx.reader and keeping picture and macroblock state in the DecoderContext. parseHeaderFields has
 * to run before the macroblocks, because it sets the picture type, picture order values, scale
 * factor and starting qp that parseMacroblock relies on. For each macroblock the type comes from
 * the skip run, then motion, intra modes, cbp and qp delta, and then the residual blocks through
 * coeff_token, readLevels, total_zeros and run_before. Every bit reader keeps the next bits
 * left-aligned in bitr.cache and refills whole bytes until more than 24 bits are held. Per-block
 * coefficient counts in blockFlagsA and blockFlagsB feed the nC prediction of later blocks.
 */
package unnamed;

/**
 * CAVLC-based (Context Adaptive Variable Length Coding) decoder.
 * 
 * Decodes H.264/AVC bitstream using variable-length codes.
 */
public final class CavlcDecoder extends PictureDecoder {
    // CAVLC lookup tables for Variable Length Code decoding.
    // coeff_token entries are {code length, trailing ones, total coefficients}.
    
    // Chroma DC coeff_token, codes with a 6-bit prefix
    public static final byte[][] chromaDcCoeffTokenShort = {
        {6, 0, 2},
        {6, 3, 3},
        {6, 1, 2},
        {6, 0, 1}
    };
    
    // Chroma DC coeff_token, long codes (top byte below 16)
    public static final byte[][] chromaDcCoeffTokenLong = {
        {7, 3, 4}, {7, 3, 4}, {8, 2, 4}, {8, 1, 4},
        {7, 2, 3}, {7, 2, 3}, {7, 1, 3}, {7, 1, 3},
        {6, 0, 4}, {6, 0, 4}, {6, 0, 4}, {6, 0, 4},
        {6, 0, 3}, {6, 0, 3}, {6, 0, 3}, {6, 0, 3}
    };
    
    // coeff_token with fixed 6-bit codes, used when nC >= 8
    public static final byte[][] coeffTokenNcTable2 = {
        {6, 0, 1}, {6, 1, 1}, {-1, -1, -1}, {6, 0, 0},
        {6, 0, 2}, {6, 1, 2}, {6, 2, 2}, {-1, -1, -1},
        {6, 0, 3}, {6, 1, 3}, {6, 2, 3}, {6, 3, 3},
        {6, 0, 4}, {6, 1, 4}, {6, 2, 4}, {6, 3, 4},
        {6, 0, 5}, {6, 1, 5}, {6, 2, 5}, {6, 3, 5},
        {6, 0, 6}, {6, 1, 6}, {6, 2, 6}, {6, 3, 6},
        {6, 0, 7}, {6, 1, 7}, {6, 2, 7}, {6, 3, 7},
        {6, 0, 8}, {6, 1, 8}, {6, 2, 8}, {6, 3, 8},
        {6, 0, 9}, {6, 1, 9}, {6, 2, 9}, {6, 3, 9},
        {6, 0, 10}, {6, 1, 10}, {6, 2, 10}, {6, 3, 10},
        {6, 0, 11}, {6, 1, 11}, {6, 2, 11}, {6, 3, 11},
        {6, 0, 12}, {6, 1, 12}, {6, 2, 12}, {6, 3, 12},
        {6, 0, 13}, {6, 1, 13}, {6, 2, 13}, {6, 3, 13},
        {6, 0, 14}, {6, 1, 14}, {6, 2, 14}, {6, 3, 14},
        {6, 0, 15}, {6, 1, 15}, {6, 2, 15}, {6, 3, 15},
        {6, 0, 16}, {6, 1, 16}, {6, 2, 16}, {6, 3, 16}
    };
    
    // coeff_token tables used when 4 <= nC < 8, from shortest to longest codes
    public static final byte[][] coeffTokenNcTable3 = {
        {4, 3, 7}, {4, 3, 6}, {4, 3, 5}, {4, 3, 4},
        {4, 3, 3}, {4, 2, 2}, {4, 1, 1}, {4, 0, 0},
    };
    
    /**
     * Used by readCoeffTokenHigh when its 10-bit window is 256..511, indexed by (window >> 5) - 8,
     * which gives rows 0..7.
     */
    public static final byte[][] chromaDc420Tokens = {
        {5, 1, 5}, {5, 2, 5}, {5, 1, 4},
        {5, 2, 4}, {5, 1, 3}, {5, 3, 8},
        {5, 2, 3}, {5, 1, 2}
    };
    
    /**
     * Used by readCoeffTokenHigh for windows 128..255, indexed by (window >> 4) - 8.
     */
    public static final byte[][] coeffTokenNcTable4 = {
        {6, 0, 3}, {6, 2, 7}, {6, 1, 7}, {6, 0, 2},
        {6, 3, 9}, {6, 2, 6}, {6, 1, 6}, {6, 0, 1}
    };          
                
    /**
     * Used by readCoeffTokenHigh for windows 64..127, indexed by (window >> 3) - 8.
     */
    public static final byte[][] coeffTokenNcTable5 = {
        {7, 0, 7}, {7, 0, 6}, {7, 2, 9}, {7, 0, 5},
        {7, 3, 10}, {7, 2, 8}, {7, 1, 8}, {7, 0, 4}
    };
                
    /**
     * Used by readCoeffTokenHigh for windows 32..63, indexed by (window >> 2) - 8.
     */
    public static final byte[][] coeffTokenNcTable6 = {
        {8, 3, 12}, {8, 2, 11}, {8, 1, 10}, {8, 0, 9},
        {8, 3, 11}, {8, 2, 10}, {8, 1, 9}, {8, 0, 8}
    };
                
    /**
     * Used by readCoeffTokenHigh for windows 16..31, indexed by (window >> 1) - 8.
     */
    public static final byte[][] coeffTokenNcTable7 = {
        {9, 0, 12}, {9, 2, 13}, {9, 1, 12}, {9, 0, 11},
        {9, 3, 13}, {9, 2, 12}, {9, 1, 11}, {9, 0, 10}
    };
                
    /**
     * Used by readCoeffTokenHigh when the 10-bit window is below 16, so the window itself indexes
     * all 16 rows.
     */
    public static final byte[][] coeffTokenNcTable8 = {
        {-1, -1, -1}, {10, 0, 16}, {10, 3, 16}, {10, 2, 16}, {10, 1, 16},
        {10, 0, 15}, {10, 3, 15}, {10, 2, 15}, {10, 1, 15},
        {10, 0, 14}, {10, 3, 14}, {10, 2, 14}, {10, 1, 14},
        {10, 0, 13}, { 9, 1, 13}, { 9, 1, 13}
    };
    
    // coeff_token tables used when 2 <= nC < 4, from shortest to longest codes
    public static final byte[][] coeffTokenMidTable1 = {
        {4, 3, 4}, {4, 3, 3}, {3, 2, 2}, {3, 2, 2},
        {2, 1, 1}, {2, 1, 1}, {2, 1, 1}, {2, 1, 1},
        {2, 0, 0}, {2, 0, 0}, {2, 0, 0}, {2, 0, 0}
    };
    
    /**
     * Used by readCoeffTokenMid for 14-bit windows 1024..4095, indexed by (window >> 8) - 4, which
     * gives rows 0..11.
     */
    public static final byte[][] coeffTokenMidTable2 = {
        {6, 3, 7}, {6, 2, 4}, {6, 1, 4}, {6, 0, 2},
        {6, 3, 6}, {6, 2, 3}, {6, 1, 3}, {6, 0, 1},
        {5, 3, 5}, {5, 3, 5}, {5, 1, 2}, {5, 1, 2}
    };
    
    /**
     * Used by readCoeffTokenMid for windows 128..1023, indexed by (window >> 5) - 4, which gives
     * rows 0..27. A shorter code therefore fills several rows, because the low bits it does not
     * use vary across them.
     */
    public static final byte[][] coeffTokenMidTable3 = {
        {9, 3, 9}, {9, 2, 7}, {9, 1, 7}, {9, 0, 6},
        {8, 0, 5}, {8, 0, 5}, {8, 2, 6}, {8, 2, 6},
        {8, 1, 6}, {8, 1, 6}, {8, 0, 4}, {8, 0, 4},
        {7, 3, 8}, {7, 3, 8}, {7, 3, 8}, {7, 3, 8},
        {7, 2, 5}, {7, 2, 5}, {7, 2, 5}, {7, 2, 5},
        {7, 1, 5}, {7, 1, 5}, {7, 1, 5}, {7, 1, 5},
        {7, 0, 3}, {7, 0, 3}, {7, 0, 3}, {7, 0, 3}
    };
    
    /**
     * Used by readCoeffTokenMid for windows 64..127, indexed by (window >> 3) - 8.
     */
    public static final byte[][] coeffTokenMidTable4 = {
        {11, 3, 11}, {11, 2, 9}, {11, 1, 9}, {11, 0, 8},
        {11, 3, 10}, {11, 2, 8}, {11, 1, 8}, {11, 0, 7}
    };
    
    /**
     * Used by readCoeffTokenMid for windows 32..63, indexed by (window >> 2) - 8.
     */
    public static final byte[][] coeffTokenMidTable5 = {
        {12, 0, 11}, {12, 2, 11}, {12, 1, 11}, {12, 0, 10},
        {12, 3, 12}, {12, 2, 10}, {12, 1, 10}, {12, 0, 9}
    };
    
    /**
     * Used by readCoeffTokenMid for windows 16..31, indexed by (window >> 1) - 8.
     */
    public static final byte[][] coeffTokenMidTable6 = {
        {13, 3, 14}, {13, 2, 13}, {13, 1, 13}, {13, 0, 13},
        {13, 3, 13}, {13, 2, 12}, {13, 1, 12}, {13, 0, 12}
    };
    
    /**
     * Used by readCoeffTokenMid when the window is below 16, so the window indexes all 16 rows
     * directly.
     */
    public static final byte[][] coeffTokenMidTable7 = {
        {-1, -1, -1}, {-1, -1, -1}, {13, 3, 15}, {13, 3, 15},
        {14, 3, 16}, {14, 2, 16}, {14, 1, 16}, {14, 0, 16},
        {14, 1, 15}, {14, 0, 15}, {14, 2, 15}, {14, 1, 14},
        {13, 2, 14}, {13, 2, 14}, {13, 0, 14}, {13, 0, 14}
    };
    
    // coeff_token tables used when 0 <= nC < 2, from longest to shortest codes
    public static final byte[][] coeffTokenLowTable6 = {
        {-1, -1, -1}, {-1, -1, -1}, {15, 1, 13}, {15, 1, 13},
        {16, 0, 16}, {16, 2, 16}, {16, 1, 16}, {16, 0, 15},
        {16, 3, 16}, {16, 2, 15}, {16, 1, 15}, {16, 0, 14},
        {16, 3, 15}, {16, 2, 14}, {16, 1, 14}, {16, 0, 13},
        {15, 3, 14}, {15, 3, 14}, {15, 2, 13}, {15, 2, 13},
        {15, 1, 12}, {15, 1, 12}, {15, 0, 12}, {15, 0, 12},
        {15, 3, 13}, {15, 3, 13}, {15, 2, 12}, {15, 2, 12},
        {15, 1, 11}, {15, 1, 11}, {15, 0, 11}, {15, 0, 11},
        {14, 3, 12}, {14, 3, 12}, {14, 3, 12}, {14, 3, 12},
        {14, 2, 11}, {14, 2, 11}, {14, 2, 11}, {14, 2, 11},
        {14, 1, 10}, {14, 1, 10}, {14, 1, 10}, {14, 1, 10},
        {14, 0, 10}, {14, 0, 10}, {14, 0, 10}, {14, 0, 10},
        {14, 3, 11}, {14, 3, 11}, {14, 3, 11}, {14, 3, 11},
        {14, 2, 10}, {14, 2, 10}, {14, 2, 10}, {14, 2, 10},
        {14, 1, 9}, {14, 1, 9}, {14, 1, 9}, {14, 1, 9},
        {14, 0, 9}, {14, 0, 9}, {14, 0, 9}, {14, 0, 9}
    };
    
    /**
     * Used by readCoeffTokenLow for 16-bit windows 64..127, indexed by (window >> 3) - 8.
     */
    public static final byte[][] coeffTokenLowTable5 = {
        {13, 0, 8}, {13, 2, 9}, {13, 1, 8}, {13, 0, 7},
        {13, 3, 10}, {13, 2, 8}, {13, 1, 7}, {13, 0, 6}
    };
    
    /**
     * Used by readCoeffTokenLow for windows 128..1023, indexed by (window >> 5) - 4, which gives
     * rows 0..27.
     */
    public static final byte[][] coeffTokenLowTable4 = {
        {11, 3, 9}, {11, 2, 7}, {11, 1, 6}, {11, 0, 5},
        {10, 3, 8}, {10, 3, 8}, {10, 2, 6}, {10, 2, 6},
        {10, 1, 5}, {10, 1, 5}, {10, 0, 4}, {10, 0, 4},
        {9, 3, 7}, {9, 3, 7}, {9, 3, 7}, {9, 3, 7},
        {9, 2, 5}, {9, 2, 5}, {9, 2, 5}, {9, 2, 5},
        {9, 1, 4}, {9, 1, 4}, {9, 1, 4}, {9, 1, 4},
        {9, 0, 3}, {9, 0, 3}, {9, 0, 3}, {9, 0, 3}
    };
    
    /**
     * Used by readCoeffTokenLow for windows 1024..4095, indexed by (window >> 8) - 4, which gives
     * rows 0..11.
     */
    public static final byte[][] coeffTokenLowTable3 = {
        {8, 3, 6}, {8, 2, 4}, {8, 1, 3}, {8, 0, 2},
        {7, 3, 5}, {7, 3, 5}, {7, 2, 3}, {7, 2, 3},
        {6, 3, 4}, {6, 3, 4}, {6, 3, 4}, {6, 3, 4}
    };
    
    /**
     * Used by readCoeffTokenLow for windows 4096..8191, indexed by (window >> 10) - 4, which gives
     * rows 0..3.
     */
    public static final byte[][] coeffTokenLowTable2 = {
        {6, 1, 2}, {6, 0, 1}, {5, 3, 3}, {5, 3, 3}
    };
    
    /**
     * Used by readCoeffTokenLow for windows of 8192 and up. The index window >> 13 is then 1..7,
     * so row 0 is never read.
     */
    public static final byte[][] coeffTokenLowTable1 = {
        {-1, -1, -1}, {3, 2, 2}, {2, 1, 1}, {2, 1, 1},
        {1, 0, 0}, {1, 0, 0}, {1, 0, 0}, {1, 0, 0}
    };
     
    // level_prefix (count of leading zeros) looked up from 4-bit windows of the cache
    public static final byte levelPrefixLowTable[] = {-1, 3, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Used by readLevels when the first 1 of the 16-bit peek lies in its second nibble (peek
     * 256..4095), indexed by peek >> 8.
     */
    public static final byte levelPrefixMidTable[] = {-1, 7, 6, 6, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4};
    /**
     * Used by readLevels when the first 1 lies in the third nibble (peek 16..255), indexed by peek
     * >> 4.
     */
    public static final byte levelPrefixShortTable[] = {-1, 11, 10, 10, 9, 9, 9, 9, 8, 8, 8, 8, 8, 8, 8, 8};
    /**
     * Used by readLevels for peek 0..15. Entry 0 is read only when all 16 peeked bits are zero.
     */
    public static final byte levelPrefixSmallTable[] = {-1, 15, 14, 14, 13, 13, 13, 13, 12, 12, 12, 12, 12, 12, 12, 12};
    
    // run_before by zerosLeft (1..6, then > 6) and the top 3 bits: {value, code length}
    public static final byte runBeforeTable[][][] ={                                                             
        {{1, 1}, {1, 1}, {1, 1}, {1, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}},
        {{2, 2}, {2, 2}, {1, 2}, {1, 2}, {0, 1}, {0, 1}, {0, 1}, {0, 1}},
        {{3, 2}, {3, 2}, {2, 2}, {2, 2}, {1, 2}, {1, 2}, {0, 2}, {0, 2}},
        {{4, 3}, {3, 3}, {2, 2}, {2, 2}, {1, 2}, {1, 2}, {0, 2}, {0, 2}},
        {{5, 3}, {4, 3}, {3, 3}, {2, 3}, {1, 2}, {1, 2}, {0, 2}, {0, 2}},
        {{1, 3}, {2, 3}, {4, 3}, {3, 3}, {6, 3}, {5, 3}, {0, 2}, {0, 2}},
        {{-1, -1}, {6, 3}, {5, 3}, {4, 3}, {3, 3}, {2, 3}, {1, 3}, {0, 3}}
    };
    
    // run_before values for zerosLeft > 6 when the code starts with 000
    public static final byte runBeforeLongTable[] = {-1, 10, 9, 9, 8, 8, 8, 8, 7, 7, 7, 7, 7, 7, 7, 7};
    
    // run_before values for zerosLeft > 6 when the code starts with 0000000
    public static final byte runBeforeLongerTable[] = {-1, 14, 13, 13, 12, 12, 12, 12, 11, 11, 11, 11, 11, 11, 11, 11};
    
    // Chroma DC total_zeros by total coefficients and the top 3 bits: {value, code length}
    public static final byte chromaDcTotalZerosTable[][][] ={                                          
        {{3, 3}, {2, 3}, {1, 2}, {1, 2}, {0, 1}, {0, 1}, {0, 1}, {0, 1}},
        {{2, 2}, {2, 2}, {1, 2}, {1, 2}, {0, 1}, {0, 1}, {0, 1}, {0, 1}},
        {{1, 1}, {1, 1}, {1, 1}, {1, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}}
    };
    
    // Clamps x into [low, high]
    public final int clip3(int low, int high, int x)  { return x < low ? low : (x > high ? high : x); }

    /**
     * Entry point for a slice header. It passes on the 1 or 0 that parseHeaderFields returns.
     */
    public final int decodeSliceHeader(final DecoderContext ctx) {
        return this.parseHeaderFields(ctx);
    }

    /**
     * Reads the header fields in strict bitstream order and stores type, structure flag, picture
     * order values, weightMode, scaleFactor and qp in ctx. It returns 1, or 0 for a type it does
     * not accept. Every read advances the shared reader, so dropping or reordering any read shifts
     * all later fields.
     */
    public final int parseHeaderFields(final DecoderContext ctx) {
        final BitReader bitr = ctx.reader;
        // The type is saved before it is overwritten, because the weightMode decision below needs
        // it.
        final int previousPicType = ctx.pictureType;
        
        bitr.readBit();
        ctx.pictureType = bitr.readUe();
        // Coded values 5..9 fold onto 0..4, so a coded 7 becomes 2.
        if (ctx.pictureType > 4) ctx.pictureType -= 5;
        // Only types 0, 1 and 2 continue. Any other type logs an error and returns 0, with the
        // reader left part-way through the header.
        if (ctx.pictureType != 1 && ctx.pictureType != 0 && ctx.pictureType != 2) {
            Logger.error("Unsupported value in Picture Type");
            return 0;
        } 
        bitr.readBit();
        // The 11-bit read is on the left of the && and so always happens, which keeps the bit
        // position right for every type. The flag is true only when those bits are all zero and
        // the type is 2.
        final boolean isFrame = ((bitr.readBits( 11) == 0) && ctx.pictureType == 2);
        ctx.structureFlag  = 0;
        // The gating bit is read only for interlaced contexts, because of the short-circuit. The
        // structure flag is read only when that bit is set and otherwise stays 0.
        if (ctx.interlaced  && bitr.readBit() != 0)  ctx.structureFlag  = bitr.readBit();
        if (isFrame)  bitr.readBit();
        // The picture order value is the 14-bit field halved with integer division, so a raw 10
        // gives 5.
        ctx.pocValue  = bitr.readBits( 14) / 2;
        // prevPoc and pocDiff advance only for type 0 pictures and for type 2 pictures with
        // structure flag 0. Type 1 pictures leave them as they are, so the scale factor below is
        // measured against the last picture that did advance them.
        if ((ctx.structureFlag == 0 && ctx.pictureType == 2) || (ctx.pictureType == 0)) {
            ctx.pocDiff = ctx.pocValue - ctx.prevPoc;
            ctx.prevPoc = ctx.pocValue;
        }
   
        // Type 2 pictures overwrite the difference just computed with 1. A later type 1 picture
        // that follows a type 2 picture therefore divides by 1.
        if (ctx.pictureType == 2)    ctx.pocDiff  = 1;
        ctx.weightMode  = 0;
        // weightMode becomes 2 only when an interlaced stream goes from a type 2 picture to a type
        // 0 picture. Every other combination leaves it at 0.
        if (ctx.interlaced  && previousPicType == 2 ) {
            if (ctx.pictureType == 0)  ctx.weightMode  = 2;
        }

        
        if (ctx.pictureType == 1 )  {
            bitr.readBit();
            // m is 16384 divided by pocDiff, rounded by first adding half of |pocDiff|. For
            // example, pocDiff 4 gives (16384 + 2) / 4 = 4096.
            final int m =  (16384 + Math.abs(ctx.pocDiff / 2)) / ctx.pocDiff;
            // The distance of this picture from prevPoc - pocDiff is multiplied by m, rounded with
            // +32, shifted right by 6 and clipped to [-1024, 1023]. With m 4096 and a distance of
            // 2 this gives (8192 + 32) >> 6 = 128. scaleDirectMotion later divides by 256.
            ctx.scaleFactor  = clip3(-1024, 1023, ((ctx.pocValue - (ctx.prevPoc - ctx.pocDiff)) * m + 32) >> 6);
        }
        
        // These single-bit reads depend only on the type and store nothing. They still have to be
        // consumed so that qp is read from the right bits.
        if ((ctx.pictureType == 0) || (ctx.pictureType == 1))
            bitr.readBit();
        if (ctx.pictureType != 2)
            bitr.readBit();
        if (ctx.pictureType == 1)
            bitr.readBit();
        if (ctx.pictureType != 1) {
            // The same 11-bit flag decides whether two bits are skipped here or one.
            if (isFrame) {
                bitr.readBit();
                bitr.readBit();
            }
            else
                bitr.readBit();
        }
        
        // qp is the signed value plus 26, so a coded -3 gives 23. parseMacroblock later adds
        // per-macroblock deltas to it.
        ctx.qp = bitr.readSe() + 26;
        
        return 1;
    }
    
    /**
     * Entry point for each macroblock. It returns the code from parseMacroblock unchanged.
     */
    public final int decodeMacroblock(final DecoderContext ctx, short[][][] coeffs) {
        return this.parseMacroblock(ctx, coeffs);
    }

    //Reading coefficients from NAL
    public final int parseMacroblock(final DecoderContext ctx, short[][][] coeffs) {    
        // Returns -1 on any failure, 0 for a macroblock that isPSkip accepts, and 1 otherwise. The
        // cbp and the coded-block mask are reset first, so a macroblock that returns early reports
        // neither.
        final MacroblockInfo cur = ctx.macroblocks[ctx.macroblockIndex];
        final BitReader bitr = ctx.reader;
        ctx.cbp = 0;
        cur.codedBlockMask = 0;
        // Type 2 pictures code every macroblock type directly and have no skip run.
        if ( ctx.pictureType == 2) {
            cur.type =  (short)bitr.readUe();    
        } else {
            // A skipRun of -1 means a new run length must be read, and the run counts down by one
            // per macroblock. With a run of 2, the next two macroblocks get type 0 and leave
            // skipRun at 1 and then 0. The third reads its own type and leaves -1, and the fourth
            // reads a new run.
            if (ctx.skipRun == -1)  ctx.skipRun = bitr.readUe(); // skip run
            if (ctx.skipRun == 0) {
                cur.type =  (short)bitr.readUe();
                // In type 0 pictures coded types move up by one, so type 0 stays free for skipped
                // macroblocks.
                if (ctx.pictureType == 0) cur.type++;
                ctx.skipRun--;
            } else {
                ctx.skipRun--;
                //set as type 0
                cur.type = 0;
            }
        }
        if (!BitReader.readSkipInfo(ctx)) {
            return -1;
        }

        // Type 9 reads no motion. Every other type, type 0 included, reads or derives motion.
        if ( cur.type != 9) {
            if (readMotion(ctx) == 0) {
                return -1;
            }
        }

        // Bit 8 of flags chooses readTransformSize instead of the intra mode pass. Only one of the
        // two runs.
        if (((ctx.flags) & 8) != 0) {
            if (readTransformSize(ctx) == 0) {
                return -1;
            }
        } else {
            if (parseIntraPredModes(ctx) == 0) {
                return -1;
            }
        }
        
        // In pictures other than type 2, skipRun is still 0 or more after the decrement only when
        // this macroblock came from a skip run. Such a macroblock that also passes isBDirect
        // returns 1 with no cbp or residual read.
        if ( PermutationTables.isBDirect(ctx, cur) && ctx.skipRun >= 0) {
            return 1;
        }
        if ( PermutationTables.isPSkip(ctx, cur)) {
            return 0;
        }
        
        // Table selector 0 is used for intra macroblocks and 1 for all others. A result of -1
        // marks an unreadable code and is rejected just below.
        ctx.cbp = bitr.readCbp(PermutationTables.isIntra(cur) ? 0:1);
        if (ctx.cbp != 0)   {
            if (ctx.cbp == -1) {
                Logger.error("ERROR cbp error!");
                return -1;
            }
            // The qp delta is coded only when some block has coefficients, so a cbp of 0 leaves qp
            // unchanged for the next macroblock.
            ctx.qp += bitr.readSe();
            // Dequantisation is recomputed from the updated qp before any residual is read. A 0
            // result is reported as a qp error.
            if (VideoDecoder.computeDequant(ctx) == 0) {
                Logger.error("ERROR qp error!");
                return -1;
            }
            
            // Clear (optimized with arraycopy instead of loops)
            for (int d1 = 0; d1 < 6; d1++)
                for (int d0 = 0; d0 < 4; d0++)
                    System.arraycopy(MathUtil.scratch, 0, coeffs[d1][d0], 0, 16);
      
            // coeffs is cleared only on this path, so callers must ignore it when cbp is 0.
            // Entries [0..3][0..3] hold the luma blocks by row and column, and [4] and [5] hold
            // the four blocks of each chroma component.
            if (parseResidual(ctx, coeffs) == 0) {
                Logger.error("ERROR!!! H264_readCoeffsFromNAL error!\n");
                return -1;
            }
        }
        return 1;
    } 

    //Read motion info
    public final int readMotion(final DecoderContext ctx) {
        // Motion for type 0 macroblocks is not read from the bitstream here. In type 1 pictures it
        // is scaled from the co-located vector, and in other pictures it is predicted from the
        // neighbours.
        if ( ctx.macroblocks[ctx.macroblockIndex].type == 0) {
            if ( ctx.pictureType == 1) {
                scaleDirectMotion(ctx);
            } else {
                predictSkipMotion(ctx);
            }
        } else {
            // Returns 0 on failure, so parseMacroblock can stop with -1.
            if (BitReader.readMotionInfo(ctx) == 0) {
                Logger.error("ERROR! Jm_90_H264_readMotionInfoFromNAL");
                return 0;
            }
        }
        return 1;
    }

    // Scales the co-located motion vector into forward and backward vectors
    public final void scaleDirectMotion(final DecoderContext ctx) {
        // k is the scaleFactor from parseHeaderFields. A k of 256 would give mvX the co-located
        // vector unchanged and make mvY zero.
        final int _k = ctx.scaleFactor;
        // This is the index of the x component in the vector arrays, which hold two shorts per
        // macroblock. With width 352 there are 22 macroblocks per row, so row 1, column 3 gives
        // (22 + 3) * 2 = 50.
        final int index2 = (ctx.mbRow * (ctx.width >> 4) + ctx.mbCol) << 1;
        final short par1 = ctx.frame.motionVectors[index2 + 0];
        final short par2 = ctx.frame.motionVectors[index2 + 1];

        // mvX receives the co-located vector times k/256 and mvY receives it times (k - 256)/256,
        // each rounded with +128 before the arithmetic shift. With k 128 and a component of 10,
        // (1280 + 128) >> 8 = 5, and (-1280 + 128) >> 8 = -5 because the shift floors -4.5.
        ctx.mvX[index2 + 0] = (short)(_k * par1 + 128 >> 8);
        ctx.mvX[index2 + 1] = (short)(_k * par2 + 128 >> 8);
        ctx.mvY[index2 + 0] = (short)((_k - 256) * par1 + 128 >> 8);
        ctx.mvY[index2 + 1] = (short)((_k - 256) * par2 + 128 >> 8);
        
        // index2 >> 1 converts back to the plain macroblock index.
        ctx.mbTypes[index2 >> 1] = ctx.mbSkip[index2 >> 1] = 0;
    }

    /**
     * Calls readMotionPredictors only when both the upper and left neighbours exist and each has a
     * nonzero flag or vector; otherwise the vector is left as it is. The macroblock's blockFlags
     * entry is cleared in every case.
     */
    public final void predictSkipMotion(final DecoderContext ctx) {
        final int x = ctx.mbCol;
        final int y = ctx.mbRow;
        // nbX is the number of macroblocks per row. nxy indexes the per-macroblock arrays and nx2y
        // the two-short vector arrays, so the upper vector starts at nx2y - 2 * nbX and the left
        // vector at nx2y - 2. With nbX 22 at column 3, row 2 this gives nxy 47, nx2y 94, the upper
        // vector at 50 and the left vector at 92.
        final int nbX = ctx.width >> 4;
        final int nxy = y * nbX + x;
        final int nx2y = nxy << 1;
        final boolean availUpBlock = y > 0;
        final boolean availLeftBlock = x > 0;
        
        // A missing neighbour counts as motionless
        final boolean upMotionless = !availUpBlock || ((ctx.frame.blockFlags[nxy - nbX] == 0 ) && (ctx.frame.motionVectors[nx2y - (nbX << 1)] == 0) && (ctx.frame.motionVectors[nx2y + 1 - (nbX << 1)] == 0));
        // The availability test short-circuits. Row 0 therefore never reads a negative index, and
        // column 0 never reads the last macroblock of the previous row.
        final boolean leftMotionless = !availLeftBlock || ((ctx.frame.blockFlags[nxy - 1] == 0 ) && (ctx.frame.motionVectors[nx2y - 2] == 0) && (ctx.frame.motionVectors[nx2y + 1 - 2] == 0));
        
        if (!upMotionless && !leftMotionless) {
            BitReader.readMotionPredictors(ctx.frame.blockFlags, nxy, ctx.frame.motionVectors, nx2y, x, y, nbX);
        }
        ctx.frame.blockFlags[nxy] = 0;
    }

    public final int readTransformSize(final DecoderContext ctx) {
        return 0;
    }

    //calc luma blocks predict mode
    public final int parseIntraPredModes(final DecoderContext ctx) {
        // 8-wide layout: top neighbours at 4..7, left neighbours at 11, 19, 27, 35, current blocks from 12
        final byte mode[] = new byte[40];

        final MacroblockInfo cur = ctx.macroblocks[ctx.macroblockIndex];
        // ctx.totalCoeff is used here to store one intra prediction mode per 4x4 block, and v is
        // the number of blocks in a picture row. index is the macroblock's top-left block, since
        // mbX >> 2 and mbY >> 2 give block coordinates. With width 64, v is 16, and mbX 16, mbY 32
        // give index 8 * 16 + 4 = 132.
        final int v = ctx.width >> 2;
        final int index = ((ctx.mbY >> 2) * v) + (ctx.mbX >> 2);
        
        // Fill neighbor prediction modes
        if ( cur.type == 9) {
            // Without a row above, the four top slots get -1, which readIntraModeBits turns into a
            // prediction of 2.
            if (ctx.mbY > 0) {

                // The bottom row of the macroblock above is one block row up, at index - v to
                // index - v + 3.
                mode[4] = ctx.totalCoeff[index - v];
                mode[5] = ctx.totalCoeff[index - v + 1];
                mode[7] = ctx.totalCoeff[index - v + 3];
                mode[6] = ctx.totalCoeff[index - v + 2];
            } else {
                mode[4] = mode[5] = mode[7] = mode[6] = -1;
            }
            
            if (ctx.mbX > 0) {
                // The left neighbours are the rightmost blocks of the macroblock to the left, one
                // per block row, v apart.
                mode[11] = ctx.totalCoeff[index - 1];
                mode[19] = ctx.totalCoeff[index - 1 + v];
                mode[27] = ctx.totalCoeff[index - 1 + v + v];
                mode[35] = ctx.totalCoeff[index - 1 + v + v + v];
            } else {
                mode[11] = mode[19] = mode[27] = mode[35] = -1;
            }
            readIntraModeBits(ctx.reader, mode);
            // Only the 16 current slots are written back, in raster order, so later macroblocks
            // read them as their neighbours.
            ctx.totalCoeff[index] = mode[12];
            ctx.totalCoeff[index + 0 + 1] = mode[13];
            ctx.totalCoeff[index + 0 + 2] = mode[14];
            ctx.totalCoeff[index + 0 + 3] = mode[15];
            
            ctx.totalCoeff[index + v + 0] = mode[20];
            ctx.totalCoeff[index + v + 1] = mode[21];
            ctx.totalCoeff[index + v + 2] = mode[22];
            ctx.totalCoeff[index + v + 3] = mode[23];
            
            ctx.totalCoeff[index + v + v + 0] = mode[28];
            ctx.totalCoeff[index + v + v + 1] = mode[29];
            ctx.totalCoeff[index + v + v + 2] = mode[30];
            ctx.totalCoeff[index + v + v + 3] = mode[31];
            
            ctx.totalCoeff[index + v + v + v + 0] = mode[36];
            ctx.totalCoeff[index + v + v + v + 1] = mode[37];
            ctx.totalCoeff[index + v + v + v + 2] = mode[38];
            ctx.totalCoeff[index + v + v + v + 3] = mode[39];
        } else {
            // Other macroblock types fill all 16 blocks with mode 2, the same value an unavailable
            // neighbour predicts.
            final byte[] src = new byte[] {2, 2, 2, 2};
            System.arraycopy(src, 0, ctx.totalCoeff, index, 4);
            System.arraycopy(src, 0, ctx.totalCoeff, index + v, 4);
            System.arraycopy(src, 0, ctx.totalCoeff, index + v + v, 4);
            System.arraycopy(src, 0, ctx.totalCoeff, index + v + v + v, 4);
        }
        return 1;
    }

    /**
     * Reads 16 intra modes into slots 12..39 of modes. It works on local copies of the reader's
     * cache and bitCount, advances bitr.pos directly, and stores the cache and count back at the
     * end.
     */
    public final void readIntraModeBits(final BitReader bitr, final byte modes[]) {
        // block offsets in decoding order, relative to the first current block at 12
        final byte[] order = {0, 1, 8, 9, 2, 3, 10, 11, 16, 17, 24, 25, 18, 19, 26, 27};
        int cache = bitr.cache;
        int bitCount = bitr.bitCount;
      
        //read bits for each block
        for (int d = 0; d < 16; d++) {
            // order visits the blocks one 8x8 quadrant at a time, two blocks per row. pos - 8 is
            // the block above and pos - 1 the block to the left in the 8-wide grid, so d = 2 gives
            // pos 20 with 12 above and 19 to the left.
            final int pos = order[d] + 12;
            //prediction from the top and left neighbours
            int curMode = Math.min(modes[pos - 8], modes[pos - 1]);

            // A missing neighbour holds -1, which makes the minimum negative, so the prediction
            // falls back to 2.
            if (curMode < 0)
                curMode = 2;
            // A leading 1 bit selects the predicted mode and costs one bit.
            if (cache >> 31 != 0) {
                modes[pos] = (byte)curMode;
                bitCount--;
                cache <<= 1;
            }
            else {
                // Otherwise four bits are taken. The top bit is 0, so the signed shift yields
                // 0..7, and values at or above the prediction are raised by one to skip over it.
                // With prediction 3, the bits 0010 give 2 and 0101 give 6.
                final int rem = cache >> 28;
                modes[pos] = (byte)(rem + (rem >= curMode ? 1 : 0));
                bitCount -= 4;
                cache <<= 4;
            }
            // Each block uses at most 4 bits, so one byte per step keeps more than 24 bits
            // available.
            if (bitCount <= 24) {
                cache |= (bitr.data[bitr.start + bitr.pos++] & 0xFF) << 24 - bitCount;
                bitCount += 8;
            }
        }
        // One more bit after the 16 modes is consumed before the state is stored back.
        final int shifted = cache << 1;
        bitCount--;
        bitr.bitCount = bitCount;
        bitr.cache = shifted;
    }

    /**
     * Decodes the luma, chroma DC and chroma AC residuals in that order into coeffs. It returns 0
     * as soon as any block fails, and 1 otherwise.
     */
    public final int parseResidual(final DecoderContext ctx, short[][][] coeffs) {
        final int curCbp = ctx.cbp;
        final int[] remainingCoeffs = new int[1];
        
        // Decode luma blocks flagged in the low cbp bits
        if ((curCbp & 0x0F) != 0 && (ctx.flags & 8) == 0 && (parseLumaBlocks(ctx, coeffs) == 0)) {
            return 0;
        }


        // Decode chroma DC blocks
        if (curCbp > 15) {
            // Any cbp of 16 or more codes chroma DC for both components, into coeffs[4] and
            // coeffs[5].
            for (int i = 0; i < 2; i++) {
                if (readChromaDcBlock(ctx, coeffs[i + 4]) == 0) {
                    return 0;
                }
            }
        }

        // A cbp of 32 or more adds the AC blocks. They are read with a limit of 15 coefficients,
        // which leaves scan position 0 to the DC pass.
        if (curCbp > 31) {
            // Decode chroma AC blocks
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 4; j++) {
                    // Each chroma AC block takes its nC from neighbour counts already in
                    // blockFlagsB. Its own count is stored right after it is read, so the next
                    // block can use it.
                    if (readResidualBlock(ctx, 15, predictTotalCoeffChroma(ctx, 4 + i, j), coeffs[i + 4][j], remainingCoeffs) == 0)
                        return 0;
                    // blockFlagsB keeps 24 entries per macroblock column, 16 luma followed by 8
                    // chroma. mbX 32, component 1, block 2 gives 2 * 24 + 20 + 2 = 70.
                    ctx.blockFlagsB[(ctx.mbX >> 4) * 24 + (4 + i) * 4 + j] = (byte)remainingCoeffs[0];
                }
            }
            return 1;
        }
        return 1;
    }
    
    // Read total_zeros VLC for chroma DC
    public final int readChromaDcTotalZeros(final BitReader bitr, int nTC) {
        // The top three bits select the column, and nTC (1..3 when called from readChromaDcBlock)
        // selects the row.
        int i = bitr.cache >>> 29;
        final byte totalZeros = chromaDcTotalZerosTable[nTC - 1][i][0];
        final byte lvL = chromaDcTotalZerosTable[nTC - 1][i][1];
        // Only the matched code's length is consumed. The loop then refills whole bytes until more
        // than 24 bits are held.
        bitr.cache <<= lvL;
        bitr.bitCount -= lvL;
        while (bitr.bitCount <= 24) {
            bitr.cache |= (bitr.data[bitr.start + bitr.pos] & 0xFF) << 24 - bitr.bitCount;
            bitr.pos++;
            bitr.bitCount += 8;
        }
        return totalZeros;
    }                

    // Read run_before for the given number of zeros left
    public final int readRunBefore(final BitReader bitr, int nTC) {
        // nTC is the number of zeros still to place. For 1..6 every code fits in three bits, so a
        // single lookup on the top three bits decides both the value and the length.
        final int index = bitr.cache >>> 29;
        byte lvlCode;
        int nBits;
        if (nTC <= 6) {
            lvlCode = runBeforeTable[nTC - 1][index][0];
            nBits = runBeforeTable[nTC - 1][index][1];
        } else {
            // For more than 6 zeros, a nonzero top three bits is already a complete 3-bit code.
            nBits = 3;
            if (index > 0) {
                lvlCode = runBeforeTable[6][index][0];
            } else {        //longer codes
                // After a 000 prefix the terminating 1 is further on. The next four bits are
                // checked first, and if they are zero, the four bits after the first seven are
                // checked.
                int s = bitr.cache << 3 >>> 28;
                if (s > 0)
                    lvlCode = runBeforeLongTable[s];  
                else {
                    int ls = bitr.cache << 7 >>> 28;
                    lvlCode = runBeforeLongerTable[ls];
                }
                // The length follows from the value: each value above 6 adds one bit to the 3-bit
                // base. Value 7 takes 4 bits and value 10 takes 7.
                nBits = 3 + (lvlCode - 6);
            }
        }
        bitr.cache <<= nBits;
        bitr.bitCount -= nBits;
        while (bitr.bitCount <= 24) {
            bitr.cache |= (bitr.data[bitr.start + bitr.pos] & 0xFF) << 24 - bitr.bitCount;
            bitr.pos++;
            bitr.bitCount += 8;
        }
        return lvlCode;
    }
    
    // Read total_zeros index and decode
    public final int readTotalZerosIndex(final BitReader bitr, int[] totalCoeffLevels) {
        // Builds the code lengths (tcl) and code values (tz) for every total-coefficient count on
        // each call, then decodes total_zeros with one row of each.
        final byte tcl[][] = new byte[15][];
        
        tcl[0] = new byte[] {1, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 9};
        tcl[1] = new byte[] {3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 6, 6, 6, 6, 0};
        {
            final byte dst[] = new byte[16];            
            dst[0] = 4;
            dst[1] = 3;
            dst[2] = 3;
            dst[3] = 3;
            dst[4] = 4;
            dst[5] = 4;
            dst[6] = 3;
            dst[7] = 3;
            dst[8] = 4;
            dst[9] = 5;
            dst[10] = 5;
            dst[11] = 6;
            dst[12] = 5;
            dst[13] = 6;
            tcl[2] = dst;
        }
        
        {
            final byte dst[] = new byte[16];
            
            dst[0] = 5;
            dst[1] = 3;
            dst[2] = 4;
            dst[3] = 4;
            dst[4] = 3;
            dst[5] = 3;
            dst[6] = 3;
            dst[7] = 4;
            dst[8] = 3;
            dst[9] = 4;
            dst[10] = 5;
            dst[11] = 5;
            dst[12] = 5;
            tcl[3] = dst;
        }
        
        {
            final byte dst[] = new byte[16];
            
            dst[0] = 4;
            dst[1] = 4;
            dst[2] = 4;
            dst[3] = 3;
            dst[4] = 3;
            dst[5] = 3;
            dst[6] = 3;
            dst[7] = 3;
            dst[8] = 4;
            dst[9] = 5;
            dst[10] = 4;
            dst[11] = 5;
            tcl[4] = dst;
        }
        
        {
            final byte dst[] = new byte[16];
            
            dst[0] = 6;
            dst[1] = 5;
            dst[2] = 3;
            dst[3] = 3;
            dst[4] = 3;
            dst[5] = 3;
            dst[6] = 3;
            dst[7] = 3;
            dst[8] = 4;
            dst[9] = 3;
            dst[10] = 6;
            tcl[5] = dst;
        }
        
        {
            final byte dst[] = new byte[16];
            
            dst[0] = 6;
            dst[1] = 5;
            dst[2] = 3;
            dst[3] = 3;
            dst[4] = 3;
            dst[5] = 2;
            dst[6] = 3;
            dst[7] = 4;
            dst[8] = 3;
            dst[9] = 6;
            tcl[6] = dst;
        }
        
        {
            final byte dst[] = new byte[16];
            
            dst[0] = 6;
            dst[1] = 4;
            dst[2] = 5;
            dst[3] = 3;
            dst[4] = 2;
            dst[5] = 2;
            dst[6] = 3;
            dst[7] = 3;
            dst[8] = 6;
            tcl[7] = dst;
        }
        
        {
            final byte dst[] = new byte[16];
            
            dst[0] = 6;
            dst[1] = 6;
            dst[2] = 4;
            dst[3] = 2;
            dst[4] = 2;
            dst[5] = 3;
            dst[6] = 2;
            dst[7] = 5;
            tcl[8] = dst;
        }
        
        {
            final byte dst[] = new byte[16];
            
            dst[0] = 5;
            dst[1] = 5;
            dst[2] = 3;
            dst[3] = 2;
            dst[4] = 2;
            dst[5] = 2;
            dst[6] = 4;
            tcl[9] = dst;
        }
        
        {
            final byte dst[] = new byte[16];
            
            dst[0] = 4;
            dst[1] = 4;
            dst[2] = 3;
            dst[3] = 3;
            dst[4] = 1;
            dst[5] = 3;
            tcl[10] = dst;
        }
        
        {
            final byte dst[] = new byte[16];
            
            dst[0] = 4;
            dst[1] = 4;
            dst[2] = 2;
            dst[3] = 1;
            dst[4] = 3;
            tcl[11] = dst;
        }
        
        {
            final byte dst[] = new byte[16];
            
            dst[0] = 3;
            dst[1] = 3;
            dst[2] = 1;
            dst[3] = 2;
            tcl[12] = dst;
        }
        
        {
            final byte dst[] = new byte[16];
            
            dst[0] = 2;
            dst[1] = 2;
            dst[2] = 1;
            tcl[13] = dst;
        }
        {
            final byte dst[] = new byte[16];
            
            dst[0] = 1;
            dst[1] = 1;
            tcl[14] = dst;
        }
        final byte[][] totalZeros = tcl;
        
        
        final byte tz[][] = new byte[15][];
        {
            final byte dst[] = new byte[16];
            
            dst[0] = 1;
            dst[1] = 3;
            dst[2] = 2;
            dst[3] = 3;
            dst[4] = 2;
            dst[5] = 3;
            dst[6] = 2;
            dst[7] = 3;
            dst[8] = 2;
            dst[9] = 3;
            dst[10] = 2;
            dst[11] = 3;
            dst[12] = 2;
            dst[13] = 3;
            dst[14] = 2;
            dst[15] = 1;
            tz[0] = dst;
        }
        
        {
            final byte dst[] = new byte[16];
            dst[0] = 7;
            dst[1] = 6;
            dst[2] = 5;
            dst[3] = 4;
            dst[4] = 3;
            dst[5] = 5;
            dst[6] = 4;
            dst[7] = 3;
            dst[8] = 2;
            dst[9] = 3;
            dst[10] = 2;
            dst[11] = 3;
            dst[12] = 2;
            dst[13] = 1;
            tz[1] = dst;
        }
        
        
        {
            final byte dst[] = new byte[16];            
            dst[0] = 5;
            dst[1] = 7;
            dst[2] = 6;
            dst[3] = 5;
            dst[4] = 4;
            dst[5] = 3;
            dst[6] = 4;
            dst[7] = 3;
            dst[8] = 2;
            dst[9] = 3;
            dst[10] = 2;
            dst[11] = 1;
            dst[12] = 1;
            tz[2] = dst;
        }
        
        
        {
            final byte dst[] = new byte[16];            
            dst[0] = 3;
            dst[1] = 7;
            dst[2] = 5;
            dst[3] = 4;
            dst[4] = 6;
            dst[5] = 5;
            dst[6] = 4;
            dst[7] = 3;
            dst[8] = 3;
            dst[9] = 2;
            dst[10] = 2;
            dst[11] = 1;
            tz[3] = dst;
        }
        
        {
            final byte dst[] = new byte[16];            
            dst[0] = 5;
            dst[1] = 4;
            dst[2] = 3;
            dst[3] = 7;
            dst[4] = 6;
            dst[5] = 5;
            dst[6] = 4;
            dst[7] = 3;
            dst[8] = 2;
            dst[9] = 1;
            dst[10] = 1;
            tz[4] = dst;
        }
        
        {
            final byte dst[] = new byte[16];            
            dst[0] = 1;
            dst[1] = 1;
            dst[2] = 7;
            dst[3] = 6;
            dst[4] = 5;
            dst[5] = 4;
            dst[6] = 3;
            dst[7] = 2;
            dst[8] = 1;
            dst[9] = 1;
            tz[5] = dst;
        }
        
        {
            final byte dst[] = new byte[16];            
            dst[0] = 1;
            dst[1] = 1;
            dst[2] = 5;
            dst[3] = 4;
            dst[4] = 3;
            dst[5] = 3;
            dst[6] = 2;
            dst[7] = 1;
            dst[8] = 1;
            tz[6] = dst;
        }
        
        {
            final byte dst[] = new byte[16];            
            dst[0] = 1;
            dst[1] = 1;
            dst[2] = 1;
            dst[3] = 3;
            dst[4] = 3;
            dst[5] = 2;
            dst[6] = 2;
            dst[7] = 1;
            tz[7] = dst;
        }
        
        {
            final byte dst[] = new byte[16];           
            dst[0] = 1;
            dst[2] = 1;
            dst[3] = 3;
            dst[4] = 2;
            dst[5] = 1;
            dst[6] = 1;
            dst[7] = 1;
            tz[8] = dst;
        }
        
        {
            final byte dst[] = new byte[16];            
            dst[0] = 1;
            dst[2] = 1;
            dst[3] = 3;
            dst[4] = 2;
            dst[5] = 1;
            dst[6] = 1;
            tz[9] = dst;
        }
        
        {
            final byte dst[] = new byte[16];            
            dst[1] = 1;
            dst[2] = 1;
            dst[3] = 2;
            dst[4] = 1;
            dst[5] = 3;
            tz[10] = dst;
        }
        
        {
            final byte dst[] = new byte[16];            
            dst[1] = 1;
            dst[2] = 1;
            dst[3] = 1;
            dst[4] = 1;
            tz[11] = dst;
        }
        
        {
            final byte dst[] = new byte[16];            
            dst[1] = 1;
            dst[2] = 1;
            dst[3] = 1;
            tz[12] = dst;
        }
        
        {
            final byte dst[] = new byte[16];            
            dst[1] = 1;
            dst[2] = 1;
            tz[13] = dst;
        }
        {
            final byte dst[] = new byte[16];            
            dst[1] = 1;
            tz[14] = dst;
        }
        final byte[][] totalZerosTable = tz;
        
        
        // k is the total coefficient count minus one. A total of 3 selects row 2 and 16 - 2 = 14
        // candidates, which is exactly the number of entries set in that row. Callers pass totals
        // of 1..15, and the returned index is the total_zeros value.
        final int k = totalCoeffLevels[0] - 1;
        return readVlcWithTable(bitr, totalZeros[k], totalZerosTable[k], 16 - k);
    }
    
    // Matches the cache against n codes given as lengths and values, returns the matching index
    public final int readVlcWithTable(final BitReader bitr, byte[] tab1, byte[] tab2, int n)
    {
        // Candidates are tried in order, and the first whose top len bits equal its value wins.
        // With one coefficient, a leading 1 bit matches entry 0 (length 1, value 1), so the result
        // is 0 and one bit is consumed.
        byte len = 0;
        final int t = bitr.cache;
        int bs;
        // n must not reach an unfilled entry. A zero length would make the shift distance 32,
        // which Java reduces to 0, so the whole cache would be compared.
        for (bs = 0; bs < n; ++bs) {
            len = tab1[bs];
            if (t >>> 32 - len == tab2[bs]) {
                break;
            }
        }
        
        // If nothing matches, bs ends at n and the last candidate's length is consumed anyway.
        bitr.cache <<= len;
        bitr.bitCount -= len;
        
        while (bitr.bitCount <= 24) {
            bitr.cache |= (bitr.data[bitr.start + bitr.pos] & 0xFF) << 24 - bitr.bitCount;
            bitr.pos++;
            bitr.bitCount += 8;
        }
        
        return bs;
    }
    
    /**
     * Handles nC below 2. The top 16 bits are grouped by their leading zeros, and each group
     * shifts away the bits beyond its longest code. The results go into the one-element arrays and
     * the matched length is consumed.
     */
    public final void readCoeffTokenLow(final BitReader bitr, int totalCoeff[], int trailingOnes[]) {
        byte lo[][] = null;
        int means = bitr.cache >>> 16;
        
        // A window of 8192 or more has a 1 in its top three bits, and window >> 13 is then 1..7.
        // For example, 10752 >> 13 = 1.
        if (means >= 8192) {
            lo = coeffTokenLowTable1;
            means = means >> 13;
        }
        else if (means >= 4096) {
            lo = coeffTokenLowTable2;
            // 4096..8191 shifted right by 10 gives 4..7, so rows 0..3.
            means = -4 + (means >> 10);
        } else if (means >= 1024) {
            lo = coeffTokenLowTable3;
            // 1024..4095 shifted right by 8 gives 4..15, so rows 0..11.
            means = -4 + (means >> 8);
        } else if (means >= 128) {
            lo = coeffTokenLowTable4;
            // 128..1023 shifted right by 5 gives 4..31, so rows 0..27.
            means = -4 + (means >> 5);
        }else if (means >= 64) {
            lo = coeffTokenLowTable5;
            // 64..127 shifted right by 3 gives 8..15, so rows 0..7.
            means = -8 + (means >> 3);
        } else {
            // Below 64 the window is already 0..63 and indexes all 64 rows directly.
            lo = coeffTokenLowTable6;
        }
		
        // The & 0xFF masks read the byte entries as unsigned ints.
        trailingOnes[0] = lo[means][1] & 0xFF;
        totalCoeff[0] = lo[means][2] & 0xFF;
        bitr.cache <<= lo[means][0];
        bitr.bitCount -= lo[means][0];
        
        while (bitr.bitCount <= 24) {
            bitr.cache |= (bitr.data[bitr.start + bitr.pos] & 0xFF) << 24 - bitr.bitCount;
            bitr.pos++;
            bitr.bitCount += 8;
        }
        
    }
    
    
    /**
     * Uses the same scheme for 2 <= nC < 4, with a 14-bit window of 0..16383. Each branch maps its
     * range onto its own table: 4096..16383 >> 10 gives 4..15, so rows 0..11, and 16..31 >> 1
     * gives 8..15, so rows 0..7.
     */
    public final void readCoeffTokenMid(final BitReader bitr, int totalCoeff[], int trailingOnes[]) {
        byte lo[][] = null;
        int means = bitr.cache >>> 18;

       
        if (means >= 4096) {
            lo = coeffTokenMidTable1;
            means = -4 + (means >> 10);
        } else if (means >= 1024) {
            lo = coeffTokenMidTable2;
            means = -4 + (means >> 8);
        } else if (means >= 128) {
            lo = coeffTokenMidTable3;
            means = -4 + (means >> 5);
        }else if (means >= 64) {
            lo = coeffTokenMidTable4;
            means = -8 + (means >> 3);
        }
        else if (means >= 32) {
            lo = coeffTokenMidTable5;
            means = -8 + (means >> 2);
        }
        else if (means >= 16) {
            lo = coeffTokenMidTable6;
            means = -8 + (means >> 1);
        } else {
            // Below 16 the window indexes the 16 rows directly.
            lo = coeffTokenMidTable7;
        }
        
        trailingOnes[0] = lo[means][1];
        totalCoeff[0] = lo[means][2];
        bitr.cache <<= lo[means][0];
        bitr.bitCount -= lo[means][0];
        
        while (bitr.bitCount <= 24) {
            bitr.cache |= (bitr.data[bitr.start + bitr.pos] & 0xFF) << 24 - bitr.bitCount;
            bitr.pos++;
            bitr.bitCount += 8;
        }
        
    }
    
    /**
     * Uses the same scheme for 4 <= nC < 8, with a 10-bit window. From 16 upward each branch
     * shifts its range to 8..15 before subtracting 8, for example 512..1023 >> 6. Below 16 the
     * window indexes the 16-row table directly.
     */
    public final void readCoeffTokenHigh(final BitReader bitr, int totalCoeff[], int trailingOnes[]) {
        byte lo[][] = null;
        int means = bitr.cache >>> 22;
        
        if (means >= 512) {
            lo = coeffTokenNcTable3;
            means = -8 + (means >> 6);
        } else if (means >= 256) {
            lo = chromaDc420Tokens;
            means = -8 + (means >> 5);
        } else if (means >= 128) {
            lo = coeffTokenNcTable4;
            means = -8 + (means >> 4);
        }else if (means >= 64) {
            lo = coeffTokenNcTable5;
            means = -8 + (means >> 3);
        }
        else if (means >= 32) {
            lo = coeffTokenNcTable6;
            means = -8 + (means >> 2);
        }
        else if (means >= 16) {
            lo = coeffTokenNcTable7;
            means = -8 + (means >> 1);
        } else {
            lo = coeffTokenNcTable8;
        }
        
        trailingOnes[0] = lo[means][1];
        totalCoeff[0] = lo[means][2];
        bitr.cache <<= lo[means][0];
        bitr.bitCount -= lo[means][0];
        while (bitr.bitCount <= 24) {
            bitr.cache |= (bitr.data[bitr.start + bitr.pos] & 0xFF) << 24 - bitr.bitCount;
            bitr.pos++;
            bitr.bitCount += 8;
        }
    }
    
    
    /**
     * For nC of 8 or more every code is exactly 6 bits, so the top six bits index the 64 rows
     * directly.
     */
    public final void readCoeffTokenFixed(final BitReader bitr, int totalCoeff[], int trailingOnes[]) {
        final int means = bitr.cache >>> 26;
        
		
        trailingOnes[0] = coeffTokenNcTable2[means][1];
        totalCoeff[0] = coeffTokenNcTable2[means][2];
        
        bitr.cache <<= 6;
        bitr.bitCount -= 6;
        
        while (bitr.bitCount <= 24) {
            bitr.cache |= (bitr.data[bitr.start + bitr.pos] & 0xFF) << 24 - bitr.bitCount;
            bitr.pos++;
            bitr.bitCount += 8;
        }
    } 

    /**
     * Reads the chroma DC coeff_token from the top 8 bits. Codes of 1, 2 or 3 bits are resolved by
     * comparison. The range 16..31 uses (byte >> 2) - 4 into the 4-row short table with 6 bits,
     * and below 16 the byte indexes the 16-row long table, which also gives the length.
     */
    public final void readCoeffTokenChromaDc(final BitReader bitr, int totalCoeff[], int trailingOnes[]) {
        int lvl = bitr.cache >>> 24;        
        int lvlBits;

		
        if (lvl >= 16) {
            if (lvl >= 128) {
                trailingOnes[0] =  1;
                totalCoeff[0] =  1;
                lvlBits = 1;
            } else if (lvl >= 64) {
                trailingOnes[0] =  0;
                totalCoeff[0] =  0;
                lvlBits = 2;
            } else if (lvl >= 32) {
                trailingOnes[0] =  2;
                totalCoeff[0] =  2;
                lvlBits = 3;
            } else {
                // For example, 20 >> 2 = 5, minus 4 gives row 1.
                lvl = -4 + (lvl >> 2);
                trailingOnes[0] = chromaDcCoeffTokenShort[lvl][1];
                totalCoeff[0] = chromaDcCoeffTokenShort[lvl][2];
                lvlBits = 6;
            }
        } else {
            trailingOnes[0] = chromaDcCoeffTokenLong[lvl][1];
            totalCoeff[0] = chromaDcCoeffTokenLong[lvl][2];
            lvlBits = chromaDcCoeffTokenLong[lvl][0];
        }
        bitr.cache <<= lvlBits;
        bitr.bitCount -= lvlBits;
        while (bitr.bitCount <= 24) {
            bitr.cache |= (bitr.data[bitr.start + bitr.pos] & 0xFF) << 24 - bitr.bitCount;
            bitr.pos++;
            bitr.bitCount += 8;
        }
    }
     
    /**
     * Decodes the chroma DC coefficients of one component, writing each into element 0 of one of
     * coeffs[0..3]. It returns 0 for a count it cannot place, and 1 otherwise.
     */
    public final int readChromaDcBlock(final DecoderContext ctx, short[][] coeffs) {
        final BitReader bitr = ctx.reader;
        final short scanLevel[]= new short[16],levelTable[] = new short[16];
        final int[] total = new int[1]; 
        final int[] trailingOnes = new int[1]; 
        int j;
        int lvLiOff;

        // Read coeff_token
        readCoeffTokenChromaDc(bitr, total, trailingOnes);

        // Four blocks can hold at most 4 DC coefficients.
        if(total[0] < 0 || total[0] > 4)
            return 0;
        // A zero count reads nothing more, and the DC entries keep what parseMacroblock cleared.
        if (total[0] == 0) return 1;

        // Read level values
        readLevels(bitr, scanLevel, total, trailingOnes);

        // With all 4 positions filled there are no zeros to code.
        if (total[0] < 4) {
            lvLiOff = readChromaDcTotalZeros(bitr, total[0]);
        }
        else {
            lvLiOff = 0;
        }

        // Decode runs
        for (j = 0; j < total[0] - 1; j++) {
            // levelTable holds the run of zeros before each level, in read order. Once no zeros
            // are left, the remaining runs are 0 and no bits are read for them.
            if (lvLiOff > 0) {
                levelTable[j] = (short)readRunBefore(bitr, lvLiOff);
            } else {
                levelTable[j] = 0;
            }
            lvLiOff -= levelTable[j];
        }
        // The last level takes all the zeros still left.
        levelTable[total[0] - 1] = (short)(lvLiOff);

        // Place coeffs as the DC of the four chroma blocks
        int i = -1;
        // Levels come highest position first, so walking j down from the last level fills
        // positions upward. With 2 coefficients and runs {1, 0}, j = 1 lands at block 0 and j = 0
        // at block 2.
        for (j = total[0] - 1; j >= 0; j--) {
            i += levelTable[j] + 1;
            coeffs[i & 3][0] = scanLevel[j];
        }
        return 1;
    }

    // Predicts nC as the rounded mean of the available left and upper counts
    public final int predictTotalCoeffLuma(final DecoderContext ctx, final int column, final int row) {
        // This is the block's index in blockFlagsB, with 24 entries per macroblock column. column
        // and row are 0..3 in block units, and -1 marks a missing neighbour.
        final int mbIdx = (ctx.mbX >> 4) * 24 + (column + row * 4);        
        // Column 0 takes the rightmost block in the same row of the left macroblock (offset -24 +
        // 3), or -1 at the picture's left edge.
        final int flagLeft =  (column != 0) ? ctx.blockFlagsB[mbIdx -1] : ctx.mbX == 0 ? -1 : ctx.blockFlagsB[mbIdx -24 +3];
        // Row 0 takes blockFlagsA at +12, which in the same 24-entry layout is the bottom luma
        // row.
        final int flagUp = (row != 0) ? ctx.blockFlagsB[mbIdx -4] :ctx.blockFlagsA[mbIdx +12];
        int encFactors = 0;
        int countFactors = 0;

        if (flagLeft > -1) {
            encFactors = flagLeft;
            ++countFactors;
        }
        if (flagUp > -1) {
            encFactors += flagUp;
            ++countFactors;
        }
        // With both neighbours the result is their rounded mean, so 3 and 6 give (9 + 1) >> 1 = 5.
        // With one neighbour it is that count, and with none it is 0.
        if (countFactors == 2) {
            encFactors = encFactors + 1 >>  1;
        }
        return encFactors;
    }
    
    /**
     * Applies the same rule to chroma AC blocks, which form a 2x2 grid per component: bit 0 of
     * blockIndex is the column and bit 1 the row.
     */
    public final int predictTotalCoeffChroma(final DecoderContext ctx, final int blockType, final int blockIndex) {
        int flagUp, flagLeft;
        int storeTotal = 0;
        int encFactors = 0;
        int mbIdx = (ctx.mbX >> 4) * 24 + (blockType * 4 + blockIndex);

        // Column 1 takes the previous entry. Column 0 takes block 1 of the same component in the
        // left macroblock (-24 + 1), or -1 at the left edge.
        flagLeft = ((blockIndex & 0x01) != 0) ?  ctx.blockFlagsB[mbIdx - 1] : ctx.mbX == 0 ? -1 : ctx.blockFlagsB[mbIdx - 24 + 1];    
        // Row 1 takes the entry two back. Row 0 takes blockFlagsA at +2, the bottom row of the
        // same component.
        flagUp = ((blockIndex & 0x02) != 0) ? ctx.blockFlagsB[mbIdx - 2]: ctx.blockFlagsA[mbIdx + 2];   
        
        if (flagLeft > -1) {
            encFactors = flagLeft;
            ++storeTotal;
        }
        if (flagUp  > -1) {
            encFactors += flagUp;
            ++storeTotal;
        }
        if (storeTotal  == 2) {
            encFactors = encFactors +1 >>  1;
        }
        return encFactors;
    }
    
    // Decodes the 4x4 luma blocks of every 8x8 quadrant flagged in the cbp
    public final int parseLumaBlocks(final DecoderContext ctx, short[][][] coeffs) {
        // Quadrants follow cbp bits 0..3 in raster order, with bit 1 for top-right and bit 2 for
        // bottom-left. Within a quadrant the four blocks go row by row.
        final MacroblockInfo cur = ctx.macroblocks[ctx.macroblockIndex];
        final int curCbp = ctx.cbp;
        final int[] totalCoeff = new int[1];
        int nonZeroMask = 0;
        int cbpBit = 1;
        for (int by = 0; by < 4; by += 2) {
            for (int bx = 0; bx < 4; bx += 2) {
                if ((curCbp & cbpBit) != 0) {
                    for (int row = by; row < by + 2; row++) {
                        for (int col = bx; col < bx + 2; col++) {
                            // The prediction is made before each block and the count stored after
                            // it, so later blocks see the earlier ones of this macroblock.
                            if (readResidualBlock(ctx, 16, predictTotalCoeffLuma(ctx, col, row), coeffs[row][col], totalCoeff) == 0) {
                                return 0;
                            }
                            ctx.blockFlagsB[(ctx.mbX >> 4) * 24 + row * 4 + col] = (byte) totalCoeff[0];
                            if (totalCoeff[0] != 0) {
                                // Bit row * 4 + col marks a block that has coefficients, so row 2,
                                // col 3 sets bit 11. Blocks in quadrants not flagged in the cbp
                                // never set a bit.
                                nonZeroMask |= 1 << (row << 2) + col;
                            }
                        }
                    }
                }
                cbpBit <<= 1;
            }
        }
        cur.codedBlockMask = (short) nonZeroMask;
        return 1;
    }

    // Reads the trailing-one signs and the remaining levels of a block
    public final int readLevels(final BitReader bitr, short[] coeffs, int[] totalCoeff, final int[] trailingOnes) {
        // Works on local copies of cache, bitCount and pos, and writes all three back at the end.
        int cache = bitr.cache;
        int bitCount = bitr.bitCount;
        int pos = bitr.pos;
        final int ones = trailingOnes[0];
        // suffixLength starts at 1 only when there are more than 10 coefficients and fewer than 3
        // trailing ones.
        int suffixLength = totalCoeff[0] > 10 && ones < 3 ? 1 : 0;
        if (ones != 0) {
            for (int i = 0; i < ones; i++) {
                // Each trailing one's sign is a single bit: 0 gives +1 and 1 gives -1.
                coeffs[i] = (short) (1 - 2 * (cache >>> 31));
                cache <<= 1;
            }
            // At most three bits were taken here, so one refill byte is enough.
            if ((bitCount -= ones) <= 24) {
                cache |= (bitr.data[bitr.start + pos] & 0xFF) << 24 - bitCount;
                pos++;
                bitCount += 8;
            }
        }
        for (int i = ones; i < totalCoeff[0]; i++) {
            // level_prefix is the number of zeros before the first 1. The tables look at the first
            // nonzero nibble of the top 16 bits and add 4 for each zero nibble passed, so peek
            // 0x0300 uses the mid table at index 3 and gives 6.
            final int peek = cache >>> 16;
            final byte prefix;
            if (peek >= 4096) {
                prefix = levelPrefixLowTable[peek >> 12];
            } else if (peek >= 256) {
                prefix = levelPrefixMidTable[peek >> 8];
            } else if (peek >= 16) {
                prefix = levelPrefixShortTable[peek >> 4];
            } else {
                prefix = levelPrefixSmallTable[peek];
            }
            // The prefix zeros and their terminating 1 are consumed together.
            cache <<= prefix + 1;
            bitCount -= prefix + 1;
            for (; bitCount <= 24; bitCount += 8) {
                cache |= (bitr.data[bitr.start + pos] & 0xFF) << 24 - bitCount;
                pos++;
            }
            int suffixSize = suffixLength;
            // The suffix normally has suffixLength bits. Prefix 14 with suffixLength 0 reads 4
            // bits instead, and prefix 15 reads 12.
            if (suffixLength == 0 && prefix == 14) {
                suffixSize = 4;
            } else if (prefix == 15) {
                suffixSize = 12;
            }
            int suffix = 0;
            if (suffixSize > 0) {
                suffix = cache >>> 32 - suffixSize;
                cache <<= suffixSize;
                bitCount -= suffixSize;
                for (; bitCount <= 24; bitCount += 8) {
                    cache |= (bitr.data[bitr.start + pos] & 0xFF) << 24 - bitCount;
                    pos++;
                }
            }
            // The extra 2 makes levelCode >> 1 the magnitude directly and the low bit the sign.
            // With suffixLength 0, prefix 2 gives 4, which is +2, and prefix 3 gives 5, which is
            // -2.
            int levelCode = (prefix << suffixLength) + suffix + 2;
            if (prefix == 15 && suffixLength == 0) {
                levelCode += 15;
            }
            // The first level after fewer than 3 trailing ones has its code moved up by 2, so
            // prefix 0 there gives 4, which is +2.
            if (i == ones && ones < 3) {
                levelCode += 2;
            }
            final int sign = levelCode & 1;
            final int magnitude = levelCode >> 1;
            if (sign != 0) {
                coeffs[i] = (short) -magnitude;
            } else {
                coeffs[i] = (short) magnitude;
            }
            // suffixLength becomes 1 after the first level. After that it grows by one whenever
            // the magnitude exceeds 3 << (suffixLength - 1), up to 6, so with suffixLength 1 a
            // magnitude of 4 raises it to 2.
            if (suffixLength == 0) {
                suffixLength = 1;
            }
            if (magnitude > 3 << suffixLength - 1 && suffixLength < 6) {
                suffixLength++;
            }
        }
        bitr.cache = cache;
        bitr.bitCount = bitCount;
        bitr.pos = pos;
        return 1;
    }
    
    // Decodes one residual block of at most nTC coefficients, nn is the predicted nC
    public final int readResidualBlock(final DecoderContext ctx, int nTC, int nn, short[] coeffs, final int[] totalCoeffLevels) {
        // Returns 0 when the coefficient count exceeds nTC or a run exceeds the zeros left, and 1
        // otherwise. totalCoeffLevels receives the count, including when it is 0.
        final BitReader bitr = ctx.reader;      
        final short scanLevel[]= new short[16],levelTable[] = new short[16];
        final int[] total = new int[1]; 
        final int[] trailingOnes = new int[1]; 
        int j;
        int lvLiOff;
        
        // The chosen table maps scan positions to raster positions: the field scan for interlaced
        // contexts and the zigzag scan otherwise.
        final int[] permutation = ctx.interlaced ? PermutationTables.fieldScan : PermutationTables.zigzagScan;

        // Read coeff_token
        if(nn < 2) {
            // nn selects the token reader: below 2, then 2..3, then 4..7, then 8 or more.
            readCoeffTokenLow(bitr, total, trailingOnes);
        } else if(nn < 4) {
            readCoeffTokenMid(bitr, total, trailingOnes);
        } else if(nn < 8) {
            readCoeffTokenHigh(bitr, total, trailingOnes);
        } else {
            readCoeffTokenFixed(bitr, total, trailingOnes);
        }
        // nTC is 16 for luma blocks and 15 for chroma AC blocks.
        if(total[0] < 0 || total[0] > nTC)
            return 0;
        totalCoeffLevels[0] = total[0];
        if (total[0] == 0) return 1;

        // Read level values
        readLevels(bitr, scanLevel, total, trailingOnes);

        // When every position is filled, no total_zeros is coded.
        if (total[0] < nTC) {
            lvLiOff = readTotalZerosIndex(bitr, total);
        }
        else {
            lvLiOff = 0;
        }

        // Decode runs
        for (j = 0; j < total[0] - 1; j++) {
            if (lvLiOff > 0) {
                levelTable[j] = (short)readRunBefore(bitr, lvLiOff);
                // A run longer than the zeros left is rejected.
                if (levelTable[j] < 0 || levelTable[j] > lvLiOff)
                    return 0;
            } else {
                levelTable[j] = 0;
            }
            lvLiOff -= levelTable[j];
        }
        levelTable[total[0] - 1] = (short)(lvLiOff);

        // Place coeffs into scan array
        int i = 15 - nTC;
        // i starts at 15 - nTC. For 16 that is -1, so the first level lands at scan 0; for 15 it
        // is 0, so placement starts at scan 1 and leaves scan 0 free. With 3 levels and runs {0,
        // 1, 0}, j = 2 goes to 0, j = 1 to 2 and j = 0 to 3, and & 0xF keeps the index within
        // 0..15.
        for (j = total[0] - 1; j >= 0; j--) {
            i += levelTable[j] + 1;
            coeffs[permutation[i & 0xF]] = scanLevel[j];
        }
        return 1;
    }

}
