/*
 * Prints a string to standard output; null prints as null.
 */
package mc.mp.butler.util;

public class Common {
	public static void println(String str) {
		System.out.println("" + str);
	}

}
