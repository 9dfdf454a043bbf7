/*
 * Implements signed fixed-point arithmetic on int values with 12 fraction bits, so 4096 stands for
 * 1.0 and mask selects the fraction bits. Conversion, rounding, multiply and divide all share this
 * format, and roundToDecimal relies on divide to build its half unit.
 */
package unnamed;

    public abstract class FixedPoint {

    private static int fractionBits = 12;
    private static int one = 1 << fractionBits;
    private static int mask = one - 1;
    private static int scaleConst = 12868;
    private static int[] table = new int[]{
            4096,
            11134,
            30266,
            82270,
            223636
    };

    /**
     * 定点转整数（四舍五入）
     */
    public static final int toInt(int value) {
        // Rounds half away from zero by adding 0.5 (2048) to the magnitude before truncating; 1.5
        // (6144) becomes 8192 >> 12 = 2, and -1.5 becomes -2.
        return value < 0 ? -((roundToDecimal(-value, 0)) >> fractionBits) : (roundToDecimal(value, 0)) >> fractionBits;
    }

    /**
     * 整数转定点
     */
    public static final int fromInt(int value) {
        return value << fractionBits;
    }

    /**
     * 获取最大值
     */
    public static final int max(int a, int b) {
        return a >= b ? a : b;
    }

    /**
     * 获取最小值
     */
    public static final int min(int a, int b) {
        return b >= a ? a : b;
    }

    /**
     * 按指定小数位四舍五入
     */
    public static final int roundToDecimal(int value, int decimals) {
        int scale = 10;

        for (int k = 0; k < decimals; ++k) {
            scale *= 10;
        }

        // With decimals 0, scale is 10 and fromInt(10) has no fraction bits, so divide takes its
        // integer path: 20480 / 10 = 2048, which is 0.5.
        int half = divide(fromInt(5), fromInt(scale));
        if (value < 0) {
            half = -half;
        }

        return value + half;
    }

    /**
     * 定点乘法
     */
    public static final int multiply(int a, int b) {
        int sign = 0;
        int fbits = fractionBits;
        int maskVal = mask;

        // When either operand has no fraction bits, the product is an integer times a fixed-point
        // value; 2.0 * 1.5 is 2 * 6144 = 12288, or 3.0.
        if ((a & maskVal) == 0)
            return (a >> fbits) * b;

        if ((b & maskVal) == 0) {
            return a * (b >> fbits);
        }

        if ((a < 0 && b > 0) || (a > 0 && b < 0))
            sign = 1;

        if (a < 0) a = -a;
        if (b < 0) b = -b;

        // Both magnitudes are shifted down, dropping fraction bits, until they fit in 31 - fbits
        // bits, and the product is later shifted back by the number of bits dropped.
        while (max(a, b) >= (1 << (31 - fbits))) {
            a >>= 1;
            b >>= 1;
            maskVal >>= 1;
            --fbits;
        }

        // The product is split into integer and fraction parts; for 1.5 * 2.5 the four terms are
        // 8192, 1024, 2048 and 4096, totalling 15360, or 3.75.
        int hh = (a >> fbits) * (b >> fbits) << fbits;
        int hl = (a & maskVal) * (b & maskVal) >> fbits;
        int lhs = (a & ~maskVal) * (b & maskVal) >> fbits;
        int lhr = (a & maskVal) * (b & ~maskVal) >> fbits;

        int product = (hh + hl + lhs + lhr) << (fractionBits - fbits);

        if (product < 0) {
            throw new ArithmeticException("Overflow");
        } else {
            return sign != 0 ? -product : product;
        }
    }

    /**
     * 定点除法
     */
    public static final int divide(int dividend, int divisor) {
        int negative = 0;
        int fbits = fractionBits;

        if (divisor == one) {
            return dividend;
        } else if ((divisor & mask) == 0) {
            return dividend / (divisor >> fbits);
        } else {
            if (dividend < 0 && divisor > 0 || dividend > 0 && divisor < 0) {
                negative = 1;
            }

            if (dividend < 0) {
                dividend = -dividend;
            }

            if (divisor < 0) {
                divisor = -divisor;
            }

            while (max(dividend, divisor) >= 1 << (31 - fbits)) {
                dividend >>= 1;
                divisor >>= 1;
                --fbits;
            }

            // For 1.0 / 1.5 this is (4096 << 12) / 6144 = 2730, about 0.667.
            int quotient = (dividend << fbits) / divisor << (fractionBits - fbits);
        if (negative != 0) {
            quotient = -quotient;
        }
            return quotient;
        }
    }
}
