package weldefen.android.user;

import weldefen.android.utils.PreferenceUtils;

/**
 * The signed-in user: kept in memory and in the preferences, with the SDK's user id and the
 * game area the player chose.
 */
public class UserService {

	static final String USER_KEY = "userInfo";

	private static UserService instance = new UserService();

	private UserInfo userInfo;

	private String sdkUserId;

	private int areaId = 1;

	private UserService() {
	}

	public static UserService instance() {
		return instance;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public void saveToPreference(UserInfo userInfo) {
		PreferenceUtils.instance().putString(USER_KEY, userInfo.toString());
	}

	/**
	 * Forgets the user, in memory and in the preferences.
	 */
	public void cleanPreference() {
		userInfo = null;
		sdkUserId = null;
		PreferenceUtils.instance().remove(USER_KEY);
	}

	public void setSdkUserId(String sdkUserId) {
		this.sdkUserId = sdkUserId;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	public int getAreaId() {
		return areaId;
	}
}
