package weldefen.android.user;

/**
 * The kind of account that bindAccount joins to the platform account.
 */
public enum UserType {
	SINA(1);

	private final int code;

	private UserType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
