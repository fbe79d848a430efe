/*
 * Compares MetaData.Source with each known site name, ignoring case. Only the UC source is mapped,
 * so any other source throws.
 */
package weldefen.android.platform.base;

import android.app.Activity;

import com.weldefen.caizhu.uc.UCConnection;

import weldefen.android.shell.MetaData;
import weldefen.android.shell.Site;

/**
 * Makes the channel's connection for MetaData.Source and keeps it as the current one.
 */
public class Pay_Factory {

	/**
	 * The connection the last factory call made; null before the first call.
	 */
	private static Pay_Connection connection;

	public static Pay_Connection factory(Activity activity) {
		Pay_Connection conn;
		if (Site.MOBILE_ANDROID_UC.getName().equalsIgnoreCase(MetaData.Source)) {
			conn = new UCConnection();
		} else {
			throw new IllegalStateException("no pay connection for source " + MetaData.Source);
		}
		// mainActivity is protected and this class shares its package, so it can be set here.
		conn.mainActivity = activity;
		connection = conn;
		return conn;
	}

	public static Pay_Connection getConnection() {
		return connection;
	}
}
