package weldefen.android.version;

import org.json.JSONObject;

import weldefen.android.utils.JSONUtils;

/**
 * The apk's state as the login reply's versionInfo gives it.
 */
public class VersionInfo {

	public enum Strategy {
		NORMAL, MAINTENANCE
	}

	private Strategy strategy;

	private boolean apkNeedUpdate;

	private boolean apkForceUpdate;

	private String apkUrl;

	private String message;

	/**
	 * A strategy other than "MAINTENANCE" (or none) is NORMAL.
	 */
	public VersionInfo(JSONObject json) {
		strategy = Strategy.MAINTENANCE.name().equals(JSONUtils.getString(json, "strategy"))
				? Strategy.MAINTENANCE : Strategy.NORMAL;
		apkNeedUpdate = JSONUtils.getBoolean(json, "apkNeedUpdate");
		apkForceUpdate = JSONUtils.getBoolean(json, "apkForceUpdate");
		apkUrl = JSONUtils.getString(json, "apkUrl");
		message = JSONUtils.getString(json, "message");
	}

	public Strategy getStrategy() {
		return strategy;
	}

	public boolean isApkNeedUpdate() {
		return apkNeedUpdate;
	}

	public boolean isApkForceUpdate() {
		return apkForceUpdate;
	}

	public String getApkUrl() {
		return apkUrl;
	}

	/**
	 * What to tell the user of the maintenance or the update; null when the server sent none.
	 */
	public String getMessage() {
		return message;
	}
}
