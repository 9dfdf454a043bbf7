/*
 * Writes an error message as one line to standard output, with no level or timestamp.
 */
package unnamed;

public final class Logger {
	public static final void error(String msg) {
		System.out.println(msg);
	}
}
