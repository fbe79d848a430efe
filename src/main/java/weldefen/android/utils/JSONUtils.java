package weldefen.android.utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import weldefen.android.billing.PayProxyBase;

/**
 * Reads the platform server's JSON replies. A missing key gives 0, false, null or an empty array
 * instead of an exception.
 */
public class JSONUtils {

	/**
	 * An empty object for null or text that is not JSON, so the reply then fails isOK.
	 */
	public static JSONObject build(String text) {
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	public static boolean isOK(JSONObject json) {
		return json != null && json.has(PayProxyBase.RETURN_STATUS)
				&& PayProxyBase.RETURN_STATUS_OK.equals(json.optString(PayProxyBase.RETURN_STATUS));
	}

	public static int getInt(JSONObject json, String key) {
		return json.optInt(key);
	}

	public static long getLong(JSONObject json, String key) {
		return json.optLong(key);
	}

	public static double getDouble(JSONObject json, String key) {
		return json.optDouble(key, 0);
	}

	public static boolean getBoolean(JSONObject json, String key) {
		return json.optBoolean(key);
	}

	/**
	 * A nested object or array comes back as its JSON text.
	 */
	public static String getString(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	public static JSONArray getArray(JSONObject json, String key) {
		JSONArray array = json.optJSONArray(key);
		return array != null ? array : new JSONArray();
	}

	public static String getString(JSONArray array, int index) {
		return array.isNull(index) ? null : array.optString(index);
	}

	public static void put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static JSONArray fromList(List list) {
		return list == null ? new JSONArray() : new JSONArray(list);
	}
}
