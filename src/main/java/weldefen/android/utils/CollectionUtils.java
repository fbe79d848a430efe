/*
 * Null-tolerant collection checks: null counts as empty, with size 0.
 */
package weldefen.android.utils;

import java.util.Collection;

public class CollectionUtils {

	public static boolean isEmpty(Collection collection) {
		return collection == null || collection.isEmpty();
	}

	public static int size(Collection collection) {
		return collection == null ? 0 : collection.size();
	}
}
