/*
 * Works out the deblocking strength for each edge of a macroblock from the decoder context's
 * macroblock records, motion vectors and coded-block masks. computeEdgeStrengths fills eight
 * packed ints, four vertical edges and then four horizontal ones, each holding one byte-sized
 * strength for each of the four blocks along that edge. For the left and top macroblock borders it
 * calls computeBoundaryStrength, which compares the motion data of the two macroblocks and raises
 * a block to 2 when either side has coded data there. Inner edges get 2 or 0 from the current
 * macroblock's mask alone.
 */
package unnamed;

public class EdgeFilter {

	public DecoderContext frame;

	// Таблица индексов фильтрации
	public static short[] alphaTable = new short[]
	{  0,  0,  0,  0,   0,  0,  0,  0,
	   4,  4,  5,  6,   7,  9, 10, 12,
	  14, 17, 20, 24,  28, 33, 39, 46,
	  55, 65, 76, 90, 106,126,148,175,
	 207,245,255,255, 255,255,255,255 };

	// Таблица пороговых значений
	public static byte[] betaTable = new byte[]
	{ 0,0,0,0,0,0,0,0, 3,3,3,4,4,4,6,6,
	  7,7,8,8, 9,9,10,10,11,11,12,12,13,13,14,14,
	  15,15,16,16, 17,17,18,18 };

	// Сила фильтрации
	public static byte[][] tc0Table = new byte[][]
	{ { 0,0,0,0,0},{ 0,0,0,0,0},{ 0,0,0,0,0},{ 0,0,0,0,0},{ 0,0,0,0,0},
	  { 0,0,0,1,1},{ 0,0,0,1,1},{ 0,0,0,1,1},{ 0,0,0,1,1},{ 0,0,1,1,1},
	  { 0,0,1,1,1},{ 0,1,1,1,1},{ 0,1,1,1,1},{ 0,1,1,1,1},{ 0,1,1,1,1},
	  { 0,1,1,2,2},{ 0,1,1,2,2},{ 0,1,1,2,2},{ 0,1,1,2,2},{ 0,1,2,3,3},
	  { 0,1,2,3,3},{ 0,2,2,3,3},{ 0,2,2,4,4},{ 0,2,3,4,4},{ 0,2,3,4,4},
	  { 0,3,3,5,5},{ 0,3,4,6,6},{ 0,3,4,6,6},{ 0,4,5,7,7},{ 0,4,5,8,8},
	  { 0,4,6,9,9},{ 0,5,7,10,10},{ 0,6,8,11,11},{ 0,6,8,13,13},
	  { 0,7,10,14,14},{ 0,8,11,16,16},{ 0,9,12,18,18},{ 0,10,13,20,20},
	  { 0,11,15,23,23},{ 0,13,17,25,25}
	};

	/**
	 * Indexed [edge][k][i]: for edge 0, entry k lists the blocks of column k (0,4,8,12 for column
	 * 0); for edge 1 it lists row k. computeBoundaryStrength reads entry 0 for the current
	 * macroblock and entry 3 for the neighbour, the two sides that meet at the border.
	 */
	public static byte[][][] blockIndexTable = new byte[][][]
	{ { { 0, 4, 8,12},{ 1, 5, 9,13},{ 2, 6,10,14},{ 3, 7,11,15} },
	  { { 0, 1, 2, 3},{ 4, 5, 6, 7},{ 8, 9,10,11},{12,13,14,15} }
	};

	/**
	 * Each value packs the same strength into all four bytes, one byte per block.
	 */
	public static int[] defaultStrengths =
	{ 0x04040404, 0x03030303, 0x03030303, 0x03030303 };

	public EdgeFilter (DecoderContext frame)
	{ this.frame = frame;
	}

	public void filterFrame ()
	{ // Инициализация не требуется
	}

	// Вычисление силы фильтрации для границы между текущим и соседним макроблоком
	// nbIndex - индекс соседнего макроблока, curIndex - индекс текущего макроблока
	// edge - 0 для вертикальной границы, 1 для горизонтальной
	public final int computeBoundaryStrength (int nbIndex, int curIndex, int edge, int x, int y)
	{ int countY = 4;
	  int[] value = new int[4];
	  MacroblockInfo pt1;
	  MacroblockInfo pt2;
	  boolean b1 = false;

	  pt1 = frame.macroblocks [curIndex];
	  pt2 = frame.macroblocks [nbIndex];
	  // Profile 20 turns off the interlaced adjustment below and, for current type 0, switches the
	  // comparison to the mvXPrev/mvYPrev arrays.
	  if (frame.profile == 20) b1 = true;

	  // Вычисление стандартных значений силы фильтрации
	  int defaultStrength = defaultStrengths [0];
	  // For interlaced pictures outside profile 20, the second-component limit drops from 4 to 2
	  // and horizontal borders default to 3 instead of 4.
	  if (!b1 && frame.interlaced)
	  { countY = 2;
		if (edge != 0) defaultStrength = defaultStrengths [1];
	  }

	  // Для соседнего макроблока типа 9 используется сила фильтрации по умолчанию
	  if (pt2.type == 9) { return defaultStrength; }

	  // Вычисление сил фильтрации
	  int strength;
	  int countX = 4;
	  int bufferPos1;
	  int bufferPos2;
	  short columnPair;

	  // Вычисление анализируемой пары блоков
	  int width = frame.width >> 4;
	  // Width is counted in macroblocks and each position holds two components, hence the shift by
	  // 1; e.g. width 176, x=3, y=2, edge 0 gives pos1=(22+3)*2=50 and pos2=(22+2)*2=48.
	  bufferPos1 = (y * width + x) << 1;
	  bufferPos2 = ((y - edge) * width + (x - ((edge == 0)?1:0))) << 1;

	  if (frame.pictureType == 1)
	  { if (b1)
		{ short[] udr;
		  short[] buf;
		  // Сравнить векторы движения обоих блоков
		  if (pt1.type == 0)
		  { udr = frame.mvXPrev;
			buf = frame.mvYPrev;
		  }
		  else
		  { udr = frame.mvX;
			buf = frame.mvY;
		  }
		  boolean b = (Math.abs(udr [bufferPos1] - udr [bufferPos2]) < 4 &&
					   Math.abs(udr [bufferPos1 + 1] - udr [bufferPos2 + 1]) < countY &&
					   Math.abs(buf [bufferPos1] - buf [bufferPos2]) < 4 &&
					   Math.abs(buf [bufferPos1 + 1] - buf [bufferPos2 + 1]) < countY);
		  if (b) strength = 0;
		  else strength = 1;
		}
		else
		{ short[] udr;
		  short[] buf;
		  // Сравнить векторы движения и опорные индексы обоих блоков
		  udr = frame.mvX;
		  buf = frame.mvY;
		  boolean b1v = (Math.abs(udr [bufferPos1] - udr [bufferPos2]) < 4 &&
			           Math.abs(udr [bufferPos1 + 1] - udr [bufferPos2 + 1]) < countY &&
			           Math.abs(buf [bufferPos1] - buf [bufferPos2]) < 4 &&
			           Math.abs(buf [bufferPos1 + 1] - buf [bufferPos2 + 1]) < countY);
		  // Outside profile 20, strength 0 also needs equal mbTypes and mbSkip at both macroblock
		  // indices (pos >> 1).
		  boolean b2v = (frame.mbTypes[bufferPos1 >> 1] == frame.mbTypes[bufferPos2 >> 1] &&
			           frame.mbSkip[bufferPos1 >> 1] == frame.mbSkip[bufferPos2 >> 1]);
		  if (b1v && b2v) strength = 0;
		  else strength = 1;
		}
	  }
	  else
	  { short[] buf;
		// Сравнить векторы движения обоих блоков
		buf = frame.frame.motionVectors;
		// Other picture types compare only frame.frame.motionVectors, with a limit of 4 on both
		// components.
		if (Math.abs(buf [bufferPos1] - buf [bufferPos2]) < 4 &&
			Math.abs(buf [bufferPos1 + 1] - buf [bufferPos2 + 1]) < 4)
			 strength = 0;
		else strength = 1;
	  }

	  columnPair = pt1.codedBlockMask;
	  short columnPair2 = pt2.codedBlockMask;
	  // A block along the edge becomes 2 when its bit is set in either side's codedBlockMask;
	  // otherwise it keeps the motion-based 0 or 1.
	  for (int i = 0; i < countX; i++)
	  { // Вычисление силы фильтрации для блока
		value [i] = strength;
		int b2 = blockIndexTable [edge][0] [i];
		int b3 = blockIndexTable [edge][3] [i];
		if ((columnPair & (1 << b2)) != 0 ||
			(columnPair2 & (1 << b3)) != 0) value [i] = 2;
	  }
	  // Byte i holds block i; values {1,2,1,1} pack to 0x01010201.
	  strength = value [0] |
				 (value [1] << 8) |
				 (value [2] << 16) |
				 (value [3] << 24);

	  return strength;
	}

	// Вычисление сил фильтрации для всех границ блоков макроблока
	// bs - матрица сил фильтрации: 0-3 вертикальные границы, 4-7 горизонтальные
	// pixelWidth - ширина кадра в пикселях
	public final void computeEdgeStrengths (int[] bs, int curIndex, int x, int y, int pixelWidth)
	{ MacroblockInfo pt1;
	  int model;
	  int ix = 0;

	  model = 0;
	  pt1 = frame.macroblocks [curIndex];

	  if (frame.profile == 20) model = 1;
	  if (pt1.type == 9)
	  { // Для макроблока типа 9 - фиксированные значения сил фильтрации
		// Type 9 macroblocks use fixed values: 4 on the outer borders and 3 inside.
		bs [0] = (0x04 | (0x04 << 8) | (0x04 << 16) | (0x04 << 24));
		bs [1] = (0x03 | (0x03 << 8) | (0x03 << 16) | (0x03 << 24));
		bs [2] = (0x03 | (0x03 << 8) | (0x03 << 16) | (0x03 << 24));
		bs [3] = (0x03 | (0x03 << 8) | (0x03 << 16) | (0x03 << 24));
		bs [3+1] = (0x04 | (0x04 << 8) | (0x04 << 16) | (0x04 << 24));
		bs [5] = (0x03 | (0x03 << 8) | (0x03 << 16) | (0x03 << 24));
		bs [6] = (0x03 | (0x03 << 8) | (0x03 << 16) | (0x03 << 24));
		bs [7] = (0x03 | (0x03 << 8) | (0x03 << 16) | (0x03 << 24));
		if ((frame.flags & 8) != 0)
		{ bs [1] = 0;
		  bs [2+1] = 0;
		  bs [5] = 0;
		  bs [6+1] = 0;
		}
		// Interlaced pictures outside profile 20 lower the top border from 4 to 3.
		if (model == 0 && frame.interlaced) bs [3+1] = (0x03 | (0x03 << 8) | (0x03 << 16) | (0x03 << 24));
		return;
	  }

	  short columnPair = pt1.codedBlockMask;

	  // Граница с левым соседним макроблоком
	  if (x != 0)
	  { bs [0] = computeBoundaryStrength(curIndex - 1, curIndex, 0, x, y);
	  }

	  // Внутренние вертикальные границы
	  int mask = (columnPair | (columnPair >> 1)) << 1;
	  ix++;
	  for (int k = 0; k < 3; k++)
	  { bs [ix] = (mask & 2) |
				  (((mask >> 4) & 2) << 8) |
				  (((mask >> 8) & 2) << 16) |
				  (((mask >> 12) & 2) << 24);
		mask >>= 1;
		ix++;
	  }

	  // Граница с верхним соседним макроблоком
	  if (y != 0)
	  { bs [ix] = computeBoundaryStrength(curIndex - (pixelWidth >> 4), curIndex, 1, x, y);
	  }

	  // Внутренние горизонтальные границы
	  mask = (columnPair | (columnPair >> 4)) << 1;
	  ix++;
	  for (int k = 0; k < 3; k++)
	  { bs [ix] = (mask & 2) |
				  (((mask >> 1) & 2) << 8) |
				  (((mask >> 2) & 2) << 16) |
				  (((mask >> 3) & 2) << 24);
		mask >>= 4;
		ix++;
	  }

	  if ((frame.flags & 8) != 0)
	  { // При флаге 8 нечётные внутренние границы не фильтруются
		bs [1] = 0;
		bs [2+1] = 0;
		bs [5] = 0;
		bs [6+1] = 0;
	  }
	}

	// Ограничение
	public final int clip (int a, int b)
	{ if (a < 0) return 0;
	  if (a > b) return b;
	  return a;
	}
}
