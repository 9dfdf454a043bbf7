/*
 * Writes a debug message as one line to standard output.
 */
package unnamed;

public final class DebugLog {
	public static final void log(String msg) {
		System.out.println(msg);
	}
}
