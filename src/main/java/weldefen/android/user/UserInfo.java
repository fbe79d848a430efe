/*
 * Reads each account field from the wrapped reply on every call, so a missing field gives null or
 * false.
 */
package weldefen.android.user;

import weldefen.android.api.WebApi;
import weldefen.android.utils.JSONUtils;

import org.json.JSONObject;

/**
 * The platform account as the server's login reply gives it.
 */
public class UserInfo {

	/**
	 * The caller's object itself, not a copy, including keys that no getter reads.
	 */
	private JSONObject json;

	public UserInfo(JSONObject json) {
		this.json = json;
	}

	public String getScreenName() {
		return JSONUtils.getString(json, WebApi.SCREENNAME);
	}

	public String getAccessToken() {
		return JSONUtils.getString(json, WebApi.ACCESS_TOKEN);
	}

	public String getNickName() {
		return JSONUtils.getString(json, WebApi.NICKNAME);
	}

	public String getPassword() {
		return JSONUtils.getString(json, WebApi.PASSWD);
	}

	public boolean isNewUser() {
		return JSONUtils.getBoolean(json, WebApi.NEWUSER);
	}

	/**
	 * The account's fields as JSON; UserService stores this text.
	 */
	@Override
	public String toString() {
		// Only these five fields are written, so text stored and read back through UserSession
		// gives the same getter values. A null value leaves its key out.
		JSONObject user = new JSONObject();
		JSONUtils.put(user, WebApi.SCREENNAME, getScreenName());
		JSONUtils.put(user, WebApi.ACCESS_TOKEN, getAccessToken());
		JSONUtils.put(user, WebApi.NICKNAME, getNickName());
		JSONUtils.put(user, WebApi.PASSWD, getPassword());
		JSONUtils.put(user, WebApi.NEWUSER, isNewUser());
		return user.toString();
	}
}
