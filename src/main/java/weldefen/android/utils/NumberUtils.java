/*
 * Formats a price with two decimals; Locale.US keeps the separator a dot.
 */
package weldefen.android.utils;

import java.util.Locale;

public class NumberUtils {

	/**
	 * Two decimals, e.g. 4.99.
	 */
	public static String toDoubleView(double d) {
		return String.format(Locale.US, "%.2f", d);
	}
}
