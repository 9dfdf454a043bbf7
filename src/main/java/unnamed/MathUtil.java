package unnamed;

public final class MathUtil {
	
	//缓冲区
	public static short[] scratch = new short[16];
	
	/**
	 * 取两个短整型数字中较大的一位
	 * @param a 第一个短整型数字
	 * @param b 第二个短整型数字
	 * @return 比较大小后返回的较大的一个短整型数字
	 */
	public static final short maxShort(short a, short b){
		return (a > b) ? a : b;
	}
	
	/**
	 * 取两个短整型数字中较小的一位
	 * @param a 第一个短整型数字
	 * @param b 第二个短整型数字
	 * @return 比较大小后返回的较小的一个短整型数字
	 */
	public static final short minShort(short a, short b){
		return (a < b) ? a : b;
	}
	
	/**
	 * 取两个整型数字中较大的一位
	 * @param a 第一个整型数字
	 * @param b 第二个整型数字
	 * @return 比较大小后返回的较大的一个整型数字
	 */
	public static final int maxInt(int a, int b){
		return (a > b) ? a : b;
	}
	
	/**
	 * 取两个整型数字中较小的一位
	 * @param a 第一个整型数字
	 * @param b 第二个整型数字
	 * @return 比较大小后返回的较小的一个整型数字
	 */
	public static final int minInt(int a, int b){
		return (a < b) ? a : b;
	}
	
	/**
	 * 将指定的字节填充到整个字节数组
	 * @param a 字节数组
	 * @param b 指定的单个字节
	 * @param n 未使用
	 */
	public static final void fillBytes(byte[] a, byte b, int n){
		// n is ignored. The whole array is always filled, and the same holds for fillShorts.
		for(int i = 0; i < a.length; i++){
			a[i] = b;
		}
	}
	
	/**
	 * 将指定的短整型填充到整个短整型数组
	 * @param a 短整型数组
	 * @param b 指定的单个短整型
	 * @param n 未使用
	 */
	public static final void fillShorts(short[] a, short b, int n){
		for(int i = 0; i < a.length; i++){
			a[i] = b;
		}
	}
}
