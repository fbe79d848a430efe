/*
 * Reads one patch entry's file name, zip address and version from its JSON object when
 * constructed; the getters only return those values.
 */
package weldefen.android.version;

import org.json.JSONObject;

import weldefen.android.utils.JSONUtils;

/**
 * One game patch from the login reply's gameVersions.
 */
public class GameVersionInfo {

	private String fileName;

	private String zipUrl;

	private float version;

	public GameVersionInfo(JSONObject json) {
		fileName = JSONUtils.getString(json, "fileName");
		zipUrl = JSONUtils.getString(json, "zipUrl");
		// Narrowed to float, so the version keeps about seven significant digits.
		version = (float) JSONUtils.getDouble(json, "version");
	}

	public String getFileName() {
		return fileName;
	}

	public String getZipUrl() {
		return zipUrl;
	}

	public float getVersion() {
		return version;
	}
}
