package weldefen.android.utils;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The part before the first separator, or the whole string where there is none.
	 */
	public static String substringBefore(String s, String separator) {
		int idx = s.indexOf(separator);
		return idx == -1 ? s : s.substring(0, idx);
	}
}
