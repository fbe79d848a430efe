package weldefen.android.shell;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import weldefen.android.utils.PreferenceUtils;

/**
 * The build's settings, read from the application's meta-data in the manifest.
 */
public class MetaData {

	public static String PayHostName;

	public static String PayPort;

	public static String ResHostName;

	public static String GameHostName;

	public static String GameCode;

	public static String Source;

	public static String GameDir;

	public static String GameJarName;

	public static String GameActivityName;

	public static String GameApkName;

	public static String VersionName;

	/**
	 * The game's version: init reads the one that an earlier start stored under "gameVersion"
	 * (0 where none is stored); readGameVersion sets it from the game's res/version file.
	 */
	public static float GameVersion;

	public static void init(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			Bundle data = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
			PayHostName = get(data, "PayHostName");
			PayPort = get(data, "PayPort");
			ResHostName = get(data, "ResHostName");
			GameHostName = get(data, "GameHostName");
			GameCode = get(data, "GameCode");
			Source = get(data, "Source");
			GameDir = get(data, "GameDir");
			GameJarName = get(data, "GameJarName");
			GameActivityName = get(data, "GameActivityName");
			GameApkName = get(data, "GameApkName");
			VersionName = pm.getPackageInfo(packageName, 0).versionName;
			GameVersion = PreferenceUtils.instance(context).getFloat("gameVersion", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A number such as the port comes back from the manifest as an Integer.
	 */
	private static String get(Bundle data, String key) {
		Object value = data.get(key);
		return value == null ? null : String.valueOf(value);
	}
}
