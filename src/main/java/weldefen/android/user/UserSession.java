package weldefen.android.user;

import android.content.Context;

import weldefen.android.utils.JSONUtils;
import weldefen.android.utils.PreferenceUtils;

/**
 * Reads back the user that UserService stored, for calls made after sign-in.
 */
public class UserSession {

	private static UserSession instance = new UserSession();

	private UserSession() {
	}

	public static UserSession instance() {
		return instance;
	}

	public void init(Context context) {
		PreferenceUtils.instance(context);
	}

	/**
	 * Built anew from the preferences on each call; with no user stored every field is null.
	 */
	public UserInfo buildCachedUserInfoForce() {
		return new UserInfo(JSONUtils.build(PreferenceUtils.instance().getString(UserService.USER_KEY)));
	}

	public String getUserName() {
		return buildCachedUserInfoForce().getScreenName();
	}
}
