package weldefen.android.utils;

/**
 * How far back the charge log goes; the code is the number of days.
 */
public enum Period {
	MONTH(30);

	private final int code;

	private Period(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
