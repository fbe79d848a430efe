package weldefen.android.utils;

/**
 * Finds resource ids by name through the app's R class, so shared code needs no R of its own.
 */
public class RUtils {

	private static String rClassName;

	public static void init(String rClassName) {
		RUtils.rClassName = rClassName;
	}

	/**
	 * -1 where R has no such name.
	 */
	private static int getId(String type, String name) {
		try {
			return Class.forName(rClassName + "$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			return -1;
		}
	}

	public static int getLayoutId(String name) {
		return getId("layout", name);
	}

	public static int getStringId(String name) {
		return getId("string", name);
	}

	public static int getViewId(String name) {
		return getId("id", name);
	}

	public static int getDrawableId(String name) {
		return getId("drawable", name);
	}

	public static int getAnimId(String name) {
		return getId("anim", name);
	}
}
