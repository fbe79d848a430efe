/*
 * The whole reply object backs UserInfo. Nested members such as versionInfo and each gameVersions
 * and game-area entry are read back as JSON text and parsed again into their own objects.
 */
package weldefen.android.user;

import weldefen.android.api.WebApi;
import weldefen.android.utils.JSONUtils;
import weldefen.android.version.GameVersionInfo;
import weldefen.android.version.VersionInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the autoLogin reply carries: the account, the apk's version state, the game patches to
 * install and the game's areas.
 */
public class LoginInfo {

	public UserInfo userInfo;

	public VersionInfo versionInfo;

	public List<GameVersionInfo> gameVersionList = new ArrayList<GameVersionInfo>();

	public List<JSONObject> gameAreaList = new ArrayList<JSONObject>();

	public LoginInfo(JSONObject json) {
		userInfo = new UserInfo(json);
		// getString gives the nested object as text, and build parses it again; a missing key
		// gives an empty object.
		versionInfo = new VersionInfo(JSONUtils.build(JSONUtils.getString(json, "versionInfo")));
		JSONArray versions = JSONUtils.getArray(json, "gameVersions");
		// A missing array gives an empty list; a null or non-object entry becomes an empty
		// JSONObject rather than an exception.
		for (int i = 0; i < versions.length(); i++) {
			gameVersionList.add(new GameVersionInfo(JSONUtils.build(JSONUtils.getString(versions, i))));
		}
		JSONArray areas = JSONUtils.getArray(json, WebApi.GAME_AREAS);
		for (int i = 0; i < areas.length(); i++) {
			gameAreaList.add(JSONUtils.build(JSONUtils.getString(areas, i)));
		}
	}
}
